/*
 * Wraps one ad-server response, whose "ads" array holds one JSON object per ad, together with the
 * time it was built and a refresh value. Index-based getters read fields from the array entry at a
 * position, and the "First" variants read position 0. The put methods write into those same
 * entries, so later getters and getAdAsString see the added file URLs.
 */
package com.tapfortap.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class Ad implements Serializable {

    private final JSONObject ads;
    private final Date timeDownloaded;
    private final long refresh;

    /**
     * The refresh value comes from the response's "refresh" key when present and otherwise
     * defaults to 60. The download time is taken when the object is built, not when the response
     * arrived.
     */
    Ad(JSONObject responseJSON) throws JSONException {
        if (responseJSON.has("refresh")) {
            refresh = responseJSON.getLong("refresh");
        } else {
            refresh = 60l;
        }
        ads = responseJSON;
        timeDownloaded = new Date();
    }

    /**
     * Throws JSONException when the response has no "ads" array, and so does every other accessor
     * that indexes into it.
     */
    int length() throws JSONException {
        return ads.getJSONArray("ads").length();
    }

    String getAdsAsString() throws JSONException {
        return ads.getJSONArray("ads").toString();
    }

    String getAdAsString() {
        return ads.toString();
    }


    JSONObject getAd(int position) throws JSONException {
        return ads.getJSONArray("ads").getJSONObject(position);
    }

    Date getTimeDownloaded() {
        return timeDownloaded;
    }

    /**
     * Static, so it is the same constant for every Ad and does not depend on the response.
     */
    static long getTimeout() {
        return 3600000l;
    }

    long getRefreshRate() {
        return refresh;
    }

    String getUrl(int position) throws JSONException {
        return getAd(position).getString("url");
    }

    /**
     * A missing "image_url" key or an out-of-range position gives null rather than an exception.
     * Callers such as AdRequest.onSuccess test for null to skip ads without an image.
     */
    String getImageUrl(int position) {
        String url = "";
        try {
            url = getAd(position).getString("image_url");
        } catch (JSONException e) {
            return null;
        }
        return url;
    }

    String getImpressionId(int position) throws JSONException {
        return getAd(position).getString("impression_id");
    }

    /**
     * Reads only the first ad, whatever the array length.
     */
    String getHTML() {
        String html = "";
        try {
            html = getAd(0).getString("html");
        } catch (JSONException e) {
            return null;
        }
        return html;
    }

    String getFileUrl(int position) {
        String url = "";
        try {
            url = getAd(position).getString("file_url");
        } catch (JSONException e) {
            return null;
        }
        return url;
    }

    String getImageFileUrl(int position) {
        String url = "";
        try {
            url = getAd(position).getString("image_file_url");
        } catch (JSONException e) {
            return null;
        }
        return url;
    }

    String getFirstUrl() throws JSONException {
        return getUrl(0);
    }

    /**
     * Changes the ad object inside the wrapped JSON in place, so getFileUrl(position) returns this
     * value from then on.
     */
    void putFileUrl(int position, String fileUrl) throws JSONException {
        getAd(position).put("file_url", fileUrl);
    }

    void putImageFileUrl(int position, String fileUrl) throws JSONException {
        getAd(position).put("image_file_url", fileUrl);
    }

    String getFirstImpressionId() throws JSONException {
        return getImpressionId(0);
    }

    String getFirstFileUrl() {
        return getFileUrl(0);
    }

    String getFirstImageFileUrl() throws JSONException {
        return getImageFileUrl(0);
    }

    /**
     * Falls back to "portrait" when the first ad has no "orientation" key or the array is empty.
     */
    String getOrientation() {
        try {
            return getAd(0).getString("orientation");
        } catch (JSONException e) {
            return "portrait";
        }
    }

    /**
     * Collects the impression ids in array order. One ad without "impression_id" makes the whole
     * call throw instead of returning a partial list.
     */
    List<String> getImpressionIds() throws JSONException {
        ArrayList<String> impressions = new ArrayList<String>();
        for (int i = 0; i < ads.getJSONArray("ads").length(); i++) {
            JSONObject object = ads.getJSONArray("ads").getJSONObject(i);
            impressions.add(object.getString("impression_id"));
        }
        return impressions;
    }

}
