package com.tapfortap.sdk;

import android.app.Activity;
import android.content.Context;

/**
 * Deprecated wrapper around FullScreenAd that exposes app-wall callbacks.
 */
@Deprecated
public final class AppWall {
    @Deprecated private FullScreenAd fullScreenAd;
    @Deprecated private static final String TAG = AppWall.class.getName();
    @Deprecated private static final String APP_WALL_PATH = "ad/app-wall";


    /**
     * Listener for interstitial app wall.
     */
    @Deprecated
    public static interface AppWallListener {

        /**
         * Called when an app wall has received.
         * @param appWall received app wall.
         */
        @Deprecated
        public void appWallOnReceive(AppWall appWall);

        /**
         * Called when an app wall failed to receive.
         * @param appWall failed app wall.
         * @param message message.
         * @param exception throwable.
         */
        @Deprecated
        public void appWallOnFail(AppWall appWall, String message, Throwable exception);

        /**
         * Called when an app wall has shown.
         * @param appWall shown app wall.
         */
        @Deprecated
        public void appWallOnShow(AppWall appWall);

        /**
         * Called when the user tapped on an app wall.
         * @param appWall tapped app wall.
         */
        @Deprecated
        public void appWallOnTap(AppWall appWall);

        /**
         * Called when an app wall has been dismissed.
         * @param appWall dismissed app wall.
         */
        @Deprecated
        public void appWallOnDismiss(AppWall appWall);

    }

    @Deprecated
    private AppWall() {}

    /**
     * Creates an <code>AppWall</code> object. Use this method to create a app wall object.
     * Call {@link #show} to display the ad.
     * @param context
     * @param appWallListener {@link AppWallListener}
     * @return The newly created <code>AppWall</code> object.
     */
    @Deprecated
    static public AppWall create(Context context, final AppWallListener appWallListener) {
        // The listener is held by the FullScreenAd callbacks for the wall's lifetime, so an
        // Activity passed here stays reachable with it.
        if (appWallListener instanceof Activity) {
            TapForTapLog.w(TAG, "Tap for Tap suggests not using an Activity as a response listener as it may cause the Activity to leak. Please use an anonymous inner class or a regular class. Visit adsdk.example/doc/android for more details.");
        }
        final AppWall appWall = new AppWall();

        // The wall object is passed to every callback, so fullScreenAd is set after construction
        // rather than in the constructor.
        appWall.fullScreenAd = FullScreenAd.create(context, APP_WALL_PATH, FullScreenAd.FullScreenAdType.APP_WALL.getType(), new FullScreenAd.ResponseListener() {

            @Override
            public void fullScreenOnReceive() {
                // Each callback is reposted to the main looper, so listener methods run on the
                // main thread whatever thread FullScreenAd reports from.
                Utils.postToMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        appWallListener.appWallOnReceive(appWall);
                    }
                });
            }

            @Override
            public void fullScreenOnFail(final String message, final Throwable exception) {
                Utils.postToMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        appWallListener.appWallOnFail(appWall, message, exception);
                    }
                });
            }

            @Override
            public void fullScreenOnShow() {
                Utils.postToMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        appWallListener.appWallOnShow(appWall);
                    }
                });
            }

            @Override
            public void fullScreenOnTap() {
                Utils.postToMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        appWallListener.appWallOnTap(appWall);
                    }
                });
            }

            @Override
            public void fullScreenOnDismiss() {
                Utils.postToMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        appWallListener.appWallOnDismiss(appWall);

                    }
                });
            }
        });

        // Loading starts at creation. Calling load again starts another load.
        appWall.load();
        return appWall;
    }

    /**
     * Create an app wall with a default listener. This is useful for preloading the
     * assets before the app wall needs to be shown.
     * @param context
     * @return The AppWall object.
     */
    @Deprecated
    static public AppWall create(Context context) {

        // Useful only to preload. Callbacks go to DefaultAppWallListener.DEFAULT_LISTENER.
        return create(context, DefaultAppWallListener.DEFAULT_LISTENER);
    }


    /**
     * Show the app wall.
     */
    @Deprecated
    public void show() {
        fullScreenAd.show();
    }

    @Deprecated
    public void showAndLoad() { fullScreenAd.showAndLoadNext(); }

    /**
     * Load the app wall ad data.
     */
    @Deprecated
    public void load() {
        fullScreenAd.load();
    }

    /**
     * Is the app wall ad ready to show on the screen?
     * @return Returns true is the app wall is ready to show on the screen.
     */
    @Deprecated
    public boolean isReadyToShow() {
        return fullScreenAd.isReadyToShow();
    }


}
