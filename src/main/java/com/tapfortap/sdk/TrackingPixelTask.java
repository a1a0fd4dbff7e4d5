/*
 * Sends one tracking GET on the AsyncTask's background thread; callers build the parameters with
 * getTrackingPixelTaskParams so their order matches the indexes doInBackground reads.
 */
package com.tapfortap.sdk;

import android.os.AsyncTask;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

/**
 * GETs the "pixel" path with the SDK that served the ad, the SDKs that could have, and the ad type.
 * Failures are only logged.
 */
class TrackingPixelTask extends AsyncTask<String, Void, Void> {
    private static final String TAG = TrackingPixelTask.class.getName();
    private static final String PIXEL_PATH = "pixel";

    String[] getTrackingPixelTaskParams(String wouldHave, String couldHave, String adType) {
        return new String[]{wouldHave, couldHave, adType};
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // OkHttp's addQueryParameter encodes each value; for a banner served by the SDK itself
            // BannerTest expects would_have=tapfortap in the query.
            HttpUrl url = HttpUrl.parse(URIUtils.getUriForPath(PIXEL_PATH)).newBuilder()
                    .addQueryParameter("would_have", params[0])
                    .addQueryParameter("could_have", params[1])
                    .addQueryParameter("ad_type", params[2])
                    .build();
            // The response is never read; closing its body releases the connection.
            new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().close();
        } catch (Exception e) {
            // Catching every exception also covers a params array shorter than three or a base URL
            // that does not parse, so a lost pixel is only logged.
            TapForTapLog.e(TAG, "Failed to send tracking pixel.", e);
        }
        return null;
    }
}
