// Stand-in for Google sign-in's GoogleSignInAccount: the signed-in account's id, name and email.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String mId;
    private final String mDisplayName;
    private final String mEmail;

    GoogleSignInAccount(String id, String displayName, String email) {
        mId = id;
        mDisplayName = displayName;
        mEmail = email;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Returned even without requestEmail in the options; Google sign-in then gives null.
     */
    public String getEmail() {
        return mEmail;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{id=" + mId + ", displayName=" + mDisplayName + ", email=" + mEmail + "}";
    }
}
