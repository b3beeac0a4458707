// Stand-in for the Facebook SDK's LoginManager. Nobody logs in unless a test sets an account with
// setTestAccount; then logging in makes that account's access token the current one.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager sInstance = new LoginManager();
    private static String sTestId, sTestName, sTestEmail;

    // Test only: the account that logging in gives; a null id means nobody logs in.
    public static void setTestAccount(String id, String name, String email) {
        sTestId = id;
        sTestName = name;
        sTestEmail = email;
    }

    public static LoginManager getInstance() {
        return sInstance;
    }

    // The login's result, or null when nobody logs in (the user cancelled).
    public LoginResult logIn(Collection<String> permissions) {
        // The SDK's logIn returns nothing and answers through callbacks instead.
        if (sTestId == null) {
            return null;
        }
        AccessToken accessToken = new AccessToken(sTestId, sTestName, sTestEmail, permissions);
        AccessToken.setCurrentAccessToken(accessToken);
        return new LoginResult(accessToken);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
