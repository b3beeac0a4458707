// Stand-in for the Android support library's @NonNull annotation: marks a value that is never null.
package android.support.annotation;

public @interface NonNull {
}
