// Stand-in for the Twitter Kit's Twitter: holds the configuration the app initializes it with;
// logging in needs it.
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig sConfig;

    public static void initialize(TwitterConfig config) {
        sConfig = config;
    }

    static boolean isInitialized() {
        return sConfig != null;
    }
}
