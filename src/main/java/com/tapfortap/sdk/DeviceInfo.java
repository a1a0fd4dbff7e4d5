/*
 * Fills a JSON object with device attributes: size class, country, language, maker, model,
 * resolution, screen scale, system, timezone and OS version. initialize must run before any other
 * call, because every getter reads the static context. Class, resolution and scale are computed on
 * first use and cached for the life of the process. Orientation is read fresh on each call.
 */
package com.tapfortap.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceInfo {
    private static Context context;
    private static String klass = null;
    private static String resolution = null;
    private static String screenScale = null;

    static void initialize(Context context) {
        // Keeps the application context, so the static field does not hold on to the caller's
        // Activity.
        DeviceInfo.context = context.getApplicationContext();
    }

    public static void addTo(JSONObject device) throws JSONException {
        device.put("class", getKlass());
        country.addTo(device);
        device.put("language", Locale.getDefault().getLanguage());
        device.put("make", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("resolution", getResolution());
        device.put("screen_scale", getScreenScale());
        device.put("system", "Android");
        timezone.addTo(device);
        device.put("version", Build.VERSION.RELEASE);
    }

    private static String getKlass() {
        // The value is cached after the first call, so later configuration changes are not
        // reflected.
        if (klass == null) {
            int layoutSize = context.getResources().getConfiguration().screenLayout;

            // Masks the size bits of screenLayout and counts both the large and xlarge sizes as a
            // large screen.
            boolean largeScreen =
                ((layoutSize & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_LARGE) ||
                ((layoutSize & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_XLARGE);

            boolean isAtLeastHoneycomb = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;

            // "tablet" requires both a large screen and API 11 or later. All other devices report
            // "phone".
            if (largeScreen && isAtLeastHoneycomb) {
                klass = "tablet";
            }
            else {
                klass = "phone";
            }
        }

        return klass;
    }

    public static String getResolution() {
        if (resolution == null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displaymetrics);
            // Width comes first, for example "1080x1920" in portrait. It is fixed by the rotation
            // at the first call.
            resolution = displaymetrics.widthPixels + "x" + displaymetrics.heightPixels;
        }
        return resolution;
    }

    private static String getScreenScale() {
        if (screenScale == null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displaymetrics);
            // Two decimals with a dot in any locale; for example, density 2 gives "2.00".
            screenScale = String.format(Locale.US, "%1.2f", displaymetrics.density);
        }

        return screenScale;
    }
    
    static String getOrientation() {
		int orientation = context.getResources().getConfiguration().orientation;
		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				return "portrait";
			case Configuration.ORIENTATION_LANDSCAPE:
				return "landscape";
        }
		// Any other orientation value, such as undefined or square, falls back to "portrait".
		return "portrait";
    }

    private static class Country extends InfoHelpers.OneShotVariable {
        Country() {
            super("country");
        }

        @Override
        protected String get() {
            return Locale.getDefault().getCountry();
        }
    }
    private final static InfoHelpers.OneShotVariable country = new Country();

    private static class TimeZone extends InfoHelpers.OneShotVariable {
        TimeZone() {
            super("timezone");
        }

        /**
         * The raw offset ignores daylight saving time. An offset of minus five hours, -18,000,000
         * ms, becomes "-300".
         */
        @Override
        protected String get() {
            // 60,000 is the number of milliseconds in a minute
            return String.valueOf(java.util.TimeZone.getDefault().getRawOffset() / 60000);
        }
    }
    private final static InfoHelpers.OneShotVariable timezone = new TimeZone();
}
