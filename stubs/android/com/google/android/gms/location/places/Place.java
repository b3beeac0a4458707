// Stand-in for Google Places' Place: a place found by its id.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * Only the position is kept. Places' Place also gives an id, a name and an address.
 */
public final class Place {
    private final LatLng mLatLng;

    Place(LatLng latLng) {
        mLatLng = latLng;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }
}
