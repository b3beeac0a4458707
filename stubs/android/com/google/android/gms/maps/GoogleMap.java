// Stand-in for Google Maps' GoogleMap: keeps the markers, circles, camera, map type, style and
// settings the app sets, and calls the listeners it sets when the camera moves (moveCamera or a drag
// on the MapView), when the map or a marker is tapped and when the my-location button is clicked.
package com.google.android.gms.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    static final float MAX_ZOOM = 21;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final MapView mView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings(this);
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
    private int mMapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mStyle;
    private boolean mIndoorEnabled = true;
    private boolean mMyLocationEnabled;
    private boolean mGestureMoving;

    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapClickListener mOnMapClickListener;
    private OnCameraMoveStartedListener mOnCameraMoveStartedListener;
    private OnCameraIdleListener mOnCameraIdleListener;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMyLocationButtonClickListener mOnMyLocationButtonClickListener;

    GoogleMap(MapView view) {
        mView = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        mCircles.add(circle);
        return circle;
    }

    public void clear() {
        mMarkers.clear();
        mCircles.clear();
    }

    // The move is immediate; the camera listeners hear of it on the main thread afterwards.
    public void moveCamera(CameraUpdate update) {
        mCamera = update.apply(mView.getResources().getDisplayMetrics().density);
        mMainHandler.post(() -> {
            if (mOnCameraMoveStartedListener != null) {
                mOnCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            }
            cameraStopped();
        });
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void setMapType(int type) {
        mMapType = type;
        mView.showMapType(type);
    }

    public int getMapType() {
        return mMapType;
    }

    // Returns false when the style is not a JSON array of styling rules, keeping the previous style.
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException e) {
                return false;
            }
        }
        mStyle = style;
        return true;
    }

    /**
     * The value is only stored: nothing here draws indoor maps. Maps' setIndoorEnabled also
     * returns whether the change took effect.
     */
    public void setIndoorEnabled(boolean enabled) {
        mIndoorEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No location permission is checked and no location is shown, unlike Maps, which throws
        // SecurityException without the permission.
        mMyLocationEnabled = enabled;
        updateMyLocationButton();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mOnCameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mOnMyLocationButtonClickListener = listener;
    }

    // Test access: the markers on the map, and a click on one of them as a tap on it would do.
    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public List<Circle> getCircles() {
        return mCircles;
    }

    public void clickMarker(Marker marker) {
        if (mOnMarkerClickListener != null) {
            // The listener's result is ignored. A false return does not centre the camera on the
            // marker or open its info window, as Maps does.
            mOnMarkerClickListener.onMarkerClick(marker);
        }
    }

    void updateMyLocationButton() {
        mView.showMyLocationButton(mMyLocationEnabled && mUiSettings.isMyLocationButtonEnabled());
    }

    void clickMyLocationButton() {
        if (mOnMyLocationButtonClickListener != null) {
            // The listener's result is ignored. A false return does not move the camera to the
            // device's location, as Maps does.
            mOnMyLocationButtonClickListener.onMyLocationButtonClick();
        }
    }

    // A tap at (x, y) in the MapView: on a marker (a 48dp-wide pin standing on its position) it is a
    // marker click, elsewhere a map click at the tapped point.
    void tap(float x, float y) {
        float size = 48 * mView.getResources().getDisplayMetrics().density;
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            PointF point = toScreen(mMarkers.get(i).getPosition());
            if (Math.abs(x - point.x) <= size / 2 && y <= point.y + size / 4 && y >= point.y - size) {
                clickMarker(mMarkers.get(i));
                return;
            }
        }
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    // A drag by (dx, dy) pixels moves the map with the finger.
    void drag(float dx, float dy) {
        if (!mUiSettings.isScrollGesturesEnabled()) {
            return;
        }
        if (!mGestureMoving) {
            mGestureMoving = true;
            if (mOnCameraMoveStartedListener != null) {
                mOnCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
            }
        }
        mCamera = new CameraPosition(fromScreen(mView.getWidth() / 2f - dx, mView.getHeight() / 2f - dy), mCamera.zoom);
    }

    void dragEnded() {
        if (mGestureMoving) {
            mGestureMoving = false;
            cameraStopped();
        }
    }

    private void cameraStopped() {
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCamera);
        }
        if (mOnCameraIdleListener != null) {
            mOnCameraIdleListener.onCameraIdle();
        }
    }

    // Web Mercator: the world is a square of 256dp * 2^zoom pixels; worldX/worldY give a point's
    // place in it as fractions from the top-left corner.
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private double worldSize() {
        return 256 * mView.getResources().getDisplayMetrics().density * Math.pow(2, mCamera.zoom);
    }

    private PointF toScreen(LatLng position) {
        double size = worldSize();
        double x = (worldX(position.longitude) - worldX(mCamera.target.longitude)) * size + mView.getWidth() / 2.0;
        double y = (worldY(position.latitude) - worldY(mCamera.target.latitude)) * size + mView.getHeight() / 2.0;
        return new PointF((float) x, (float) y);
    }

    private LatLng fromScreen(float x, float y) {
        double size = worldSize();
        double worldX = worldX(mCamera.target.longitude) + (x - mView.getWidth() / 2.0) / size;
        double worldY = worldY(mCamera.target.latitude) + (y - mView.getHeight() / 2.0) / size;
        double longitude = ((worldX * 360) % 360 + 360) % 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
        return new LatLng(latitude, longitude);
    }
}
