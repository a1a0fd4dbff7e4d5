/*
 * Covers how the SDK picks its key, environment and identifiers and what it adds to every request,
 * checking the JSON the test server receives. The default locale is saved and restored because one
 * test switches to German, and some tests reset static SDK state such as the screen scale so
 * values are computed again.
 */
package com.tapfortap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Where the key, the settings and the server come from, and what every request carries. */
public class ConfigurationTest extends SdkTestCase {
    final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void bannerFromXmlInitializesWithTheManifestKeyAndRequestsAnAd() throws Exception {
        Bundle metaData = new Bundle();
        // The manifest meta-data supplies the key and the test mode that a banner built from XML
        // uses without any initialize call.
        metaData.putString("com.tapfortap.API_KEY", "manifest-key");
        metaData.putBoolean("com.tapfortap.TEST_MODE", true);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The attribute-set constructor is the one layout inflation uses, so this stands in for a
        // banner declared in XML.
        Banner banner = new Banner(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(banner, new android.view.ViewGroup.LayoutParams(640, 100));
        try {
            JSONObject checkIn = awaitHit("check-in", 1).json();
            assertEquals("manifest-key", checkIn.getString("api_key"));
            assertTrue(checkIn.getBoolean("test"));
            assertEquals("manifest-key", awaitHit("ad/banner", 1).json().getString("api_key"));
        } finally {
            banner.stopShowingAds();
        }
    }

    @Test
    public void environmentChoosesTheBaseUrl() throws Exception {
        TapForTap.setEnvironment("development");
        assertEquals("http://localhost:3000/check-in", URIUtils.getUriForPath("check-in"));
        // Any name other than "development" selects the production base.
        TapForTap.setEnvironment("anything else");
        assertEquals("https://adsdk.example/check-in", URIUtils.getUriForPath("check-in"));
    }

    @Test
    public void environmentFileOnExternalStorageSwitchesToDevelopmentAtInitialize() throws Exception {
        TapForTap.setEnvironment("production");
        // The SDK reads this file from external storage at initialize, and its "development" line
        // overrides the production setting made above.
        File file = new File(Environment.getExternalStorageDirectory(), "tapfortap_environment");
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("development\n");
        }

        TapForTap.initialize(context, KEY);
        assertEquals("http://localhost:3000/check-in", URIUtils.getUriForPath("check-in"));
    }

    @Test
    public void settingsAndDeviceInfoGoWithRequestsAndUserFieldsOnlyOnceSet() throws Exception {
        // German writes decimals with a comma, so the screen_scale check below proves the value is
        // written with a dot whatever the locale.
        Locale.setDefault(Locale.GERMANY);
        // Clearing the cached scale forces it to be computed again under the German locale.
        setStatic(DeviceInfo.class, "screenScale", null);
        initialize();
        // Waits for the events request sent after initialize, so the impression hits counted below
        // are the test's own.
        awaitHit("events", 1);
        TapForTap.enableTestMode();
        TapForTap.setYearOfBirth(1990);
        TapForTap.setGender(TapForTap.Gender.FEMALE);
        Location location = new Location("test");
        location.setLatitude(12.5);
        location.setLongitude(-3.25);
        TapForTap.setLocation(location);
        TapForTap.setUserAccountId("user-7");

        ImpressionRequest.start(java.util.List.of("a"));
        JSONObject payload = awaitHit("impressions", 1).json();
        assertTrue(payload.getBoolean("test"));
        assertEquals("android", payload.getString("platform_id"));
        assertEquals("com.tapfortap.sdk", payload.getString("bundle_id"));
        assertEquals("portrait", payload.getString("orientation"));
        assertEquals("html", payload.getJSONArray("formats").getString(0));
        JSONObject device = payload.getJSONObject("device");
        // User fields go inside "device", each as a string, e.g. the year 1990 as "1990".
        assertEquals("1990", device.getString("year_of_birth"));
        assertEquals("female", device.getString("gender"));
        assertEquals("12.5,-3.25", device.getString("location"));
        assertEquals("user-7", device.getString("user_account_id"));
        assertEquals("Android", device.getString("system"));
        assertEquals("phone", device.getString("class"));
        assertTrue(device.getString("resolution").matches("\\d+x\\d+"));
        assertTrue(device.getString("screen_scale").matches("\\d+\\.\\d\\d"));

        TapForTap.disableTestMode();
        ImpressionRequest.start(java.util.List.of("b"));
        JSONObject next = awaitHit("impressions", 2).json();
        // Test mode is now off, and user fields already sent once do not repeat.
        assertFalse(next.has("test"));
        assertFalse(next.getJSONObject("device").has("year_of_birth"));
    }

    @Test
    public void disabledSdkFailsRequestsWithoutSendingThem() throws Exception {
        initialize();
        TapForTap.disableTapForTap();
        // With the SDK disabled, the interstitial fails with the no-network message and nothing is
        // sent to ad/interstitial.
        Interstitial.loadBreakInterstitial(context, InterstitialTest.recorder(events));
        await(() -> !events.isEmpty());
        assertEquals("fail:No ad network returned an ad", events.get(0));
        assertTrue(hitsTo("ad/interstitial").isEmpty());
    }

    @Test
    public void advertisingIdIsUsedUnlessLimitedOrMissing() throws Exception {
        // Three cases: an unlimited advertising id is used with type "gaid", missing info falls
        // back to "legacy", and a limited id switches to the MAC address with type "mac".
        AdvertisingIdClient.setDeviceInfo(new AdvertisingIdClient.Info("gaid-1", false));
        IdInfo.initialize(context);
        assertEquals("gaid-1", IdInfo.androidId);
        assertEquals("gaid", IdInfo.androidIdType);
        assertTrue(IdInfo.hasAdvertisingId);

        AdvertisingIdClient.setDeviceInfo(null);
        IdInfo.initialize(context);
        assertEquals("legacy", IdInfo.androidIdType);
        assertFalse(IdInfo.hasAdvertisingId);

        AdvertisingIdClient.setDeviceInfo(new AdvertisingIdClient.Info("gaid-2", true));
        IdInfo.initialize(context);
        assertEquals("mac", IdInfo.androidIdType);
        assertEquals(IdInfo.macAddress, IdInfo.androidId);
        assertTrue(IdInfo.limitAdTrackingEnabled);

        // addTo reports the limit flag, and the MAC-based id as device_id.
        JSONObject device = new JSONObject();
        IdInfo.addTo(device);
        assertTrue(device.getBoolean("limit_ad_tracking_enabled"));
        assertEquals(IdInfo.macAddress, device.getString("device_id"));
    }
}
