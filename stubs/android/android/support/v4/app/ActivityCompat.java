// Stand-in for the Android support library's ActivityCompat: hands the permission request to the
// framework's Activity; checkSelfPermission comes from ContextCompat.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
