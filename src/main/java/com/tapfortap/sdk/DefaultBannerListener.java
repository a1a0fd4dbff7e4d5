/*
 * Logs each banner callback and does nothing else: receipt and taps at verbose level, failures at
 * error level with the cause. Banner shares DEFAULT_LISTENER whenever it is given no listener or a
 * null one.
 */
package com.tapfortap.sdk;

public class DefaultBannerListener implements Banner.BannerListener {
	private final static String TAG = DefaultBannerListener.class.getName();
	
	static final Banner.BannerListener DEFAULT_LISTENER = new DefaultBannerListener();

	@Override
	public void bannerOnReceive(Banner b) {
		TapForTapLog.v(TAG, b.hashCode() + " : bannerOnReceive");
	}

	@Override
	public void bannerOnFail(Banner b, String why, Throwable e) {
		TapForTapLog.e(TAG, b.hashCode() + " : bannerOnFail because: " + why, e);
	}

	@Override
	public void bannerOnTap(Banner b) {
		TapForTapLog.v(TAG, "bannerOnTap");
	}
}
