// Stand-in for the Twitter Kit's DefaultLogger: the log level (android.util.Log) the kit logs at.
package com.twitter.sdk.android.core;

public class DefaultLogger {
    private final int mLogLevel;

    public DefaultLogger(int logLevel) {
        mLogLevel = logLevel;
    }
}
