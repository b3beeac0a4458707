// Stand-in for Play services' Status: a status code (0 is success) and a message.
package com.google.android.gms.common.api;

public final class Status {
    private final int mStatusCode;
    private final String mMessage;

    public Status(int statusCode, String message) {
        mStatusCode = statusCode;
        mMessage = message;
    }

    /**
     * Only code 0 counts as success here; Play services also counts negative codes as success.
     */
    public boolean isSuccess() {
        return mStatusCode == 0;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + ", message=" + mMessage + "}";
    }
}
