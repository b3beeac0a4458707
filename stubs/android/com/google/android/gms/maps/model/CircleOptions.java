// Stand-in for Google Maps' CircleOptions: centre, radius in metres and colours of a circle to add.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng mCenter;
    private double mRadius;
    /**
     * Stroke and fill settings are stored, but unlike Maps they have no getters.
     */
    private int mStrokeColor, mFillColor;
    private float mStrokeWidth;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }
}
