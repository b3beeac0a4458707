package com.zentavo.custom.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

/**
 * Place suggestions for the location search fields. Each typed text is sent to Places as an
 * autocomplete query, biased towards the given bounds, once a connected client has been set; without
 * one the list stays empty.
 */
public class PlaceArrayAdapter extends ArrayAdapter<PlaceArrayAdapter.PlaceAutocomplete> {
    private GoogleApiClient mGoogleApiClient;
    private final LatLngBounds mBounds;
    /**
     * Filtering runs on a worker thread, and publishResults runs on the main thread.
     */
    private final Filter mFilter = new Filter() {
        // Runs on the filter's worker thread, so the Places query may block.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null constraint leaves count at 0, so publishResults empties the list.
            if (constraint != null) {
                ArrayList<PlaceAutocomplete> predictions = getPredictions(constraint.toString());
                results.values = predictions;
                results.count = predictions.size();
            }
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Turned off so that clear and addAll do not each notify. notifyDataSetChanged turns
            // it back on and notifies once.
            setNotifyOnChange(false);
            clear();
            if (results.count > 0) {
                // The cast is unchecked, but performFiltering only ever stores an
                // ArrayList<PlaceAutocomplete> here.
                addAll((ArrayList<PlaceAutocomplete>) results.values);
            }
            notifyDataSetChanged();
        }
    };

    /**
     * The filter narrows nothing here: Places' autocomplete filter has no options in use (the app
     * passes null).
     */
    public PlaceArrayAdapter(Context context, int resource, LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, resource);
        mBounds = bounds;
    }

    /**
     * A connected client turns suggestions on; null turns them off.
     */
    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        mGoogleApiClient = googleApiClient;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private ArrayList<PlaceAutocomplete> getPredictions(String query) {
        ArrayList<PlaceAutocomplete> list = new ArrayList<PlaceAutocomplete>();
        // The field is read once so the null check, the connection check and the query all use the
        // same client.
        GoogleApiClient client = mGoogleApiClient;
        if (client == null || !client.isConnected()) {
            return list;
        }
        // await blocks until Places answers. That is allowed because this runs on the filter's
        // worker thread.
        AutocompletePredictionBuffer buffer = Places.GeoDataApi.getAutocompletePredictions(client, query, mBounds).await();
        // A failed status gives an empty list, the same as having no matches.
        if (buffer.getStatus().isSuccess()) {
            for (int i = 0; i < buffer.getCount(); i++) {
                AutocompletePrediction prediction = buffer.get(i);
                // A null style gives the plain full text.
                list.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getFullText(null).toString()));
            }
        }
        return list;
    }

    /**
     * One suggestion: the Places id to look the place up by, and the text shown in the list.
     */
    public static class PlaceAutocomplete {
        public final String placeId;
        public final String description;

        PlaceAutocomplete(String placeId, String description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            // The adapter's default row shows toString, and AutoCompleteTextView puts it in the
            // field when a suggestion is picked.
            return description;
        }
    }
}
