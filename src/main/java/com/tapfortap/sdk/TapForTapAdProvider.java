package com.tapfortap.sdk;

import android.content.Context;

/**
* This ad provider serves up ads from the Tap For Tap ad network.
*/
public class TapForTapAdProvider extends AdProvider implements FullScreenAd.ResponseListener {
    private final static String INTERSTITIAL_PATH = "ad/interstitial";

    // AdProvider
    private FullScreenAd fullScreenAd;

    @Override
    public void initialize(Context context) {
    }

    @Override
    public String getPluginName() {
        return "tapfortap";
    }

    @Override
    public String getVersion() {
        return TapForTap.getVersion();
    }

    @Override
    public boolean load(Context context) {
        // Each call builds a new FullScreenAd that replaces the previous one, applying the
        // inherited params before loading. The method always returns true.
        fullScreenAd = FullScreenAd.create(context, INTERSTITIAL_PATH, FullScreenAd.FullScreenAdType.INTERSTITIAL.getType(), this);
        fullScreenAd.setParams(params);

        fullScreenAd.load();
        return true;
    }

    @Override
    public boolean isReadyToShow() {
        // fullScreenAd is null until load runs: nothing is ready before that, and show or
        // showAndLoadNext called first throws.
        return fullScreenAd != null && fullScreenAd.isReadyToShow();
    }

    @Override
    public void show() {
        fullScreenAd.show();
    }

    @Override
    public void showAndLoadNext() {
        fullScreenAd.showAndLoadNext();
    }

    // FullScreenAd

    @Override
    public void fullScreenOnReceive() {
        didReceiveAd();
    }

    @Override
    public void fullScreenOnFail(String reason, Throwable error) {
        didFailToReceiveAd(reason, error);
    }

    @Override
    public void fullScreenOnShow() {
        didShow();
    }

    @Override
    public void fullScreenOnTap() {
        wasTapped();
    }

    @Override
    public void fullScreenOnDismiss() {
        wasDismissed();
    }
}
