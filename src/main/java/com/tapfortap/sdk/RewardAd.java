/*
 * Supplies the provider ordering for reward ads, which report the type "achievement":
 * setPreferredSDKs replaces the shared list, and each new RewardAd copies the list that is current
 * when it is built.
 */
package com.tapfortap.sdk;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;

// Achievement interstitial: tries the AdProviders named in the check-in's "achievement" ordering, in turn.
public class RewardAd extends GenericAd {
  /**
   * Until the check-in supplies an ordering, "tapfortap" is the only provider tried.
   */
  private static ArrayList<String> preferredSDKs = namesOf(new JSONArray().put("tapfortap"));

  static void setPreferredSDKs(JSONArray ordering) {
    preferredSDKs = namesOf(ordering);
  }

  public RewardAd(Context context, Interstitial.ProviderListener listener) {
    super(context, listener);
    availableAdSDKs.addAll(preferredSDKs);
  }

  @Override
  protected String getAdType() {
    return "achievement";
  }

  @Override
  protected ArrayList<String> getPreferredSDKs() {
    return preferredSDKs;
  }
}
