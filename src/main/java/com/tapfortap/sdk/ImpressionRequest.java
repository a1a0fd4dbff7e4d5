/*
 * Sends one request to the impressions path carrying the given ids as an impression_ids JSON
 * array; success and failure are only logged.
 */
package com.tapfortap.sdk;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ImpressionRequest extends ApiRequest {
  private static final String TAG = ImpressionRequest.class.getName();
  private static final String IMPRESSION_PATH = "impressions";
  private final List<String> impressionIds;

  // API.
  static void start(List<String> impressionIds) {
    ImpressionRequest request = new ImpressionRequest(impressionIds);
    // submit is not awaited here, and nothing waits on the result.
    submit(request);
  }

  // Private.

  private ImpressionRequest(List<String> impressionIds) {
    super(IMPRESSION_PATH);
    this.impressionIds = impressionIds;
  }

  JSONObject addTo(JSONObject object) throws JSONException {
    // The ids become a JSON array; for example the ids a and b give impression_ids with the value
    // a, b.
    JSONArray array = new JSONArray(impressionIds);
    object.put("impression_ids", array);
    return object;
  }

  void onSuccess(JSONObject json) {
    TapForTapLog.d(TAG, "Successfully logged impressions.");
  }

  void onFailure(String message, Throwable throwable) {
    TapForTapLog.d(TAG, "Failed to log impressions: " + message);
  }

}
