// Stand-in for the Twitter Kit's TwitterCore. Nobody logs in unless a test sets an account with
// setTestAccount; then logging in makes that account's session the active one.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore sInstance = new TwitterCore();
    private static long sTestUserId;
    private static String sTestUserName;

    private final SessionManager mSessionManager = new SessionManager();

    // Test only: the account that logging in gives; a null userName means nobody logs in.
    public static void setTestAccount(long userId, String userName) {
        sTestUserId = userId;
        sTestUserName = userName;
    }

    public static TwitterCore getInstance() {
        return sInstance;
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    // The new active session; throws when Twitter is not initialized or nobody logs in.
    public TwitterSession logIn() {
        if (!Twitter.isInitialized()) {
            throw new TwitterException("Must initialize Twitter before logging in");
        }
        if (sTestUserName == null) {
            throw new TwitterException("Authorization failed, request was canceled.");
        }
        TwitterSession session = new TwitterSession(sTestUserId, sTestUserName);
        mSessionManager.setActiveSession(session);
        return session;
    }
}
