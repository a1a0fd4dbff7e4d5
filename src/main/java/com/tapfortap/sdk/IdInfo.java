/*
 * Gathers device identifiers into static fields and writes them into request JSON. initialize
 * prefers the Google Play advertising id. If the user limits ad tracking, it uses the Wi-Fi MAC
 * address instead. If the advertising id cannot be fetched, it falls back to the Settings.Secure
 * ANDROID_ID. Every error from Play Services is turned into AdvertisingIdNotAvailableException so
 * that one catch covers the fallback. initialize must run before addTo and AppVersion.get, since
 * both rely on the fields and context it sets.
 */
package com.tapfortap.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class IdInfo {
  private static final String TAG = IdInfo.class.getName();
  private static final AppVersion appVersion = new AppVersion();
  /**
   * Set by initialize; getIdInfo and AppVersion.get read it.
   */
  private static Context context;
  public static String packageName;
  public static String macAddress;
  public static String androidId;
  public static String androidIdType;
  /**
   * Null until initialize runs.
   */
  public static Boolean hasAdvertisingId;
  /**
   * Set to true only on the limit-ad-tracking path; both other paths leave its value unchanged.
   */
  public static Boolean limitAdTrackingEnabled = false;

  public static class AdvertisingIdNotAvailableException extends Exception {
    public AdvertisingIdNotAvailableException(String name) {
      super(name);
    }
  }

  static void initialize(Context context) {
    IdInfo.context = context.getApplicationContext();

    // The MAC address is needed below as a fallback id.
    WifiManager wifiMan = (WifiManager) context.getSystemService(
        Context.WIFI_SERVICE);
    // The MAC address is read on every path and sent by addTo even when another id is used.
    WifiInfo wifiInf = wifiMan.getConnectionInfo();
    macAddress = wifiInf.getMacAddress();

    try {
      // first, attempt to get the advertising id
      // Blocking call into Google Play Services.
      if (getIsLimitAdTrackingEnabled()) {
        // Advertising ID is available, but opted out
        androidId = macAddress;
        hasAdvertisingId = false;
        limitAdTrackingEnabled = true;
        androidIdType = "mac";

      } else {
        // This queries Play Services a second time, as the limit-tracking check already did.
        androidId = getAdvertisingId();
        hasAdvertisingId = true;
        androidIdType = "gaid";

      }
      TapForTapLog.i(TAG, "Using Advertising ID: " + androidId);

    } catch (AdvertisingIdNotAvailableException e) {
      TapForTapLog.e(TAG, "Advertising ID not available: " + e.getMessage());

      // Fall back to Settings.Secure, no ad opt out mechanism will be enforced.
      androidId = Settings.Secure.getString(
          context.getContentResolver(), Settings.Secure.ANDROID_ID);
      // On the fallback path limitAdTrackingEnabled keeps its current value, false unless an
      // earlier run set it.
      hasAdvertisingId = false;

      TapForTapLog.w(TAG, "Using legacy Android ID: " + androidId);
      androidIdType = "legacy";
    }

    // Set last, so it stays null if anything above throws an exception that is not caught.
    packageName = context.getPackageName();
  }

  /**
   * org.json removes a key when put receives null, so fields still unset before initialize are
   * simply absent from the JSON.
   */
  static void addTo(JSONObject json) throws JSONException {
    json.put("device_id", androidId);
    json.put("has_advertising_id", hasAdvertisingId);
    json.put("limit_ad_tracking_enabled", limitAdTrackingEnabled);
    json.put("mac_address", macAddress);
    // appVersion is static, so the version is added only to the first JSON in the process.
    appVersion.addTo(json);
  }

  // Note: If initialize fails, getPackageName will return null
  static String getPackageName() {
    return packageName;
  }

  private static String getAdvertisingId() throws AdvertisingIdNotAvailableException {
    return getIdInfo().getId();
  }

  private static boolean getIsLimitAdTrackingEnabled() throws AdvertisingIdNotAvailableException {
    return getIdInfo().isLimitAdTrackingEnabled();
  }

  /**
   * Every failure becomes one checked exception, so initialize can fall back in a single catch.
   * NoClassDefFoundError covers an app built without the Play Services library, and the
   * RuntimeException clause must come before Exception.
   */
  private static AdvertisingIdClient.Info getIdInfo() throws AdvertisingIdNotAvailableException {
    AdvertisingIdClient.Info adInfo = null;
    try {
      adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
    } catch (IOException e) {
      throw new AdvertisingIdNotAvailableException("Error fetching Advertising ID: communication error");
    } catch (GooglePlayServicesNotAvailableException e) {
      throw new AdvertisingIdNotAvailableException("Error fetching Advertising ID: Play Services not available");
    } catch (GooglePlayServicesRepairableException e) {
      throw new AdvertisingIdNotAvailableException("Temporary error fetching Advertising ID from Play Services");
    } catch (RuntimeException e) {
      throw new AdvertisingIdNotAvailableException("Error fetching Advertising ID: " + e.getMessage());
    } catch (Exception e) {
      throw new AdvertisingIdNotAvailableException("Unknown Error");
    } catch (NoClassDefFoundError error) {
      throw new AdvertisingIdNotAvailableException("Class not found.");
    }
    return adInfo;
  }

  static class AppVersion extends InfoHelpers.OneShotVariable {

    AppVersion() {
      super("app_version");
    }

    @Override
    String get() {
      // Defaults to 0 when the package is not found or has no versionName.
      String versionName = "0";
      try {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
        versionName = info.versionName;
      } catch (PackageManager.NameNotFoundException e) {}

      return versionName != null ? versionName : "0";
    }
  }
}
