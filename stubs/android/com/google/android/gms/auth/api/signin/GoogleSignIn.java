// Stand-in for Google sign-in's GoogleSignIn. Nobody signs in unless a test sets an account with
// setTestAccount; without one, a sign-in result fails with ApiException 12501 (sign-in cancelled).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    private static GoogleSignInAccount sTestAccount;

    // Test only: the account that signing in gives; a null id means nobody signs in.
    public static void setTestAccount(String id, String displayName, String email) {
        sTestAccount = id == null ? null : new GoogleSignInAccount(id, displayName, email);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    // The stand-in has no sign-in screen writing into data: the result is the test account, if any.
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (sTestAccount == null) {
            return new Task<>(null, new ApiException(new Status(12501, "SIGN_IN_CANCELLED")));
        }
        return new Task<>(sTestAccount, null);
    }
}
