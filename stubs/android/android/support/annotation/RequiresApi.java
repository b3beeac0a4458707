// Stand-in for the Android support library's @RequiresApi annotation: names the API level the code needs.
package android.support.annotation;

public @interface RequiresApi {
    /**
     * No value element and no default here; the library has both.
     */
    int api();
}
