// Stand-in for the Facebook SDK's GraphRequest, answering the me-request from the access token's
// account: the requested "fields" among id, name and email (email only with the email permission).
// A token that is no longer the current one (logged out) gets an error: a null object.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    // Answers on the main thread.
    public void executeAsync() {
        // The SDK's executeAsync returns a GraphRequestAsyncTask; this one returns nothing, so the
        // request cannot be cancelled.
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = readMe();
            mCallback.onCompleted(me, new GraphResponse(me));
        });
    }

    private JSONObject readMe() {
        AccessToken token = mAccessToken;
        if (token == null || token != AccessToken.getCurrentAccessToken()) {
            return null;
        }
        JSONObject me = new JSONObject();
        try {
            for (String field : mParameters.getString("fields", "id,name").split(",")) {
                field = field.trim();
                if (field.equals("id")) {
                    me.put("id", token.userId);
                } else if (field.equals("name")) {
                    me.put("name", token.name);
                } else if (field.equals("email") && token.permissions.contains("email") && token.email != null) {
                    me.put("email", token.email);
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return me;
    }
}
