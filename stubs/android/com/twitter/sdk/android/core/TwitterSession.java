// Stand-in for the Twitter Kit's TwitterSession: a logged-in user's id and name.
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final long mUserId;
    private final String mUserName;

    public TwitterSession(long userId, String userName) {
        mUserId = userId;
        mUserName = userName;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    @Override
    public String toString() {
        return "TwitterSession{userId=" + mUserId + ", userName=" + mUserName + "}";
    }
}
