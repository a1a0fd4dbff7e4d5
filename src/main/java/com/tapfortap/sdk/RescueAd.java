/*
 * Supplies the provider ordering for "rescue" interstitials: setPreferredSDKs replaces the shared
 * list, and each new RescueAd copies whatever list is current at construction into its own
 * availableAdSDKs.
 */
package com.tapfortap.sdk;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;

// Rescue interstitial: tries the AdProviders named in the check-in's "rescue" ordering, in turn.
public class RescueAd extends GenericAd {
  /**
   * Until the check-in supplies an ordering, "tapfortap" is the only provider tried.
   */
  private static ArrayList<String> preferredSDKs = namesOf(new JSONArray().put("tapfortap"));

  static void setPreferredSDKs(JSONArray ordering) {
    preferredSDKs = namesOf(ordering);
  }

  public RescueAd(Context context, Interstitial.ProviderListener listener) {
    super(context, listener);
    availableAdSDKs.addAll(preferredSDKs);
  }

  @Override
  protected String getAdType() {
    return "rescue";
  }

  @Override
  protected ArrayList<String> getPreferredSDKs() {
    return preferredSDKs;
  }
}
