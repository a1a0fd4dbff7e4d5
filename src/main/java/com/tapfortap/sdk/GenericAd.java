/*
 * Loads an ad through a sequence of AdProvider names, trying them one at a time from the front of
 * availableAdSDKs. When a name is not found, a provider refuses to load, or a provider reports
 * failure, load moves on to the next name. Only when the list runs out does the listener hear of a
 * failure. Each attempt also fires a tracking pixel recording which SDK was chosen against the
 * preferred list and the ad type. Show and event callbacks pass straight through to the current
 * provider and to the listener.
 */
package com.tapfortap.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

// Makes an AdProvider for the given AD_TYPE and returns success if it can get a regular SDK's ad.
public class GenericAd implements Interstitial.InterstitialAdManager {

  private static final String TAG = GenericAd.class.getName();
  protected Interstitial.ProviderListener listener;
  private HashMap<String, Object> params;
  private Context context;
  /**
   * A queue that load uses up from the front. It starts empty, so load fails at once unless names
   * are added first.
   */
  protected ArrayList<String> availableAdSDKs;
  /**
   * The provider picked by the latest load. It is null before any load, and also when the last
   * name looked up was not found.
   */
  private AdProvider provider;

  public GenericAd(Context context, Interstitial.ProviderListener listener) {
    this.context = context;
    this.availableAdSDKs = new ArrayList<String>();
    this.listener = listener;
  }

  // The AdProvider names of a check-in ordering, for example ["tapfortap"].
  static ArrayList<String> namesOf(JSONArray ordering) {
    // optString turns each entry into a string and gives an empty string for a null entry, so the
    // list is as long as the array.
    ArrayList<String> names = new ArrayList<String>();
    for (int i = 0; i < ordering.length(); i++) {
      names.add(ordering.optString(i));
    }
    return names;
  }

  // Private
  private AdProvider getProviderByName(String className) {
    // A linear search by plugin name that returns the first match. It returns null when no
    // provider matches, and the caller then skips to the next name.
    for (AdProvider sdk : TapForTap.getAdProviderClasses()) {
      if (sdk.getPluginName().equals(className)) {
        return sdk;
      }
    }
    TapForTapLog.e(TAG, "AdProvider not found by name " + className + ".");
    return null;
  }

  // InterstitialAdManager Interface:
  public boolean getReadyToShow() {
    // No provider is held before a load has picked one, or when none was found.
    return provider != null && provider.isReadyToShow();
  }

  public HashMap<String, Object> getParams() {
    return this.params;
  }

  public void setParams(HashMap<String, Object> params) {
    this.params = params;
  }

  // Overridable by custom ad types.
  protected String getAdType() {
    return "generic";
  }
  protected ArrayList<String> getPreferredSDKs() {
    return new ArrayList<String>();
  }

  // InterstitialAdManager Interface:
  public void load() {

    TapForTapLog.d(TAG, "Ad SDKs available: " + availableAdSDKs);

    String couldHave = "";

    // Builds a comma-joined list of the preferred SDKs for the tracking pixel; for example a and b
    // give the string a,b. The base class has none, so its string is empty.
    for (String sdk : getPreferredSDKs()) {
      if (sdk == getPreferredSDKs().get(getPreferredSDKs().size() -1)) {
        couldHave += sdk;
      } else {
        couldHave += sdk + ",";
      }
    }

    // With no names left, the listener gets the failure and the pixel records none as the SDK that
    // was used.
    if (availableAdSDKs.isEmpty()) {
      listener.providerDidFailToReceiveAdWithReason("No ad network returned an ad", new Exception());

      TrackingPixelTask trackingTask = new TrackingPixelTask();
      trackingTask.execute(trackingTask.getTrackingPixelTaskParams("none",couldHave, getAdType()));

    } else {
      // The name is removed before it is tried, so each name is tried at most once and the
      // recursion below always ends.
      AdProvider sdk = getProviderByName(availableAdSDKs.get(0));
      availableAdSDKs.remove(0);
      provider = sdk;
      if (provider == null) {
        load();
      } else {
        provider.setInterstitialAdManager(this);
        provider.setParams(params);
        // false means the provider could not start a load, and the next name is tried at once.
        boolean isLoading = provider.load(context);

        if (!isLoading) {
          TapForTapLog.e(TAG, "AdProvider failed to load! Name: " + provider.getPluginName());
          load();
        } else { // we are trying to load an ad
            // The pixel records the provider that is now loading, not one that has delivered an
            // ad.
            String wouldHave = sdk.getPluginName();
          
            TrackingPixelTask trackingTask = new TrackingPixelTask();
            trackingTask.execute(trackingTask.getTrackingPixelTaskParams(wouldHave,couldHave, getAdType()));    
        }
      }
    }
  }

  /**
   * load must have picked a provider before show or showAndLoadNext is called.
   */
  public void show() {
    provider.show();
  }

  public void showAndLoadNext() {
    provider.showAndLoadNext();
  }

  // Provider callbacks:
  public void providerDidReceiveAd() {
    listener.providerDidReceiveAd();
  }

  public void providerDidFailToReceiveAdWithReason(String reason, Throwable throwable) {
    // A provider failure is not passed on; load tries the next name, and only an empty list
    // reaches the listener.
    load();
  }

  public void providerAdDidShow() {
    listener.providerAdDidShow();
  }

  public void providerAdWasTapped() {
    listener.providerAdWasTapped();
  }

  public void providerAdWasDismissed() {
    listener.providerAdWasDismissed();
  }

  public void providerAdWasRewarded() {
    listener.providerAdWasRewarded();
  }
}
