/*
 * Supplies the provider ordering for "break" interstitials: setPreferredSDKs replaces the shared
 * list, and each new BreakAd copies whatever list is current at construction into its own
 * availableAdSDKs.
 */
package com.tapfortap.sdk;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;

// Break interstitial: tries the AdProviders named in the check-in's "break" ordering, in turn.
public class BreakAd extends GenericAd {
  /**
   * Until the check-in supplies an ordering, "tapfortap" is the only provider tried.
   */
  private static ArrayList<String> preferredSDKs = namesOf(new JSONArray().put("tapfortap"));

  static void setPreferredSDKs(JSONArray ordering) {
    preferredSDKs = namesOf(ordering);
  }

  public BreakAd(Context context, Interstitial.ProviderListener listener) {
    super(context, listener);
    availableAdSDKs.addAll(preferredSDKs);
  }

  @Override
  protected String getAdType() {
    return "break";
  }

  @Override
  protected ArrayList<String> getPreferredSDKs() {
    return preferredSDKs;
  }
}
