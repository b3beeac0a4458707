// Stand-in for Play services' PendingResult: a call whose result is worked out when asked for,
// either awaited on the calling (background) thread or handed to a callback on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public class PendingResult<R extends Result> {
    private final Supplier<R> mWork;

    public PendingResult(Supplier<R> work) {
        mWork = work;
    }

    public R await() {
        return mWork.get();
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        // The work runs here on the caller's thread before posting, unlike Play services, where
        // setting a callback does not block.
        final R result = mWork.get();
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
