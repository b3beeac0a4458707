// Stand-in for Google Maps' CameraUpdate: either a camera position to go to, or bounds to fit in an
// area of the screen.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition mPosition;
    private final LatLngBounds mBounds;
    private final int mWidth, mHeight, mPadding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int width, int height, int padding) {
        mPosition = position;
        mBounds = bounds;
        mWidth = width;
        mHeight = height;
        mPadding = padding;
    }

    // The camera this update leads to; density turns the 256dp map tiles into pixels.
    CameraPosition apply(float density) {
        if (mPosition != null) {
            return mPosition;
        }
        double tile = 256 * density;
        double xSpan = GoogleMap.worldX(mBounds.northeast.longitude) - GoogleMap.worldX(mBounds.southwest.longitude);
        double ySpan = GoogleMap.worldY(mBounds.southwest.latitude) - GoogleMap.worldY(mBounds.northeast.latitude);
        double zoom = Math.min(log2((mWidth - 2 * mPadding) / (tile * xSpan)), log2((mHeight - 2 * mPadding) / (tile * ySpan)));
        // A single point (zero span) or an area too small for the padding gets the closest zoom.
        if (!(zoom <= GoogleMap.MAX_ZOOM)) {
            zoom = GoogleMap.MAX_ZOOM;
        }
        return new CameraPosition(mBounds.getCenter(), (float) Math.max(0, zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
