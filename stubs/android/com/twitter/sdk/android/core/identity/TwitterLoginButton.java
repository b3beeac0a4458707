// Stand-in for the Twitter Kit's TwitterLoginButton: a click logs in through TwitterCore and tells
// the callback on the main thread: success with the session, or failure. The stand-in has no
// authorization activity, so there is no activity result to handle.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
    private Callback<TwitterSession> mCallback;

    public TwitterLoginButton(Context context) {
        super(context);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(Callback<TwitterSession> callback) {
        mCallback = callback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean performClick() {
        final Callback<TwitterSession> callback = mCallback;
        TwitterSession session = null;
        TwitterException error = null;
        try {
            session = TwitterCore.getInstance().logIn();
        } catch (TwitterException e) {
            error = e;
        }
        // Without a callback, the Twitter Kit's button logs or throws IllegalStateException; this
        // stub still logs in, silently.
        if (callback != null) {
            final TwitterSession result = session;
            final TwitterException failure = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result != null) {
                    callback.success(new Result<>(result));
                } else {
                    callback.failure(failure);
                }
            });
        }
        return super.performClick();
    }
}
