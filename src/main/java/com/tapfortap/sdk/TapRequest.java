/*
 * Builds and sends one tap report: start creates the request with the impression id and the tap
 * position, submit hands it to ApiRequest, and addTo writes those three fields into the body.
 */
package com.tapfortap.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a tap on a banner ad to the "taps" endpoint. Failures are only logged.
 */
class TapRequest extends ApiRequest {
    private static final String TAG = TapRequest.class.getName();
    private static final String TAP_PATH = "taps";
    private final String impressionId;
    private final float x;
    private final float y;

    static void start(String impressionId, float x, float y) {
        submit(new TapRequest(impressionId, x, y));
    }

    private TapRequest(String impressionId, float x, float y) {
        super(TAP_PATH);
        this.impressionId = impressionId;
        this.x = x;
        this.y = y;
    }

    /**
     * A tap at (12, 34) on impression "t" adds impression_id "t", x 12.0 and y 34.0, which
     * BannerTest checks.
     */
    JSONObject addTo(JSONObject object) throws JSONException {
        object.put("impression_id", impressionId);
        object.put("x", x);
        object.put("y", y);
        return object;
    }

    void onSuccess(JSONObject json) {
        TapForTapLog.d(TAG, "Successfully logged tap.");
    }

    void onFailure(String message, Throwable throwable) {
        // Logged at debug level, so a failed tap leaves no trace in apps that are not debuggable.
        TapForTapLog.d(TAG, "Failed to log tap: " + message);
    }
}
