// Stand-in for Google Maps' MapsInitializer: the stand-in map draws a plain area, so there is no
// renderer or Play services to load.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static void initialize(Context context) {
    }
}
