// Stand-in for Google Places' AutocompletePredictionBuffer: the status and predictions of a query.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Holds a plain list; unlike the Places buffer, it has no release().
 */
public final class AutocompletePredictionBuffer implements Result {
    private final Status mStatus;
    private final List<AutocompletePrediction> mPredictions;

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        mStatus = status;
        mPredictions = predictions;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    public int getCount() {
        return mPredictions.size();
    }

    public AutocompletePrediction get(int index) {
        return mPredictions.get(index);
    }
}
