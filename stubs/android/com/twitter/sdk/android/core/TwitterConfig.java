// Stand-in for the Twitter Kit's TwitterConfig: the app's logger, API keys and debug flag.
package com.twitter.sdk.android.core;

import android.content.Context;

/**
 * Values are only stored; unlike the Twitter Kit, which logs and signs requests with them, nothing
 * in this stub reads them.
 */
public class TwitterConfig {
    private final Context mContext;
    private final DefaultLogger mLogger;
    private final TwitterAuthConfig mAuthConfig;
    private final boolean mDebug;

    private TwitterConfig(Builder builder) {
        mContext = builder.mContext;
        mLogger = builder.mLogger;
        mAuthConfig = builder.mAuthConfig;
        mDebug = builder.mDebug;
    }

    public static class Builder {
        private final Context mContext;
        private DefaultLogger mLogger;
        private TwitterAuthConfig mAuthConfig;
        private boolean mDebug;

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Builder logger(DefaultLogger logger) {
            mLogger = logger;
            return this;
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            mAuthConfig = authConfig;
            return this;
        }

        public Builder debug(boolean debug) {
            mDebug = debug;
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig(this);
        }
    }
}
