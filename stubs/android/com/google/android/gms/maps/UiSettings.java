// Stand-in for Google Maps' UiSettings: keeps the map's gesture and button settings; the MapView
// honours scroll gestures and the my-location button.
package com.google.android.gms.maps;

public final class UiSettings {
    private final GoogleMap mMap;
    private boolean mScrollGestures = true;
    private boolean mTiltGestures = true;
    private boolean mMapToolbar = true;
    private boolean mMyLocationButton = true;

    UiSettings(GoogleMap map) {
        mMap = map;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        mScrollGestures = enabled;
        mTiltGestures = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        mScrollGestures = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return mScrollGestures;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        mTiltGestures = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbar = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButton = enabled;
        mMap.updateMyLocationButton();
    }

    public boolean isMyLocationButtonEnabled() {
        return mMyLocationButton;
    }

    public boolean isIndoorLevelPickerEnabled() {
        // The app never turns the indoor level picker off.
        return true;
    }
}
