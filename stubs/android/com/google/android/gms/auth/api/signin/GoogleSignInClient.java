// Stand-in for Google sign-in's GoogleSignInClient: the activity's client with its sign-in options,
// giving the intent that starts a sign-in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class GoogleSignInClient {
    private final Activity mActivity;
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        mActivity = activity;
        mOptions = options;
    }

    // The stand-in has no sign-in screen: the intent names none, and its result is read by
    // GoogleSignIn.getSignedInAccountFromIntent.
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
