// Stand-in for Google Maps' MapView: a plain area (light, or dark for the satellite type) with the
// my-location button; drags move the camera and taps reach markers or the map, through its GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class MapView extends FrameLayout {
    private static final int COLOR_NORMAL = 0xFFEEEBE4;
    private static final int COLOR_SATELLITE = 0xFF4A5A3C;

    private final GoogleMap mMap;
    private final ImageView mMyLocationButton;
    private float mLastX, mLastY;
    private boolean mDragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMap = new GoogleMap(this);
        setBackgroundColor(COLOR_NORMAL);
        // As in the real MapView, the controls layer has id 1 and the my-location button id 2.
        RelativeLayout controls = new RelativeLayout(context);
        controls.setId(1);
        mMyLocationButton = new ImageView(context);
        mMyLocationButton.setId(2);
        mMyLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        mMyLocationButton.setVisibility(GONE);
        mMyLocationButton.setOnClickListener(v -> mMap.clickMyLocationButton());
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(size / 4, size / 4, size / 4, size / 4);
        controls.addView(mMyLocationButton, params);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // Nothing to create, resume, pause or destroy: the plain area needs no renderer.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mMap));
    }

    void showMapType(int type) {
        setBackgroundColor(type == GoogleMap.MAP_TYPE_SATELLITE ? COLOR_SATELLITE : COLOR_NORMAL);
    }

    void showMyLocationButton(boolean show) {
        mMyLocationButton.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Only one-finger drags and taps are handled here. Unlike Google Maps, pinch, double-tap,
     * rotate, tilt and fling gestures do nothing, so touch never changes the zoom. Events of a
     * second finger fall through the switch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging || Math.hypot(x - mLastX, y - mLastY) >= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mDragging = true;
                    mMap.drag(x - mLastX, y - mLastY);
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mMap.dragEnded();
                } else {
                    mMap.tap(x, y);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mMap.dragEnded();
                break;
        }
        return true;
    }
}
