/*
 * Performs the check-in request. IdInfo is initialized before the request, and the response fills
 * the preferred SDK orderings of BreakAd, RewardAd and RescueAd, may disable the SDK, and reports
 * to the listener whether the account was created.
 */
package com.tapfortap.sdk;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class InitializationRequest extends ApiRequest {
  private static final String TAG = InitializationRequest.class.getName();
  private static final String INITIALIZE_PATH = "check-in";
  private final TapForTap.InitializationListener responseListener;
  private final Context context;

  static void start(Context context, TapForTap.InitializationListener responseListener) {
    InitializationRequest request = new InitializationRequest(context, responseListener);
    submit(request);
  }

  // Private:
  private InitializationRequest(Context context, TapForTap.InitializationListener responseListener) {
    super(INITIALIZE_PATH);
    this.context = context;
    this.responseListener = responseListener;
  }

  void onSuccess(JSONObject responseBody) {
    try {
      // Each ordering is parsed in its own try, so one malformed array does not stop the others
      // from being set.
      if (responseBody.has("break")) {
        JSONArray ordering = responseBody.getJSONArray("break");
        BreakAd.setPreferredSDKs(ordering);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      if (responseBody.has("achievement")) {
        JSONArray ordering = responseBody.getJSONArray("achievement");
        RewardAd.setPreferredSDKs(ordering);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      if (responseBody.has("rescue")) {
        JSONArray ordering = responseBody.getJSONArray("rescue");
        RescueAd.setPreferredSDKs(ordering);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    boolean created = false;
    try {
      // A missing extra object or created key leaves created false.
      created = responseBody.getJSONObject("extra").getBoolean("created");
    } catch (JSONException e) {} // don't care if not present

    boolean paused = false;
    try {
      paused = responseBody.getJSONObject("extra").getBoolean("paused");
      // Only a paused value of true disables the SDK; a missing key changes nothing.
      if (paused) {
        TapForTap.disableTapForTap();
      }
    } catch (JSONException e) {} // don't care if not present

    // Reached whatever the parsing above did, so the listener always hears success after a
    // response body.
    responseListener.onSuccess(created);
  }

  void onFailure(String message, Throwable throwable) {
    responseListener.onFail(message, throwable);
  }

  /**
   * Fills IdInfo's static device fields on every check-in and always returns true.
   */
  boolean onBeforeRequest() {
    IdInfo.initialize(context);
    return true;
  }
}
