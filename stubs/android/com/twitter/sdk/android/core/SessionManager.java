// Stand-in for the Twitter Kit's SessionManager: the active (logged-in) session, if any.
package com.twitter.sdk.android.core;

public class SessionManager {
    private TwitterSession mActiveSession;

    public TwitterSession getActiveSession() {
        return mActiveSession;
    }

    public void setActiveSession(TwitterSession session) {
        mActiveSession = session;
    }

    public void clearActiveSession() {
        mActiveSession = null;
    }
}
