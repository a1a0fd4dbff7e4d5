package com.tapfortap.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import java.util.HashMap;

import org.json.JSONException;

/**
 * A Banner instance loads and renders an Ad.
 * 
 * <p>A Banner flips between two BannerAd views and requests a new Ad from the ad/banner endpoint on each rollover.</p>
 * <p>A Banner skips the Ad request
 * 	- when TapForTap is not initialized
 * 	- when the screen is off
 * 	- when its width or height is 0
 * 	- when it is not visible
 * 	- when one of its Ads is expanded or resized</p>
 * <p>Once stopped with stopShowingAds(), it schedules no new Ad requests until startShowingAds() is called again.</p>
 * 
 * <p>For the best user experience each Banner should be wrapped in
 * 	a container of width 320 and height 50 pixels multiplied by the screen density (e.g. 640x100 on a high-density screen).</p>
 */
public final class Banner extends ViewFlipper {
	private final static String TAG = Banner.class.getName();
	/**
	 * Set by init whenever a Banner is built from an Activity context; hide() and show() post
	 * their work through it.
	 */
	public static Activity activity;
	private final static String BANNER_PATH = "ad/banner";

    public interface BannerListener {
        void bannerOnReceive(Banner b);
        void bannerOnFail(Banner b, String why, Throwable e);
        void bannerOnTap(Banner b);
    }

	/*
	 * timer block
	 */
	private boolean autoRollover = true;
	private boolean stopped = false;

	private BannerListener bannerListener;
	
	// For rendering some BannerAds live
	private BannerAd banner1;
	private BannerAd banner2;
	private boolean show1 = true;
	private GestureDetector gestureDetector;

	private boolean forceLoad = false;
	private TapForTap.InitializationListener initializeResponseListener;

    private RolloverTimerTask rolloverTask;

    private PowerManager powerManager;

	/**
	 * Outside the layout editor the returned Banner is already running, so the caller doesn't need
	 * to call startShowingAds().
	 */
	public static Banner create(Context context, BannerListener bannerListener) {
		Banner b = new Banner(context, bannerListener);
		if (!b.isInEditMode()) {
			// Start the ad-rendering machinery
			// if the Banner is actually in the activity
			// (as opposed to in xml editor)
			b.startShowingAds();
		}
		return b;
	}

	public static Banner create(Context context) {
		return create(context, DefaultBannerListener.DEFAULT_LISTENER);
	}

	private Banner(Context context, BannerListener listener) {
		super(context);
		init(context, listener);
	}

	private void init(Context context, BannerListener listener) {
		if (context instanceof Activity) {
			Banner.activity = (Activity)context;
		}

		// In the layout editor no views, timer or listeners are created, so any method that
		// touches them must return early under isInEditMode(), as startShowingAds() and
		// stopShowingAds() do.
		if (isInEditMode()) {
			initializeResponseListener = null;
		    bannerListener = null;
		    banner1 = null;
		    banner2 = null;
		    rolloverTask = null;
            powerManager = null;
			return;
		}

		bannerListener = listener;
		
		// Start taking touch events
		gestureDetector = new GestureDetector(getContext().getApplicationContext(), new GestureListener());
		
		// Init ads
		enableAnimation();
		banner1 = createBannerAd(context, listener);
		banner2 = createBannerAd(context, listener);
		// banner2 becomes child 0, which the flipper shows first. The first ad goes to banner1
		// (show1 starts true), and showNext() in onPageFinished flips to it.
		addView(banner2);
		addView(banner1);
		
		initializeResponseListener = getInitializeResponseListener();
		TapForTap.initialize(context, initializeResponseListener);
		
		// Timed requests pass rollover=true, so each one schedules the next.
		rolloverTask = new RolloverTimerTask(new Runnable() {
			@Override
			public void run() {
                getBannerAd(true);
			}
		});

        powerManager = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
	}

	/**
	 * Starts a Banner running.
	 * Requires only: container width, container height and an Banner view added to the view hierarchy.
	 */
	public void startShowingAds() {
        if (isInEditMode()) { return; }
		// once startShowingAds is called,
		// it must be called again when the ad is to start showing again
		// (i.e. user starts app, minimizes app, maximizes app)
		stopShowingAds();
		// Reset only after stopShowingAds(), because tryIn() refuses to schedule while
		// autoRollover is false or stopped is true.
		autoRollover = true;
		stopped = false;
		
        // The first request is due 1 ms out, and it is scheduled only when the rollover task
        // reports that it is stopped.
        if (rolloverTask.isStopped()) {
            tryIn(1L);
		}
	}

	/**
	 * Stops a Banner from running.
	 * Banners will no longer request new Ads, and all ROLLOVER & REFRESH will cease.
	 * However, any currently visible Ads will remain visible, even after stopShowingAds() is called.
	 * A Banner can be re-started by calling startShowingAds().
	 * Banners are generally started and stopped when the user starts and stops the app, respectively.
	 */
	public void stopShowingAds() {
        if (isInEditMode()) { return; }
		autoRollover = false;
		stopped = true;
        rolloverTask.stopTimerTask();
	}

	/**
	 * Runs on the UI thread of the static activity; hiding also stops requests, and show()
	 * restarts them.
	 */
	public void hide() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				setVisibility(GONE);
				stopShowingAds();
			}
		});
	}

	public void show() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				setVisibility(VISIBLE);
				startShowingAds();
			}
		});
	}

	public void enableAnimation() {
		this.setInAnimation(getDefaultInAnimation());
		this.setOutAnimation(getDefaultOutAnimation());
	}

	public void disableAnimation() {
		this.setInAnimation(null);
		this.setOutAnimation(null);
	}

    public void enableForceLoad() {
        this.forceLoad = true;
    }

    public void disableForceLoad() {
        this.forceLoad = false;
    }

    /**
     * Sets a BannerListener.
     * You can set the listener multiple times, over the lifetime of the object.
     */
	public void setListener(BannerListener l) {
		// A null listener falls back to the logging default. Both ad views get the same listener
		// so that tap and failure callbacks match the Banner's.
		if (l == null) {
			// use default listener
			bannerListener = DefaultBannerListener.DEFAULT_LISTENER;
			banner1.setResponseListener(DefaultBannerListener.DEFAULT_LISTENER);
			banner2.setResponseListener(DefaultBannerListener.DEFAULT_LISTENER);
		} else {
			// use created listener
			bannerListener = l;
			banner1.setResponseListener(l);
			banner2.setResponseListener(l);
		}
	}

	/**
	 * Fetch a new Ad in the Banner.
	 * Please ensure the Banner has non-zero width & height so that the proper ad size can be downloaded.
	 * In the event that an Ad fails to download,
	 * showNewAd() should be called again if you still wish the Banner to reload.
	 */
	public void showNewAd() {
        // A manual request never reschedules itself, even when it is skipped or fails.
        getBannerAd(false);
	}

    /**
     * XML inflation uses a no-op listener and starts immediately; startShowingAds() returns early
     * in the editor.
     */
    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, new BannerListener() {
            @Override
            public void bannerOnReceive(Banner b) {}

            @Override
            public void bannerOnFail(Banner b, String why, Throwable e) {}

            @Override
            public void bannerOnTap(Banner b) {}
        });
        startShowingAds();
    }

    private BannerAd createBannerAd(Context context, BannerListener listener) {
        BannerAd banner = new BannerAd(context, listener, this);
        banner.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return banner;
    }

    /**
     * Slides the current view up by one parent height over 750 ms, and fillAfter holds it there.
     */
    private TranslateAnimation getDefaultOutAnimation(){
        TranslateAnimation outanimation = new TranslateAnimation( Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f);
        outanimation.setDuration(750);
        outanimation.setFillEnabled(true);
        outanimation.setFillAfter(true);
        return outanimation;
    }

    /**
     * Slides the next view in from one parent height below over 750 ms.
     */
    private TranslateAnimation getDefaultInAnimation(){
        TranslateAnimation inanimation = new TranslateAnimation( Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inanimation.setDuration(750);
        inanimation.setFillEnabled(true);
        inanimation.setFillAfter(true);
        return inanimation;
    }

    @Override
    protected void onDetachedFromWindow() {
        // An IllegalArgumentException from the superclass detach is swallowed and flipping is
        // stopped instead.
        try {
            super.onDetachedFromWindow();
        } catch (java.lang.IllegalArgumentException e) {
            stopFlipping();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	// While gestureDetector is set, the Banner consumes every touch and taps reach
    	// GestureListener. Once it is null, touches go to the ad WebViews.
    	if (gestureDetector == null) {
    		return super.onInterceptTouchEvent(ev);
    	}
    	
    	gestureDetector.onTouchEvent(ev);
    	return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	if (gestureDetector == null) {
    		return super.onTouchEvent(ev);
    	}
    	
    	gestureDetector.onTouchEvent(ev);
    	return true;
    }
    
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Every child is a BannerAd, so the cast holds.
            BannerAd b = (BannerAd) Banner.this.getCurrentView();
            b.onTap(e.getX(), e.getY());
            return true;
        }
    }

    /**
     * Checks run in this order, and each skip reschedules only for rollover requests. The retry
     * delays are 15 s (not initialized), 30 s (screen off), 5 s (no size), and 2 s (hidden or
     * expanded).
     */
    private void getBannerAd(final boolean rollover) {
        TapForTapLog.d("Banner:" + hashCode(), "getting a new ad for " + (show1 ? "first" : "second") + " banner.");

		if (!TapForTap.isInitialized) {
			TapForTapLog.d("Banner", "TapForTap is not initialized, skipping adRequest.");
			if (rollover) {
                tryIn(15000L);
			}
			return;
		}
        
        if (!powerManager.isScreenOn()) {
            TapForTapLog.d("Banner", "Screen is off, skipping adRequest.");
            if (rollover) {
                tryIn(30000L);
            }
            return;
        }

        if (getHeight() == 0 || getWidth() == 0) {
            TapForTapLog.d("Banner", "Banner doesn't have a width or height yet, skipping adRequest.");
            if (rollover) {
                tryIn(5000L);
            }
			return;
		}
		
		if (getVisibility() != VISIBLE) {
			TapForTapLog.d("Banner", "Not visible, skipping adRequest.");
			if (rollover) {
                tryIn(2000L);
			}
			return;
		}
		
		// An ad in an MRAID resized or expanded state would be replaced by a new one, so requests
		// wait until both views have left those states.
		if (banner1.getState().equals("resized")
		 || banner1.getState().equals("expanded")
         || banner2.getState().equals("resized")
         || banner2.getState().equals("expanded")) {
			TapForTapLog.d("Banner", "Banner still extended or resized, skipping adRequest.");
			if (rollover) {
                tryIn(2000L);
			}
			return;
		}

		// The size is in pixels, measured by onMeasure.
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("container_width", getWidth());
		params.put("container_height", getHeight());

		AdRequest.start(BANNER_PATH, params, new AdRequest.ResponseListener() {
			@Override
			public void onSuccess(final Ad ad) {
				// Only init assigns gestureDetector, so after this the Banner no longer intercepts
				// touches.
				String bannerHtml = ad.getHTML();
                String firstFileUrl = ad.getFirstFileUrl();
                if (bannerHtml != null || firstFileUrl != null) {
                	// let the web view handle touches of HTML and file ads itself
                	gestureDetector = null;
                }

                // flip between the two banners
                if (show1) {
                    banner1.setAd(ad);
                    // A null ad makes this view's onTap a no-op; its page stays as loaded.
                    banner2.setAd(null);
                } else {
                    banner1.setAd(null);
                    banner2.setAd(ad);
                }

                try {
                    ImpressionRequest.start(ad.getImpressionIds());
                } catch (JSONException e) {
                    TapForTapLog.e(TAG, "Failed to log impression.", e);
                }

                // The next success fills the other view, so loads alternate between banner1 and
                // banner2.
                show1 = !show1;

				if (!rollover) return;

                // The refresh rate is in seconds; for example, 30 becomes 30000 ms.
                tryIn(ad.getRefreshRate() * 1000L);
			}

			@Override
			public void onFailure(String s, Throwable e) {
                // No tryIn() here, so after a failure the rollover stops until a request is
                // triggered again.
                postOnFailureToReceive(s, e);
            }
        });
    }

    void postOnReceive() {
        // post() delivers the callback on the UI thread.
        post(new Runnable() {
            public void run() {
                bannerListener.bannerOnReceive(Banner.this);
            }
        });
    }

    void postOnFailureToReceive(final String why, final Throwable e) {
        post(new Runnable() {
            public void run() {
            	bannerListener.bannerOnFail(Banner.this, why, e);
            }
        });
    }

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
    	int height = MeasureSpec.getSize(heightMeasureSpec);

        // The banner's base size is 320x50 dp. Each ratio is available space over that base; for
        // example, 640 px at density 2 gives 1.0.
        final float scale = getResources().getDisplayMetrics().density;
        double widthRatio = width / (320.0 * scale);
        double heightRatio = height / (50.0 * scale);

        // Width-limited: height = width × 50/320, so 640 becomes 100. Height-limited: width = 6.4 ×
        // height, so 100 becomes 640.
        if (widthRatio <= heightRatio) {
            // width is the limiting factor
            height = (int) Math.ceil(0.15625 * width);
        } else {
            // height is the limiting factor
            width = (int) Math.ceil(6.4 * height);
        }

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Children are measured with the parent's unmodified specs.
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }
    	
        setMeasuredDimension(width, height);
        // Gives each ad view the width used for the max-width of image ads. The layout editor has
        // no ad views.
        if (!isInEditMode()) {
            banner1.setMeasuredWidth(width);
            banner2.setMeasuredWidth(width);
        }
        // The flipper measures its children and itself at the banner's size, not the space given.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

    /**
     * Returns false and schedules nothing once the Banner has been stopped.
     */
    private boolean tryIn(long millis) {
        if (autoRollover && !stopped) {
            rolloverTask.tryIn(millis);
            TapForTapLog.d(TAG, "Scheduling another getBannerAd() in " + millis / 1000 + " seconds.");
            return true;
        }

        return false;
    }

    /**
     * After a successful initialization the rollover chain starts.
     */
    private TapForTap.InitializationListener getInitializeResponseListener() {
        return new TapForTap.InitializationListener() {

            @Override
            public void onSuccess(boolean created) {
                getBannerAd(true);
            }

            @Override
            public void onFail(String why, Throwable e) {
                postOnFailureToReceive("Failed to initialize", e);
            }
        };
    }
}
