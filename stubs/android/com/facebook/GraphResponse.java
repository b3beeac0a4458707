// Stand-in for the Facebook SDK's GraphResponse: the JSON a Graph request answered, or null on error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject mObject;

    GraphResponse(JSONObject object) {
        mObject = object;
    }

    @Override
    public String toString() {
        return "{Response: " + (mObject == null ? "error: the access token is no longer valid" : "responseObject: " + mObject) + "}";
    }
}
