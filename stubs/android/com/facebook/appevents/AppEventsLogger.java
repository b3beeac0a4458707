// Stand-in for the Facebook SDK's AppEventsLogger: app events are sent nowhere, so ending the app's
// session has nothing to flush.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static void deactivateApp(Context context) {
    }
}
