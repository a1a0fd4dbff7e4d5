/*
 * Logs every app wall callback instead of acting on it. Receive, show, tap and dismiss go to
 * verbose level, which TapForTapLog drops unless the app is debuggable, while failures are always
 * written at error level with their exception.
 */
package com.tapfortap.sdk;

/**
 * Used when no listener is given: it only logs, with failures at error level.
 */
@Deprecated
public class DefaultAppWallListener implements AppWall.AppWallListener {
	private final static String TAG = DefaultAppWallListener.class.getName();

	/**
	 * One shared instance serves every wall, which works because the class holds no per-wall
	 * state.
	 */
	static final AppWall.AppWallListener DEFAULT_LISTENER = new DefaultAppWallListener();

	@Override
	public void appWallOnReceive(AppWall appWall) {
		TapForTapLog.v(TAG, appWall.hashCode() + " : appWallOnReceive");
	}

	@Override
	public void appWallOnFail(AppWall appWall, String message, Throwable exception) {
		TapForTapLog.e(TAG, appWall.hashCode() + " : appWallOnFail because: " + message, exception);
	}

	@Override
	public void appWallOnShow(AppWall appWall) {
		TapForTapLog.v(TAG, "appWallOnShow");
	}

	@Override
	public void appWallOnTap(AppWall appWall) {
		TapForTapLog.v(TAG, "appWallOnTap");
	}

	@Override
	public void appWallOnDismiss(AppWall appWall) {
		TapForTapLog.v(TAG, "appWallOnDismiss");
	}
}
