// Stand-in for Google Places' GeoDataApi, answering from android.location.Geocoder: predictions are
// the addresses the geocoder finds for the typed text (those inside the bias bounds first), and a
// prediction's place id carries its address' coordinates, which getPlaceById reads back.
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class GeoDataApi {
    private static final int MAX_PREDICTIONS = 5;

    public PendingResult<PlaceBuffer> getPlaceById(final GoogleApiClient client, final String placeId) {
        return new PendingResult<>(() -> {
            if (!client.hasConnectedApi(Places.GEO_DATA_API)) {
                return new PlaceBuffer(new Status(17, "API_NOT_CONNECTED"), Collections.<Place>emptyList());
            }
            // Unlike the opaque ids of Google Places, an id here is "latitude,longitude" as built
            // below. A missing part or a non-number throws a RuntimeException and gives status 13
            // with no place.
            String[] parts = placeId.split(",");
            try {
                LatLng latLng = new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                return new PlaceBuffer(new Status(0, "SUCCESS"), Collections.singletonList(new Place(latLng)));
            } catch (RuntimeException e) {
                return new PlaceBuffer(new Status(13, "Unknown place id: " + placeId), Collections.<Place>emptyList());
            }
        });
    }

    // Geocodes on the thread that awaits the result.
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(final GoogleApiClient client, final String query, final LatLngBounds bounds) {
        // Unlike Places, which asks Google's servers for suggestions, this uses the device
        // geocoder. The bounds only put predictions inside them first; nothing outside is dropped.
        return new PendingResult<>(() -> {
            List<AutocompletePrediction> inside = new ArrayList<>(), outside = new ArrayList<>();
            if (!client.hasConnectedApi(Places.GEO_DATA_API)) {
                return new AutocompletePredictionBuffer(new Status(17, "API_NOT_CONNECTED"), inside);
            }
            List<Address> addresses;
            try {
                addresses = geocode(client.getContext(), query);
            } catch (IOException e) {
                return new AutocompletePredictionBuffer(new Status(7, "NETWORK_ERROR: " + e.getMessage()), inside);
            }
            if (addresses != null) {
                for (Address address : addresses) {
                    if (!address.hasLatitude() || !address.hasLongitude()) {
                        continue;
                    }
                    LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                    AutocompletePrediction prediction = new AutocompletePrediction(latLng.latitude + "," + latLng.longitude, describe(address));
                    (bounds != null && bounds.contains(latLng) ? inside : outside).add(prediction);
                }
            }
            inside.addAll(outside);
            return new AutocompletePredictionBuffer(new Status(0, "SUCCESS"), inside);
        });
    }

    // Asks the geocoder and waits for its answer, up to 15 s as its own blocking call does.
    private static List<Address> geocode(Context context, String query) throws IOException {
        final AtomicReference<List<Address>> found = new AtomicReference<>();
        final AtomicReference<String> error = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        // This listener form of the geocoder call exists only from API level 33.
        new Geocoder(context).getFromLocationName(query, MAX_PREDICTIONS, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                found.set(addresses);
                done.countDown();
            }

            @Override
            public void onError(String message) {
                error.set(message);
                done.countDown();
            }
        });
        try {
            if (!done.await(15, TimeUnit.SECONDS)) {
                throw new IOException("Geocoder timed out");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (error.get() != null) {
            throw new IOException(error.get());
        }
        return found.get();
    }

    // The address lines joined, else the feature name.
    private static String describe(Address address) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(address.getAddressLine(i));
        }
        return text.length() > 0 ? text.toString() : address.getFeatureName();
    }
}
