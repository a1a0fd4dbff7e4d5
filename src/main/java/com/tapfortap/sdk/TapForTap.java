/*
 * Holds the SDK's global state in static fields and runs its one-time start-up: it registers ad
 * providers and plugins, checks the API key, prepares device info and caches, starts the check-in
 * request and reports its result to every listener that asked while it was pending. Calls to the
 * three-argument initialize that arrive during a pending check-in are queued under
 * initializationLock and answered together. It also exposes switches for enabling, test mode and
 * environment, plus user targeting setters that forward to UserInfo.
 */
package com.tapfortap.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TapForTap {
    private final static String TAG = TapForTap.class.getName();
    private final static String DEVELOPMENT = "development";
    private final static String PRODUCTION = "production";
    private final static String API_KEY_META_DATA = "com.tapfortap.API_KEY";
    private final static String TEST_MODE_META_DATA = "com.tapfortap.TEST_MODE";
    private final static String TAP_FOR_TAP_PREFERENCES = "com.tapfortap.PREFERENCES";
    private final static String SDK_VERSION_PREFERENCE = "com.tapfortap.SDK_VERSION";

    /**
     * invalidateAssets compares this value with the one saved in shared preferences, so changing
     * it resets the asset cache version on the next initialization.
     */
    static final String SDK_VERSION = "4.2.0";

    static final String PLATFORM_ID = "android";
    public static String PLUGIN = "android";
    public static String PLUGIN_VERSION = SDK_VERSION;

    private static String apiKey = null;
    private static Boolean testMode = false;

    // Initialization
    private static boolean disabled = false;
    /**
     * Both flags change under initializationLock on the check-in path; isInitialized is public and
     * Interstitial.load reads it to refuse loading before a check-in has succeeded.
     */
    private static boolean isInitializing = false;
    public static boolean isInitialized = false;
    private static final Object initializationLock = new Object();
    /**
     * Holds every listener waiting on the pending check-in; it is emptied after success or
     * failure, so each listener is answered once.
     */
    private static final ArrayList<InitializationListener> responseListeners =
            new ArrayList<InitializationListener>();
    /**
     * Holds provider instances, not classes; a provider whose initialize throws is removed during
     * TapForTap.initialize.
     */
    private static List<AdProvider> adProviderClasses = new ArrayList<AdProvider>();
    private static List<Plugin> pluginClasses = new ArrayList<Plugin>();

    private static String environment;

    /**
     * Used when a caller supplies no listener; it only logs the outcome.
     */
    private static final InitializationListener DEFAULT_RESPONSE_LISTENER = new InitializationListener() {
        @Override
        public void onSuccess(boolean created) {
            TapForTapLog.d(TAG, "onSuccess");
        }

        @Override
        public void onFail(String reason, Throwable error) {
            TapForTapLog.d(TAG, "onFail: " + reason, error);
        }
    };

    public interface InitializationListener {
        /**
         * created is passed through from the check-in, and a true value also makes the internal
         * listener announce the new app.
         */
        void onSuccess(boolean created);

        void onFail(String reason, Throwable error);
    }

    /**
     * Returns the field itself, so callers see later registrations and removals.
     */
    public static List<AdProvider> getAdProviderClasses() {
        return adProviderClasses;
    }

    /**
     * Registers a list of AdProviders and Plugins, skipping classes that are already registered.
     *
     * @param classes the AdProvider or Plugin classes to instantiate and register.
     */
    private static void registerPlugins(Class... classes) {
        boolean alreadyAdded;
        for (Class pluginClass : classes) {
            try {
                // newInstance needs an accessible no-argument constructor; a class without one
                // ends in one of the catch blocks below, is logged and skipped, and the loop goes
                // on with the next class.
                Object o = pluginClass.newInstance();
                if (o instanceof AdProvider) {
                    alreadyAdded = false;

                    // Duplicates are found by class name, so the instance just made for a repeated
                    // class is dropped and the first one registered is kept.
                    for (Object a : adProviderClasses) {
                        if (a.getClass().getName().equals(pluginClass.getName())) {
                            TapForTapLog.i(TAG, "This AdProvider is already added! Class: " + pluginClass.getName());
                            alreadyAdded = true;
                            break;
                        }
                    }
                    if (!alreadyAdded) {
                        adProviderClasses.add((AdProvider) o);
                    }

                    TapForTapLog.i(TAG, "Added a new AdProvider! Class: " + pluginClass.getName());
                } else if (o instanceof Plugin) {
                    alreadyAdded = false;

                    for (Object p : pluginClasses) {
                        if (p.getClass().getName().equals(pluginClass.getName())) {
                            TapForTapLog.i(TAG, "This Plugin is already added! Class: " + pluginClass.getName());
                            alreadyAdded = true;
                            break;
                        }
                    }
                    if (!alreadyAdded) {
                        pluginClasses.add((Plugin) o);
                    }

                    TapForTapLog.i(TAG, "Added a new Plugin! Class: " + pluginClass.getName());
                } else {
                    TapForTapLog.e(TAG, "You can't register a Plugin or AdProvider that doesn't implement the Plugin or AdProvider interface!");
                }

            } catch (InstantiationException e) {
                TapForTapLog.e(TAG, "Got an InstantiationException when trying to create a new instance of an AdProvider/Plugin! Message: " + e.getMessage());
            } catch (IllegalAccessException e) {
                TapForTapLog.e(TAG, "Got an IllegalAccessException when trying to create a new instance of an AdProvider/Plugin! Message: " + e.getMessage());
            }
        }
    }

    /**
     * The given classes are registered before the built-in provider added at the start of the
     * three-argument initialize, so they come first in adProviderClasses.
     */
    public static void initialize(Context context, String apiKey, Class... adProviderClasses) {
        TapForTapLog.initialize(context);
        registerPlugins(adProviderClasses);
        initialize(context, apiKey, DEFAULT_RESPONSE_LISTENER);
    }

    public static void initialize(Context context, String apiKey) {
        initialize(context, apiKey, DEFAULT_RESPONSE_LISTENER);
    }

    public static void initialize(final Context context, final String apiKey, final InitializationListener responseListener) {
        TapForTapLog.d(TAG, "Initializing TapForTap. Already initialized? " + (isInitialized ? "Yes." : "No."));

        // This early return does not call responseListener; the second check inside the lock
        // covers a check-in that finishes between here and there, and that path does answer with
        // onSuccess(false).
        if (isInitialized) {
            return;
        }

        // The built-in provider is registered on every call that gets past the first check, even
        // when the key below is rejected.
        registerPlugins(TapForTapAdProvider.class);

        // A null key or the placeholder text disables the SDK and returns without telling
        // responseListener; enableTapForTap clears the flag again.
        if (apiKey == null || apiKey.equals("YOUR API KEY")) {
            TapForTapLog.e(TAG, "Please enter a valid API key");
            disabled = true;
            return;
        }

        // Only the first caller goes past this block. For example, if A starts a check-in and B
        // calls while it runs, B's listener is queued here and both get the same onSuccess or
        // onFail later.
        synchronized (initializationLock) {
            if (isInitialized) {
                responseListener.onSuccess(false);
                return;
            } else if (isInitializing) {
                responseListeners.add(responseListener);
                return;
            } else {
                isInitializing = true;
                responseListeners.add(responseListener);
            }
        }

        getEnvironmentFromFile();
        DeviceInfo.initialize(context);

        // The caches are set up before invalidateAssets, which writes through AssetManager and so
        // needs it pointed at the tft-assets directory first.
        DiskCache.initialize(Utils.getCacheDir(context), Utils.cacheSize());
        File assetCache = new File(context.getCacheDir(), "tft-assets");
        assetCache.mkdirs();
        AssetManager.initialize(assetCache);
        invalidateAssets(context);

        // The key is stored before the check-in request is started below.
        TapForTap.apiKey = apiKey;

        final InitializationListener internalResponseListener = new InitializationListener() {
            @Override
            public void onSuccess(boolean created) {
                // Started once the check-in has gathered the ids and sent the settings.
                EventLogger.initialize(context);
                // The flags are set before listeners run, so a listener that calls initialize
                // again sees isInitialized and returns at once.
                synchronized (initializationLock) {
                    isInitializing = false;
                    isInitialized = true;
                }
                // The loop can run outside the lock: isInitializing is already false, so no caller
                // can queue a listener while it iterates.
                for (InitializationListener listener : responseListeners)
                    listener.onSuccess(created);

                responseListeners.clear();
                // An AlertDialog needs an Activity context and the UI thread, so it is posted to
                // the main looper only for an Activity; other contexts get a log line.
                if (created) {
                    if (context instanceof Activity) {
                        Utils.postToMainLooper(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(context)
                                        .setTitle("New App")
                                        .setMessage("Alright, we created your app! You can manage it at tapfortap.com/manage.")
                                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                            // Empty handler: the button only closes the dialog,
                                            // which dialog buttons do by default.
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .show();
                            }
                        });
                    } else {
                        Log.d("Tap for Tap", "Alright, we created your app! You can manage it at tapfortap.com/manage.");
                    }
                }
            }

            @Override
            public void onFail(String reason, Throwable error) {
                // On failure every queued listener is told, the queue is cleared and both flags
                // are reset, so the next initialize call starts a fresh check-in.
                synchronized (initializationLock) {
                    for (InitializationListener listener : responseListeners)
                        listener.onFail(reason, error);
                    responseListeners.clear();
                    isInitializing = false;
                    isInitialized = false;
                }
            }
        };

        // Providers and plugins are initialized right after the request is started, whatever its
        // result turns out to be.
        InitializationRequest.start(context, internalResponseListener);

        // Initialize each plugin
        List<AdProvider> adProvidersToRemove = new ArrayList<AdProvider>();
        // A provider that throws is collected and removed after the loop, because removing from a
        // list while a for-each walks it throws ConcurrentModificationException.
        for (AdProvider a : adProviderClasses) {
            try {
                TapForTapLog.d(TAG, "Initializing AdProvider " + a.getClass().getName());
                a.initialize(context);
                TapForTapLog.d(TAG, "Initialized AdProvider " + a.getClass().getName());
            }
            catch (Exception e) {
                TapForTapLog.e(TAG, "An Exception occurred when calling initialize on an AdProvider. Message: " + e.getMessage());
                adProvidersToRemove.add(a);
            }
        }

        for(AdProvider a : adProvidersToRemove) {
            adProviderClasses.remove(a);
        }

        List<Plugin> pluginsToRemove = new ArrayList<Plugin>();
        // Plugins follow the same rule: one whose initialize throws is collected and removed after
        // this loop.
        for (Plugin p : pluginClasses) {
            try {
                TapForTapLog.d(TAG, "Initializing Plugin " + p.getClass().getName());
                p.initialize(context);
                TapForTapLog.d(TAG, "Initialized Plugin " + p.getClass().getName());
            }
            catch (Exception e) {
                TapForTapLog.e(TAG, "An Exception occurred when calling initialize on a Plugin. Message: " + e.getMessage());
                pluginsToRemove.add(p);
            }
        }

        for(Plugin p : pluginsToRemove) {
            pluginClasses.remove(p);
        }
    }

    /**
     * Each gender carries a lowercase name, returned by getName, and an integer code; NONE uses
     * -1.
     */
    public static enum Gender {
        NONE("none", -1),
        MALE("male", 0),
        FEMALE("female", 1);

        private final String name;
        private final Integer value;

        private Gender(String name, Integer value) {
            this.name = name;
            this.value = value;
        }

        String getName() {
            return name;
        }
    }

    public static void setYearOfBirth(int yearOfBirth) {
        UserInfo.setYearOfBirth(yearOfBirth);
    }

    public static void setGender(Gender gender) {
        UserInfo.setGender(gender);
    }

    public static void setLocation(Location location) {
        UserInfo.setLocation(location);
    }

    public static void setUserAccountId(String userAccountId) {
        UserInfo.setUserAccountId(userAccountId);
    }

    /**
     * disabled is also set by initialize when the key is null or the placeholder; this clears it.
     */
    public static void enableTapForTap() {
        disabled = false;
    }

    public static void disableTapForTap() {
        disabled = true;
    }

    public static boolean isEnabled() {
        return !disabled;
    }

    /**
     * Test mode can also be set by the manifest meta-data read in the package-private initialize.
     */
    public static void enableTestMode() {
        testMode = true;
    }

    public static void disableTestMode() {
        testMode = false;
    }

    public static boolean isInTestMode() {
        return testMode;
    }

    /**
     * Anything other than "development" selects production, and a null env throws
     * NullPointerException; both branches clear isInitialized so that the next initialize call
     * runs a new check-in.
     */
    public static void setEnvironment(String env) {
        if (env.equals(DEVELOPMENT)) {
            environment = DEVELOPMENT;
            URIUtils.configureForDevelopment();
            isInitialized = false;
        } else {
            environment = PRODUCTION;
            URIUtils.configureForProduction();
            isInitialized = false;
        }
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static String getVersion() {
        return SDK_VERSION;
    }

    static Boolean isDisabled() {
        return disabled;
    }

    /**
     * When no key is stored yet and the SDK is not disabled, the key and test mode come from
     * manifest meta-data; if the key is absent there, apiKey stays null and the three-argument
     * initialize disables the SDK.
     */
    static void initialize(Context context, InitializationListener responseListener) {
        if (apiKey == null && !isDisabled()) {
            try {
                apiKey = getApiKeyFromMetaData(context);
                getTestModeFromMetaData(context);
            } catch (PackageManager.NameNotFoundException e) {
                responseListener.onFail(e.getMessage(), e);
                return;
            }
        }
        initialize(context, apiKey, responseListener);
    }

    /**
     * Returns true when FullScreenAdActivity is not declared in the manifest, which
     * getActivityInfo reports by throwing NameNotFoundException.
     */
    static boolean androidManifestIsMissingFullScreenActivity(Context context) {
        try {
            final PackageManager pm = context.getPackageManager();
            pm.getActivityInfo(new ComponentName(context.getPackageName(), FullScreenAdActivity.class.getName()), 0);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            TapForTapLog.e(TAG, "Tap for Tap could not find the activity \"com.tapfortap.FullScreenAdActivity\" in the AndroidManifest.xml.");
            return true;
        }
    }

    private static String getApiKeyFromMetaData(Context context) throws PackageManager.NameNotFoundException {
        Bundle metaData = getMetaData(context);
        // Bundle.getString returns null when the key is absent.
        return metaData.getString(API_KEY_META_DATA);
    }

    private static void getTestModeFromMetaData(Context context) {
        try {
            Bundle metaData = getMetaData(context);
            // testMode is only overwritten when the key is present, so an earlier enableTestMode
            // call survives a manifest that leaves it out.
            if (metaData.containsKey(TEST_MODE_META_DATA)) {
                testMode = metaData.getBoolean(TEST_MODE_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore if no metadata can be found
        }
    }

    private static void getEnvironmentFromFile() {
        // Only a first line equal to "development" changes anything; a missing file or a read
        // error leaves the current environment as it is.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File environmentFile = new File(path, "tapfortap_environment");
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(environmentFile)));
            String env = reader.readLine();
            if (DEVELOPMENT.equals(env)) {
                setEnvironment(DEVELOPMENT);
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            // Ignore errors
        }
    }

    public static Bundle getMetaData(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        // A null metaData means the manifest has no application meta-data; it is turned into
        // NameNotFoundException so callers handle a single exception type.
        if (ai.metaData == null) {
            throw new PackageManager.NameNotFoundException("No meta data found. Cannot configure the TapForTap API key. Please add your API key to the meta-data or call TapForTap.initialize.");
        }
        return ai.metaData;
    }

    /**
     * If the saved version differs from SDK_VERSION (for example a saved "4.1.0" against "4.2.0"),
     * the new version is saved and the asset version reset to "0"; when that write fails, the
     * saved version goes back to "0.0.0" so the next start tries again.
     */
    private static void invalidateAssets(Context context) {
        String sdkVersion = getSdkVersion(context);
        if (!sdkVersion.equals(SDK_VERSION)) {
            setSdkVersion(context, SDK_VERSION);
            try {
                AssetManager.writeVersion("0");
            } catch (IOException e) {
                // Try to write the same version next time
                setSdkVersion(context, "0.0.0");
            }
        }
    }

    private static String getSdkVersion(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(TAP_FOR_TAP_PREFERENCES, 0);
        // The default "0.0.0" never equals SDK_VERSION, so a first run always goes through asset
        // invalidation.
        return prefs.getString(SDK_VERSION_PREFERENCE, "0.0.0");
    }

    private static void setSdkVersion(Context context, String sdkVersion) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(TAP_FOR_TAP_PREFERENCES, 0);
        // commit writes synchronously, so the saved version is on disk before invalidateAssets
        // goes on to the asset write.
        prefs.edit().putString(SDK_VERSION_PREFERENCE, sdkVersion).commit();
    }
}
