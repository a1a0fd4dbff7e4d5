/*
 * Drives one full-screen ad slot. It fetches an ad in the background, launches an activity to
 * display it, and relays that activity's broadcast events to a ResponseListener. getFullScreenAd
 * stores a fetched ad in nextAd and sets readyToShow. showAd moves nextAd into ad and starts
 * either FreeformFullScreenAdActivity or TemplatedFullScreenAdActivity. FullScreenAdReceiver then
 * matches broadcasts to the shown ad and clears showing on dismiss or error. The flags loading,
 * readyToShow, showing, showWhenReady and loadNext coordinate these calls, so a show requested
 * before an ad arrives is carried out by the load callback instead.
 */
package com.tapfortap.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;

// Wrapper for activities.
// Handles making async ad request, FullScreenAdActivity launch, and receiving broadcasts from it.
class FullScreenAd {
  /**
   * Intent extra keys and the broadcast action shared with FullScreenAdActivity, which sends
   * events under FULL_SCREEN_AD_EVENT_FILTER with the extras impression_id, event and message.
   */
  static final String FULL_SCREEN_AD_TYPE = "com.tapfortap.full_screen_ad_type";
  static final String FULL_SCREEN_AD = "com.tapfortap.full_screen_ad";
  static final String IMPRESSION_LOGGED = "com.tapfortap.full_screen_impression_logged";
  static final String FULL_SCREEN_AD_EVENT_FILTER = "com.tapfortap.full_screen_ad_event";
  public static final String AD_NOT_DISMISSED_WARNING = "You have called show before the previous ad was dismissed. This will cause a new ad to be shown as soon as it soon it is downloaded and the previous ad is dismissed. Use the InterstitialAd.ResponseListener to make sure you are showing ads when you intend to.";
  public static final String AD_NOT_LOADED_WARNING = "You have called show before a new ad is ready. This will cause an ad to show as soon as it is downloaded. This may cause ads to show at an undesirable time if the user has poor network connectivity. Check isReadyToShow or use the InterstitialAd.ResponseListener to make sure you are showing ads when you intend to.";
  private static final String TAG = FullScreenAd.class.getName();
  enum FullScreenAdType {
    APP_WALL ("app-wall"),
    INTERSTITIAL ("interstitial");

    private final String type;

    FullScreenAdType (String type) {
      this.type = type;
    }

    String getType () {
      return type;
    }
  }

  private final Context context;
  private final String path;
  private final String type;
  private final ResponseListener responseListener;
  /**
   * Starts as an empty map. setParams swaps in the caller's map, and getFullScreenAd then writes
   * container_width and container_height into whichever map is held, so the caller's map is
   * changed too.
   */
  private HashMap<String, Object> params = new HashMap<String, Object>();
  private Ad ad;  // Ad currently being shown.
  private Ad nextAd;  // The next ad to show.
  /**
   * True from a successful load until the next showAd consumes nextAd; a failed load sets it back
   * to false.
   */
  private boolean readyToShow = false;
  /**
   * Set when show is called with nothing ready, or while an ad is still on screen. The next
   * successful load then calls showAd itself.
   */
  private boolean showWhenReady = false;
  /**
   * Set when an activity is launched and cleared by a dismiss or error broadcast, or when the ad
   * has expired. While it is true, further shows are deferred.
   */
  private boolean showing = false;
  private boolean loading = false;
  /**
   * Kept from the last show or showAndLoadNext call, so a deferred show run later by the load
   * callback uses the same choice.
   */
  private boolean loadNext = false;
  private final BroadcastReceiver receiver;
  private final IntentFilter filter;

  interface ResponseListener {
    void fullScreenOnReceive();
    void fullScreenOnFail(String message, Throwable throwable);
    void fullScreenOnShow();
    void fullScreenOnTap();
    void fullScreenOnDismiss();
  }

  /**
   * Checks the manifest before building the object, so a missing activity fails at creation time
   * rather than at the first show.
   */
  static FullScreenAd create(Context context, String path, String type,
                             ResponseListener responseListener) {
    if (TapForTap.androidManifestIsMissingFullScreenActivity(context)) {
      throw new RuntimeException("missing com.tapfortap.FullScreenAdActivity");
    } else {
      return new FullScreenAd(context, path, type, responseListener);
    }
  }

  private FullScreenAd(Context context, String path, String type, ResponseListener responseListener) {
    this.responseListener = responseListener;
    // Only the application context is kept. Starting an activity from it needs
    // FLAG_ACTIVITY_NEW_TASK, which is added below.
    this.context = context.getApplicationContext();
    this.path = path;
    this.type = type;
    // A single receiver instance is made here. It is registered on every show and unregistered on
    // dismiss or error.
    receiver = new FullScreenAdReceiver();
    filter = new IntentFilter();
    filter.addAction(FULL_SCREEN_AD_EVENT_FILTER);
  }


  void load() {
    getFullScreenAd();
  }

  void show() {
    loadNext = false;
    showAd();
  }

  void showAndLoadNext() {
    loadNext = true;
    showAd();
  }

  boolean isReadyToShow() {
    return readyToShow;
  }

  void setParams(HashMap<String,Object> params) {
    this.params = params;
  }

  void showAd() {
    TapForTapLog.d(TAG, "Starting to show a full screen ad.");

    Class activityToUse = null;

    // Only shows when an ad is waiting and none is on screen. Any other case falls to the else
    // branch and defers the show.
    if (readyToShow && !showing) {
      TapForTapLog.d(TAG, "Showing a full screen ad.");

      showing = true;

      readyToShow = false;
      ad = nextAd;
      // The next request starts before the expiry check below, so showAndLoadNext begins a fresh
      // load even when this ad turns out to be stale.
      if (loadNext) {
        load();
      }

      Date currentTime = new Date();

      // The ad expires getTimeout milliseconds after it was downloaded. For example, with a
      // download at time 1000 and a timeout of 60000, any show after 61000 is refused.
      if (ad != null && currentTime.after(new Date (ad.getTimeDownloaded().getTime() + ad.getTimeout()))) {
        TapForTapLog.d(TAG, "Not showing ad due to timeout, milliseconds download: " + (currentTime.getTime() - ad.getTimeDownloaded().getTime()));
        String reason = "The interstitial was loaded too long ago and has expired";
        // Unlike the posted callbacks further down, this failure reaches the listener directly on
        // the calling thread.
        responseListener.fullScreenOnFail(reason, new Exception());
        showing = false;
        return;
      }

      try {
        // Ads with HTML or a file URL use the freeform activity; anything else uses the templated
        // one. A null pointer thrown while checking also selects the templated activity.
        if (ad.getHTML() != null) {
          activityToUse = FreeformFullScreenAdActivity.class;
        } else if (ad.getFirstFileUrl() != null) {
          activityToUse = FreeformFullScreenAdActivity.class;
        } else{
          activityToUse = TemplatedFullScreenAdActivity.class;
        }
      } catch (NullPointerException e) {
        activityToUse = TemplatedFullScreenAdActivity.class;
      }

      // The receiver is registered before the activity starts, so the activity's show and tap
      // broadcasts are not missed.
      context.registerReceiver(receiver, filter);

      Intent intent = new Intent(context, activityToUse);
      intent.putExtra(FULL_SCREEN_AD_TYPE, type);
      intent.putExtra(FULL_SCREEN_AD, ad.getAdAsString());
      // The activity starts with no impression logged; it logs one itself and broadcasts show.
      intent.putExtra(IMPRESSION_LOGGED, false);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    } else {
      TapForTapLog.d(TAG, "No full screen ad ready to show.");
      if (showing) {
        TapForTapLog.w(TAG, AD_NOT_DISMISSED_WARNING);
      } else {
        TapForTapLog.w(TAG, AD_NOT_LOADED_WARNING);
      }
      // The ad is not queued here. The flag makes the next onSuccess call showAd again.
      showWhenReady = true;
    }

  }

  void getFullScreenAd() {
    TapForTapLog.d(TAG, "Getting a full screen ad.");
    // A load requested while one is already in flight is dropped, not queued, so at most one
    // request runs at a time.
    if (loading) {
      TapForTapLog.d(TAG, "Already loading a full screen ad.");
      return;
    }

    String resolution = DeviceInfo.getResolution();
    // Splits the resolution on x; for example 720x1280 gives a container_width of 720 and a
    // container_height of 1280. A string with no x leaves one factor, the index error is caught,
    // and the size keys keep their earlier values or stay absent.
    String[] factors = resolution.split("[x]");
    Log.i(TAG, "factors: " + factors);
    try {
      int x = Integer.valueOf(factors[0]);
      int y = Integer.valueOf(factors[1]);
      params.put("container_width", x);
      params.put("container_height", y);
    } catch (ArrayIndexOutOfBoundsException e) {
      e.printStackTrace();
    }

    // Set before the request starts so that a load arriving during it hits the guard above.
    loading = true;
    AdRequest.start(path, params, new AdRequest.ResponseListener() {
      @Override
      public void onSuccess(Ad ad) {
        nextAd = ad;
        loading = false;
        readyToShow = true;
        postOnReceive();
        // A deferred show runs once the ad arrives, after the receive callback has been posted.
        if (showWhenReady) {
          showWhenReady = false;
          showAd();
        }
      }
      @Override
      public void onFailure(String message, Throwable throwable) {
        TapForTapLog.e(TAG, "Failed to get a full screen ad: " + message);
        loading = false;
        // showWhenReady is left alone, so a pending show waits for a later successful load.
        readyToShow = false;
        postOnFail(message, throwable);
      }
    });
  }

  // Private:

  private void postOnReceive() {
    // Listener callbacks are posted to the main looper, whichever thread the request or receiver
    // runs on.
    Utils.postToMainLooper(new Runnable() {
      public void run() {
        responseListener.fullScreenOnReceive();
      }
    });
  }

  private void postOnFail(final String message, final Throwable throwable) {
    Utils.postToMainLooper(new Runnable() {
      public void run() {
        responseListener.fullScreenOnFail(message, throwable);
      }
    });
  }

  private void postOnShow() {
    Utils.postToMainLooper(new Runnable() {
      public void run() {
        responseListener.fullScreenOnShow();
      }
    });
  }

  private void postOnTap() {
    Utils.postToMainLooper(new Runnable() {
      public void run() {
        responseListener.fullScreenOnTap();
      }
    });
  }

  private void postOnDismiss() {
    Utils.postToMainLooper(new Runnable() {
      public void run() {
        responseListener.fullScreenOnDismiss();
      }
    });
  }

  // Inner classes:

  private class FullScreenAdReceiver extends BroadcastReceiver {
    /**
     * Receives every broadcast on the event action. Only those whose impression_id equals the
     * shown ad's first impression id are acted on, so events from any other ad are ignored.
     */
    public void onReceive(Context context, Intent intent) {
      Bundle extras = intent.getExtras();
      String impressionId = extras.getString("impression_id");
      try {
        if (impressionId.equals(ad.getFirstImpressionId())) {
          String event = extras.getString("event");
          if (event.equals("show")) {
            postOnShow();
          } else if (event.equals("tap")) {
            postOnTap();
          } else if (event.equals("dismiss")) {
            try {
              // Unregistering a receiver that is not registered throws IllegalArgumentException,
              // which is only logged. showing is cleared either way.
              context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
              TapForTapLog.d(TAG, "Failed to un-register receiver for some reason...");
            }
            showing = false;
            postOnDismiss();
          } else if (event.equals("error")) {
            try {
              context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
              TapForTapLog.d(TAG, "Failed to un-register receiver for some reason...");
            }
            showing = false;
            String message = extras.getString("message");
            postOnFail(message, new Exception("Failed to render html."));
          }
        }
      } catch (JSONException e) {
        // getFirstImpressionId can throw JSONException; that is reported to the listener as a
        // failure.
        postOnFail("Failed to parse json.", e);
      }
    }
  }
}
