/*
 * Base type for a plugin that loads and shows interstitial ads; subclasses supply load, show,
 * showAndLoadNext and isReadyToShow. Each did/was callback forwards to the InterstitialAdManager
 * set through setInterstitialAdManager. That manager must be set before any callback fires, or the
 * call throws NullPointerException.
 */
package com.tapfortap.sdk;

import android.content.Context;

import java.util.HashMap;

public abstract class AdProvider extends Plugin {

    protected Interstitial.InterstitialAdManager interstitialAdManager;
    protected HashMap<String, Object> params;

    public void setInterstitialAdManager(Interstitial.InterstitialAdManager interstitialAdManager) {
        this.interstitialAdManager = interstitialAdManager;
    }

    /**
     * The map is stored as given, not copied, so later changes by the caller are visible to the
     * provider.
     */
    public void setParams(HashMap<String, Object> params) {
        this.params = params;
    }

    public abstract boolean load(Context context);

    public abstract void show();

    public abstract void showAndLoadNext();

    public abstract boolean isReadyToShow();

    public void didReceiveAd() {
        interstitialAdManager.providerDidReceiveAd();
    }

    public void didFailToReceiveAd(String message, Throwable throwable) {
        interstitialAdManager.providerDidFailToReceiveAdWithReason(message,throwable);
    }

    public void didShow() {
        interstitialAdManager.providerAdDidShow();
    }

    public void wasTapped() {
        interstitialAdManager.providerAdWasTapped();
    }

    public void wasDismissed() {
        interstitialAdManager.providerAdWasDismissed();
    }

    public void wasRewarded() {
        interstitialAdManager.providerAdWasRewarded();
    }

}
