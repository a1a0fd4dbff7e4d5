/*
 * Posts a request for an ad path with caller-supplied parameters and hands the parsed result to a
 * listener. start builds the request, fires a tracking pixel for banner requests and submits it
 * through ApiRequest. On success the response is wrapped in an Ad, and each ad's image is looked
 * up in DiskCache, so the listener receives local file URLs where one is cached.
 */
package com.tapfortap.sdk;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class AdRequest extends ApiRequest {

    private static final String TAG = AdRequest.class.getName();

    private final ResponseListener responseListener;
    private HashMap<String, Object> params = new HashMap<String, Object>();

    static void start(String apiRequest, HashMap<String, Object> params, ResponseListener
            responseListener) {
        TapForTapLog.d(TAG, "Starting a new AdRequest for path " + apiRequest
                + " and with params: " + params.keySet().toString());

        AdRequest adRequest = new AdRequest(apiRequest, params, responseListener);

        // Only the exact path "ad/banner" triggers the tracking pixel; other paths are submitted
        // without it.
        if (apiRequest.equals("ad/banner")) {
            TrackingPixelTask trackingPixelTask = new TrackingPixelTask();
            trackingPixelTask.execute(trackingPixelTask.getTrackingPixelTaskParams("tapfortap",
                    "tapfortap", "banner"));
        }
        submit(adRequest);
    }

    private AdRequest(String path, HashMap<String, Object> params,
                      ResponseListener responseListener) {
        super(path);
        this.params = params;
        this.responseListener = responseListener;

    }

    /**
     * ApiRequestTask reads this map while building the payload and copies only its Integer and
     * String values.
     */
    public HashMap<String, Object> getParams() {
        return params;
    }


    @Override
    void onSuccess(JSONObject responseJSON) throws JSONException {
        Ad ad = new Ad(responseJSON);
        for (int i = 0; i < ad.length(); i++) {

            try {
                if (ad.getImageUrl(i) != null) {
                    String cachedImageLocation = DiskCache.get(ad.getImageUrl(i));
                    if (cachedImageLocation != null) {
                        ad.putImageFileUrl(i, "file://" + cachedImageLocation);
                    }
                }
            } catch (IOException e) {
                responseListener.onFailure("Could not get image: " + ad.getImageUrl(i), new Exception());
                return;
            }
        }
        responseListener.onSuccess(ad);
    }

    @Override
    void onFailure(String message, Throwable exception) {
        responseListener.onFailure(message, exception);
    }

    interface ResponseListener {

        void onSuccess(Ad response);

        void onFailure(String message, Throwable exception);

    }

}
