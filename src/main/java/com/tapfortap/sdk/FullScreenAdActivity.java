package com.tapfortap.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.json.JSONException;

// Handles ad display and interactions like
// showing impression, receiving taps, dismissing
// Subclassed by the TemplatedFullScreenAdActivity and FreeformFullScreenAdActivity
public class FullScreenAdActivity extends Activity {
  private static final String TAG = FullScreenAdActivity.class.getName();
  protected WebView webView;
  protected Ad ad;
  private boolean impressionLogged;

  // Helper function to set the dim.
  protected void dimBackground(float dim) {
    // The window must fill the screen for dimAmount to cover the whole area behind the ad.
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    // dimAmount runs from 0 (no dim) to 1 (fully dark) and only takes effect with FLAG_DIM_BEHIND.
    getWindow().getAttributes().dimAmount=dim;
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
  }

  // Sends a broadcast back to FullScreenAd with error event and reason.
  protected void broadcastError(String errorStr) {
    sendEventBroadcast("error", errorStr);
  }

  /**
   * The extra keys "impression_id", "event" and "message" are the ones FullScreenAd's receiver
   * reads. The impression id is what it matches against its current ad.
   */
  protected void sendEventBroadcast(String eventType, String message) {
    Intent intent = new Intent(FullScreenAd.FULL_SCREEN_AD_EVENT_FILTER);
    try {
      intent.putExtra("impression_id", ad.getFirstImpressionId());
    } catch (JSONException e) {
      intent.putExtra("impression_id", "");
    }
    intent.putExtra("event", eventType);
    intent.putExtra("message", message);
    sendBroadcast(intent);
  }

  /**
   * Locks the activity to its current orientation so the ad does not rotate while on screen. For
   * example, a natural-portrait phone at ROTATION_90 with width greater than height locks to
   * LANDSCAPE, and at ROTATION_270 to REVERSE_LANDSCAPE.
   */
  protected void setOrientation() {
    Display display = getWindowManager().getDefaultDisplay();
    int rotation = display.getRotation();
    int orientation;
    Point size = Utils.getDisplaySize(display);
    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
      if (size.x > size.y) {
        // Device natural orientation is landscape.
        orientation = (rotation == Surface.ROTATION_0) ?
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
      } else {
        // Device natural orientation is portrait.
        orientation = (rotation == Surface.ROTATION_0) ?
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
      }
    } else {
      if (size.x > size.y) {
        // Device natural orientation is portrait.
        orientation = (rotation == Surface.ROTATION_90) ?
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
      } else {
        // Device natural orientation is landscape.
        orientation = (rotation == Surface.ROTATION_90) ?
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT :
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      }
    }
    setRequestedOrientation(orientation);
  }

  /**
   * Logs an impression to the API for the visible Ad
   */
  protected void logImpression() {
    // Do not log duplicate impressions.
    if (impressionLogged) {
      return;
    }

    // Report the impression to the API
    try {
      ImpressionRequest.start(ad.getImpressionIds());
      // The flag is set only after the request starts. A JSONException leaves it false,
      // so a later page finish tries again.
      impressionLogged = true;
      // The "show" event is broadcast at most once, together with the first logged
      // impression.
      sendEventBroadcast("show", "");
    } catch (JSONException e) {
      broadcastError("Failed to log impression.");
    }
  }

  /**
   * Method to perform the action when the user presses the back button.
   */
  protected void back() {
    // Below API 11 the WebView is hidden before finishing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      webView.setVisibility(View.GONE);
    }
    dimBackground(0.0f);
    finish();
    sendEventBroadcast("dismiss", "");
  }

  /**
   * Called when the device's back button is pressed.
   */
  @Override
  public void onBackPressed() {
    back();
  }
}
