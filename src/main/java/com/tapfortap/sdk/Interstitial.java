package com.tapfortap.sdk;

import android.app.Activity;
import android.content.Context;

import java.net.URL;
import java.util.HashMap;

/**
 * Interstitial ads are full-screen ads that appear at natural transitions within your app.
 *
 * Load an interstitial with one of the `loadBreakInterstitial`, `loadRescueInterstitial` or
 * `loadAchievementInterstitial` methods and present it with either `show` or `showAndLoadNext`.
 * Each specific interstitial is designed to work in a particular context.
 */
@SuppressWarnings({"UnusedParameters"})
public final class Interstitial {
    private static final String TAG = Interstitial.class.getName();
    // Never read in this class; the path shown is only used by TapForTapAdProvider.
    private static final String INTERSTITIAL_PATH = "ad/interstitial";

    // Null until one of the static load methods assigns it. The private constructor means
    // instances only come from those methods.
    private InterstitialAdManager ad;
    private InterstitialListener listener;
    private ProviderListener providerListener;
    private boolean unitTesting = false;

    public interface InterstitialListener {
        /**
         * Called once an interstitial is ready to show.
         * @param interstitial that has loaded.
         */
        void interstitialDidReceiveAd(Interstitial interstitial);

        /**
         * Called when an interstitial has failed to load.
         * @param interstitial that has failed.
         * @param reason for the failure.
         * @param error if one is available.
         */
        void interstitialDidFail(Interstitial interstitial, String reason, Throwable error);

        /**
         * Called when an interstitial is presented to the user.
         * @param interstitial that is being shown.
         */
        void interstitialDidShow(Interstitial interstitial);

        /**
         * Called when an interstitial is tapped on.
         * @param interstitial that was tapped.
         */
        void interstitialWasTapped(Interstitial interstitial);

        /**
         * Called when an interstitial is dismissed from view.
         * @param interstitial that was dismissed.
         */
        void interstitialWasDismissed(Interstitial interstitial);

        /**
         * Called when the user is rewarded for interacting with the ad.
         * @param interstitial which was used to reward the user.
         */
        void interstitialAdWasRewarded(Interstitial interstitial);
    }

    public interface ProviderListener {
        void providerDidReceiveAd();
        void providerDidFailToReceiveAdWithReason(String reason, Throwable error);
        void providerAdDidShow();
        void providerAdWasTapped();
        void providerAdWasDismissed();
        void providerAdWasRewarded();
    }

    public interface InterstitialAdManager {
        void load();
        void setParams(HashMap<String, Object> params);
        HashMap<String, Object> getParams();
        boolean getReadyToShow();
        void show();
        void showAndLoadNext();

        // ProviderListener events
        void providerDidReceiveAd();
        void providerDidFailToReceiveAdWithReason(String reason, Throwable error);
        void providerAdDidShow();
        void providerAdWasTapped();
        void providerAdWasDismissed();
        void providerAdWasRewarded();
    }

    private Interstitial() {
    }

    // Builds an Interstitial whose provider callbacks forward to the caller's listener, passing
    // this interstitial as the source. An Activity listener is only warned about, not rejected,
    // and it stays referenced for the life of this object.
    private static Interstitial create(Context context, InterstitialListener listener) {
        if (listener instanceof Activity) {
            TapForTapLog.e(TAG, "Tap for Tap suggests not using an Activity as a response listener as " +
                    "it may cause the Activity to leak. Please use an anonymous inner class or a " +
                    "regular class. Visit tapfortap.com/doc/android for more details.");
        }
        final Interstitial interstitial = new Interstitial();
        interstitial.listener = listener;
        // Each provider event maps one-to-one onto the matching InterstitialListener method. The
        // listener is not null-checked, so a null listener throws on the first event.
        interstitial.providerListener = new ProviderListener() {
            @Override
            public void providerDidReceiveAd() {
                interstitial.listener.interstitialDidReceiveAd(interstitial);
            }

            @Override
            public void providerDidFailToReceiveAdWithReason(String reason, Throwable error) {
                interstitial.listener.interstitialDidFail(interstitial, reason, error);
            }

            @Override
            public void providerAdDidShow() {
                interstitial.listener.interstitialDidShow(interstitial);
            }

            @Override
            public void providerAdWasTapped() {
                interstitial.listener.interstitialWasTapped(interstitial);
            }

            @Override
            public void providerAdWasDismissed() {
                interstitial.listener.interstitialWasDismissed(interstitial);
            }

            @Override
            public void providerAdWasRewarded() {
                interstitial.listener.interstitialAdWasRewarded(interstitial);
            }
        };
        return interstitial;
    }

    /**
     * Load a Break Interstitial ad.
     *
     * @param context the host context that you are loading the interstitial in.
     * @param listener to respond to events.
     * @return the loaded interstitial.
     */
    public static Interstitial loadBreakInterstitial(Context context, InterstitialListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("adContext", "break");
        Interstitial interstitial = create(context, listener);
        // The provider listener must exist before the ad is built because the ad is handed it.
        // Params are set before load so the load sees them.
        interstitial.ad = new BreakAd(context, interstitial.providerListener);
        interstitial.ad.setParams(params);
        // Loading starts before the method returns. If the SDK is not initialized,
        // interstitialDidFail fires inside this call, before the caller holds the returned
        // reference.
        interstitial.load();
        return interstitial;
    }

    /**
     * Load a Rescue Interstitial ad.
     *
     * The Rescue Interstitial needs additional information so that the ad can be rendered.
     *
     * @param context the host context that will host the interstitial.
     * @param title for the interstitial.
     * @param branding for the app.
     * @param enticement for the user.
     * @param rewardDescription describing the reward.
     * @param rewardIconUrl a URL for an image shown along side the reward description.
     * @param optInText the opt-in text to be displayed.
     * @param listener that will respond to events.
     * @return the loaded interstitial.
     */
    public static Interstitial loadRescueInterstitial(Context context, String title, String branding,
                                                      String enticement, String rewardDescription,
                                                      URL rewardIconUrl, String optInText, InterstitialListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("adContext", "rescue");
        params.put("rescueTitle", title);
        params.put("rescueBranding", branding);
        params.put("rescueEnticement", enticement);
        params.put("rescueRewardDescription", rewardDescription);
        // A null rewardIconUrl throws NullPointerException here, before any listener is created.
        // The String arguments may be null and are stored as given.
        params.put("rescueRewardIconUrl", rewardIconUrl.toString());
        params.put("rescueOptInText", optInText);
        Interstitial interstitial = create(context, listener);
        interstitial.ad = new RescueAd(context, interstitial.providerListener);
        interstitial.ad.setParams(params);
        interstitial.load();
        return interstitial;
    }

    /**
     * Load an Achievement Interstitial. It has a description field that can be used to tell the
     * user why he is getting the reward.
     *
     * @param context the host context that will host the interstitial.
     * @param achievementDescription the user's achievement that the user has gotten
     * @param rewardDescription the reward that the user will be rewarded with.
     * @param rewardIconUrl a URL to be shown next to the reward description.
     * @param listener to handle events.
     * @return the loaded interstitial.
     */
    public static Interstitial loadAchievementInterstitial(Context context, String achievementDescription,
                                                           String rewardDescription, URL rewardIconUrl,
                                                           InterstitialListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("adContext", "achievement");
        params.put("achievementDescription", achievementDescription);
        params.put("achievementRewardDescription", rewardDescription);
        // As in the rescue case, a null rewardIconUrl throws here before anything is created.
        params.put("achievementRewardIconUrl", rewardIconUrl.toString());
        Interstitial interstitial = create(context, listener);
        interstitial.ad = new RewardAd(context, interstitial.providerListener);
        interstitial.ad.setParams(params);
        interstitial.load();
        return interstitial;
    }

    /**
     * Show the loaded interstitial. This should only be called once the interstitial's lifecycle
     * method `interstitialDidReceiveAd` has been called.
     */
    public void show() {
        // Delegates without checking readiness; use isReadyToShow or wait for
        // interstitialDidReceiveAd.
        ad.show();
    }

    /**
     * Show the loaded interstitial and load the next ad.
     */
    public void showAndLoadNext() {
        ad.showAndLoadNext();
    }

    // The initialization check comes before the unit-testing check. A not-initialized SDK
    // therefore still reports failure in unit tests; unitTesting only skips the real ad load.
    public void load() {
        if (!TapForTap.isInitialized) {
            TapForTapLog.e("Initialize", "Tap for Tap is not Initialized");
            // The failure goes through providerListener so it reaches the listener by the same
            // path as provider failures. The Exception carries no message; the reason string holds
            // the description.
            providerListener.providerDidFailToReceiveAdWithReason("Tap For Tap has not finished initializing", new Exception());
            return;
        }
        if (unitTesting)
            return;
        ad.load();
    }

    /**
     * Has the interstitial has been loaded and is ready to show.
     * @return true if the interstitial is ready to show.
     */
    public boolean isReadyToShow() {
        return ad.getReadyToShow();
    }

    /**
     * If set to true, then the ad will not actually be loaded.
     */
    public void setUnitTesting(boolean unitTesting) {
        this.unitTesting = unitTesting;
    }
}
