/*
 * Connects an MRAID ad running in a WebView to the hosting Android activity. handleCommands parses
 * the custom mraid URLs the ad's script navigates to and sends each one to the expand, resize,
 * close, open, video, picture, calendar or orientation handler. Every change is reported back by
 * loading javascript: URLs that set fields on the page's mraid object. Expand and resize move the
 * banner's WebView out of its Banner into a Dialog and add a close button. closeBanner, reached
 * from close or from the dialog's dismiss listener, moves the WebView back and returns the state
 * to default. The state string, WebView, Banner, dialog, close button and orientation lock are
 * shared across calls, so currentWebview and currentBanner must be set by setupMRAID, expandBanner
 * or resizeBanner before closeBanner runs.
 */
package com.tapfortap.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 ** @hide
 */
public class MRAIDController {
	/**
	 * MRAID state mirrored to the page through mraid._setState. It starts as loading, becomes
	 * default in setupMRAID and closeBanner, and becomes expanded or resized in expandBanner and
	 * resizeBanner. closeBanner treats default as nothing to undo.
	 */
	public String state = "loading";
	/**
	 * Compared with "interstitial" in close and with "inline" in handleCommands; expand and resize
	 * commands act only for inline placements.
	 */
	public String placementType = "";
	private WebView currentWebview;
	/**
	 * Set when an expand command carries a URL, and cleared by both close and closeBanner.
	 */
	public boolean twoStageExpanded;
	private Activity activity;
	private FrameLayout container;
	private Banner currentBanner;
	/**
	 * The dialog that holds the WebView while it is expanded or resized; closeBanner dismisses it.
	 */
	private Dialog currentDialog;
	/**
	 * Only one button exists at a time. positionCloseButton detaches the previous one before
	 * creating a new one, and resizeBanner reads the new one's position after placing it.
	 */
	private ImageView closeButton;
	/**
	 * While true, positionCloseButton adds nothing. It is set by the useCustomClose command, or by
	 * removeCloseButton when no button is attached, and cleared by close.
	 */
	private boolean useCustomClose = false;
	/**
	 * Black overlay with a spinner that playVideo adds over the app's content; ClearCallReceiver
	 * removes it.
	 */
	private LinearLayout videoBackground;
	/**
	 * Requested orientation saved by the first lock and restored by unlockOrientation.
	 */
	private int previousOrientation;
	/**
	 * Makes nested locks keep the orientation saved by the first lock, and makes unlockOrientation
	 * a no-op when no lock is held.
	 */
	private boolean orientationLocked;
	
	/**
	 * Callbacks from DownloadImageTask. downloadFailed can come from the background download step
	 * or from the file write on the UI thread.
	 */
	public interface DownloadImageListener {
		public void downloadSuccessful();
		public void downloadFailed(Exception e);
	}
	
	/**
	 * The activity supplies the window metrics, dialogs, system services and intents used by every
	 * handler.
	 */
	public MRAIDController(Activity activity, String placementType) {
		super();

		this.activity = activity;
		this.placementType = placementType;
	}
	
	/**
	 * Clears the custom-close and two-stage flags and restores the orientation before leaving. An
	 * interstitial closes through the activity's own back handling; any other placement has its
	 * banner restored.
	 */
	public void close() {
		useCustomClose = false;
		this.twoStageExpanded = false;
		
		unlockOrientation();
		
		if (placementType.equals("interstitial")) {
			activity.onBackPressed();
		} else {
			closeBanner();
		}
	}
	
	/**
	 * Undoes expandBanner or resizeBanner. It dismisses the dialog, puts the saved ad view and the
	 * WebView back into the banner at full size, drops the close button, and reports the default
	 * state with the banner's geometry. Once state is default, further calls return at once.
	 */
	public void closeBanner() {
		TapForTapLog.d("MRAIDController", "closing from expanded/resized banner");
		
		if (state.equals("default")) {
			return;
		}
		
		// The dialog can also be dismissed with the back key, which never passes through close().
		this.twoStageExpanded = false;
		unlockOrientation();
		currentDialog.dismiss();
		
		// Get the current ad from the banner
		
		BannerAd bannerAd = (BannerAd)currentBanner.getCurrentView();
		
		// Reset UI
		
		currentBanner.removeAllViews();
		
		// Density converts pixel geometry into the density-independent units the mraid script
		// uses; for example, a 640-pixel-wide banner at density 2.0 is reported as 320.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		if (container != null && container.getParent() != null) {
			((ViewGroup)container.getParent()).removeView(container);	
		}
		
		((ViewGroup)currentWebview.getParent()).removeView(currentWebview);
		// positionCloseButton added the button as a child of the WebView, so it is taken off
		// before the WebView goes back into the banner.
		currentWebview.removeView(closeButton);
		
		// Put webview back into to default size
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		
		// MATCH_PARENT replaces the pixel size the dialog gave the WebView, so it fills the banner
		// again.
		currentWebview.setLayoutParams(layoutParams);
				
		// Put webView and bannerAd back into banner
		
		currentBanner.addView(bannerAd);
		currentBanner.addView(currentWebview);
		
		// Set before the script is built so the page is told default.
		this.state = "default";
		
		String js = "javascript:";
		js += "mraid._setState('" + this.state + "');";
		js += "mraid._currentX = " + currentBanner.getX() / displaymetrics.density + ";";
		js += "mraid._currentY = " + currentBanner.getY() / displaymetrics.density + ";";
		js += "mraid._currentWidth = " + currentBanner.getWidth() / displaymetrics.density + ";";
		js += "mraid._currentHeight = " + currentBanner.getHeight() / displaymetrics.density + ";"; 
		js += "mraid._sendSizeChangeEvent(" + currentBanner.getWidth() / displaymetrics.density + "," + currentBanner.getHeight() / displaymetrics.density + ");";
		
		// Loading a javascript: URL runs the script in the current page without navigating away
		// from it.
		currentWebview.loadUrl(js);
		
		currentBanner.showNewAd();
	}
	
	/**
	 * Hands any URL, including the mailto, tel and sms forms, to the system as a VIEW intent. If
	 * no app can take it, startActivity throws, and the catch-all in handleCommands absorbs that.
	 */
	public void open(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		
		activity.startActivity(i);
	}
	
	/**
	 * forceOrientation takes priority when the key is present. Otherwise an allowOrientationChange
	 * of false locks the current rotation. If that key is missing, for example in the empty object
	 * handleCommands leaves after a parse failure, getBoolean throws and the page gets an error
	 * event.
	 */
	public void setOrientationProperties(JSONObject orientationProperties) {
		// Check if orientation should be locked
		
		try {
			if (orientationProperties.optString("forceOrientation", null) != null) {
				// Lock to the specified orientation mode (landscape / portrait / none)
				
				lockOrientation(orientationProperties.getString("forceOrientation"));
			} else if (orientationProperties.getBoolean("allowOrientationChange") == false) {
				// If allowOrientationChange is false, lock to current orientation
				
				lockOrientation();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			currentWebview.loadUrl("javascript:mraid._sendErrorEvent('expand', 'Invalid orientationProperties parameters');");
		}
	}
	
	/**
	 * Moves the WebView into a full-screen dialog sized to the whole display, adds a top-right
	 * close button, reports the expanded state and the screen size in density units, and locks the
	 * current rotation.
	 */
	public void expandBanner(Banner banner, WebView webView) {
		TapForTapLog.d("MRAIDController", "expanding banner");
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		// Display size in pixels. It is used as-is for the dialog layout and divided by density
		// for the script.
		Point p = Utils.getDisplaySize(activity.getWindowManager().getDefaultDisplay());
		float screenWidth = p.x;
		float screenHeight = p.y;
				
		// Transfer webview to dialog
		
		this.currentBanner = banner;
		this.currentWebview = webView;
		
		// A view that still has a parent cannot be added to another container; addView would throw
		// IllegalStateException.
		if (currentWebview != null && currentWebview.getParent() != null) {
			((ViewGroup)currentWebview.getParent()).removeView(currentWebview);
		}
		
		currentBanner.removeView(currentWebview);
				
		currentDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		currentDialog.setContentView(R.layout.webview_modal);
		
		// Any dismissal of the dialog routes through closeBanner, so the banner is always
		// restored.
		currentDialog.setOnDismissListener(new Dialog.OnDismissListener() {
			public void onDismiss(DialogInterface di) {
				TapForTapLog.d("DialogOnDismissListener", "Dialog was dismissed, probably because of rotation.");
				closeBanner();
			}
		});
		
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)screenWidth, (int)screenHeight);

        currentDialog.addContentView(currentWebview, layoutParams);
        currentDialog.show();
        
        // Add close button
        
        positionCloseButton("top-right", currentWebview, true, new View.OnClickListener() { public void onClick(View v) { close(); } });
        
        // Update state
        
        this.state = "expanded";
        
        // The full-screen dialog starts at the origin. For example, a 1080×1920 display at density
        // 3 is reported as 360×640.
        String js = "javascript:";
        js += "mraid._currentX = 0;";
        js += "mraid._currentY = 0;";
        js += "mraid._currentWidth = " + screenWidth / displaymetrics.density + ";";
        js += "mraid._currentHeight = " + screenHeight / displaymetrics.density + ";";
        js += "mraid._setState('" + this.state + "');";
		js += "mraid._sendSizeChangeEvent(" + screenWidth / displaymetrics.density + "," + screenHeight / displaymetrics.density + ");";
		currentWebview.loadUrl(js);
		// Focus goes to the WebView, and the touch listener takes it back on each press or
		// release. Returning false leaves the touch for the WebView to process normally.
		currentWebview.requestFocus(View.FOCUS_DOWN);
       	currentWebview.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
	            case MotionEvent.ACTION_UP:
	                if (!v.hasFocus()) {
	                    v.requestFocus();
	                }
	                break;
				}
				return false;
			}
       	});
       	
       	// Lock orientation
		
		lockOrientation();
	}
	
	/**
	 * Places the WebView in a dialog whose size comes from width and height and whose position is
	 * the banner's position plus offsetX and offsetY, all in density units. It keeps the result
	 * inside the visible frame unless allowOffscreen is true, reports the resized state, and warns
	 * when the close region would be off screen.
	 */
	public void resizeBanner(Banner banner, WebView webView, JSONObject properties) {
		TapForTapLog.d("MRAIDController", "resizing banner");
		
		// Transfer webview to dialog
		
		this.currentBanner = banner;
		this.currentWebview = webView;
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		// Get visible screen area 
		
		Rect rect = new Rect();
		Window win = activity.getWindow();
		// The visible display frame excludes areas covered by system decorations, so clamping uses
		// only the space the dialog can actually show in.
		win.getDecorView().getWindowVisibleDisplayFrame(rect);
		
		// Converted to density units to match the units of the resize properties.
		float screenWidth = rect.width() / displaymetrics.density;
		float screenHeight = rect.height() / displaymetrics.density;

		// Compute coordinates

		float currentX = banner.getX() / displaymetrics.density;
		float currentY = banner.getY() / displaymetrics.density;
		int offsetX = 0;
		int offsetY = 0;
		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;
		boolean allowOffscreen = false;
		String customClosePosition = "";
		
		// These four keys are required. If any is missing, an error event is sent and the method
		// returns before the WebView is moved, so the banner stays as it was.
		try {
			offsetX = properties.getInt("offsetX");
			offsetY = properties.getInt("offsetY");
			width = properties.getInt("width");
			height = properties.getInt("height");
		} catch (JSONException e) {
			e.printStackTrace();
			currentWebview.loadUrl("javascript:mraid._sendErrorEvent('resize', 'Invalid resize parameters');");
            return;
		}
		
		if (currentWebview != null && currentWebview.getParent() != null) {
			((ViewGroup)currentWebview.getParent()).removeView(currentWebview);
		}
		
		currentBanner.removeView(currentWebview);		
		
		// allowOffscreen is optional and defaults to false.
		try {
			allowOffscreen = properties.getBoolean("allowOffscreen");
		} catch (JSONException e) {
			allowOffscreen = false;	
		}
		
		// customClosePosition is optional and defaults to top-right.
		try {
			customClosePosition = properties.getString("customClosePosition");
		} catch (JSONException e) {
			customClosePosition = "top-right";
		}
				
		// For example, a banner at (0, 100) with offsets (10, -20) gives a dialog origin of (10,
		// 80).
		x = (int)currentX + offsetX;
		y = (int)currentY + offsetY;
		
		String js = "javascript:";
		
		// Each axis is clamped to zero, then pulled back so its far edge fits. For example, width
		// 320 at x 60 on a 360-wide screen becomes x 40. A size larger than the screen overrides
		// both clamps: width 400 gives a difference of 40 and x -20, centring it, and an error
		// event is queued.
		if (!allowOffscreen) {
			if (x < 0) {
				x = 0;
			}

			if (x + width  > screenWidth) {
				x = (int) screenWidth - width;
			}
			
			if (width > screenWidth) {
				float difference = width - screenWidth;
				x = 0 - (int) (difference / 2);
				js += "mraid._sendErrorEvent('resize', 'allowOffscreen is set to false, but the ad can\\'t fit onscreen.');";
			}
			
			if (y < 0) {
				y = 0;
			} 
			
			if (y + height > screenHeight) {
				y = (int) screenHeight - height;
			}
			
			if (height > screenHeight) {
				float difference = height - screenHeight;
				y = 0 - (int) (difference / 2);
				js += "mraid._sendErrorEvent('resize', 'allowOffscreen is set to false, but the ad can\\'t fit onscreen.');";
			}
		}
		
		// Show modally
		
		currentDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar);
		currentDialog.setContentView(R.layout.webview_modal);
		
		currentDialog.setOnDismissListener(new Dialog.OnDismissListener() {
			public void onDismiss(DialogInterface di) {
				TapForTapLog.d("DialogOnDismissListener", "Dialog was dismissed, probably because of rotation.");
				closeBanner();
			}
		});
		
		// The density-unit position and size are converted back to pixels for the dialog's window
		// attributes.
		WindowManager.LayoutParams layoutParams = currentDialog.getWindow().getAttributes();
		layoutParams.x = (int)(x * displaymetrics.density);
		layoutParams.y = (int)(y * displaymetrics.density);
		layoutParams.height = (int)(height * displaymetrics.density);
    	layoutParams.width = (int)(width * displaymetrics.density);
        // The WebView gets the same pixel size as the window, so it fills the dialog.
        FrameLayout.LayoutParams webviewLayoutParams = new FrameLayout.LayoutParams((int)(width * displaymetrics.density), (int)(height * displaymetrics.density));

        currentDialog.addContentView(currentWebview, webviewLayoutParams);
        currentDialog.show();
        
        // Add close button
        
        positionCloseButton(customClosePosition, currentWebview, true, new View.OnClickListener() { public void onClick(View v) { close(); } });
        
        // Update state
        
        this.state = "resized";
        
        // Coordinates go to the page in density units, after any clamping.
        js += "mraid._currentX = " + x + ";";
        js += "mraid._currentY = " + y + ";";
        js += "mraid._currentWidth = " + width + ";";
        js += "mraid._currentHeight = " + height + ";";
        js += "mraid._setState('" + this.state + "');";
		js += "mraid._sendSizeChangeEvent(" + width + "," + height + ");";
		
		// Check if close region is onscreen
		
		Boolean closeButtonOnscreen = (closeButton.getX() / displaymetrics.density + x >= 0 &&
		closeButton.getX() / displaymetrics.density + x + closeButton.getWidth() / displaymetrics.density <= screenWidth) &&
		(closeButton.getY() / displaymetrics.density + y >= 0 &&
		closeButton.getY() / displaymetrics.density + y + closeButton.getHeight() / displaymetrics.density <= screenHeight);
		
		// The check adds the button's offset inside the WebView to the dialog origin, in density
		// units. For example, a button at 270 px on a density 2 device with origin x 40 spans 175
		// to 200, which is on a 360-wide screen.
		if (!closeButtonOnscreen) {
			js += "mraid._sendErrorEvent('resize', 'Close region is not fully visible on screen');";
		}
				
		// Any clamp errors were added at the start of js, so the page receives them before the new
		// geometry and state.
		currentWebview.loadUrl(js);
		
		currentWebview.requestFocus(View.FOCUS_DOWN);
       	currentWebview.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
	            case MotionEvent.ACTION_UP:
	                if (!v.hasFocus()) {
	                    v.requestFocus();
	                }
	                break;
				}
				
				return false;
			}
       	});
       	
       	// Lock orientation
		
		lockOrientation();
	}
	
	/**
	 * Creates a 50dp ImageView, places it at one of seven named positions (an empty name means
	 * top-right), adds it to the view and requests a new layout. It does nothing while
	 * useCustomClose is set, and an unrecognised name sets neither X nor Y.
	 */
	public void positionCloseButton(String customClosePosition, ViewGroup view, boolean usesDefaultImage, View.OnClickListener handler) {
		TapForTapLog.d("MRAIDController", "positioning closeButton");

		if (useCustomClose) {
			return;
		}
		
		// Records the WebView so closeBanner later removes the button from the right view.
		if (view instanceof WebView) {
			currentWebview = (WebView)view;
		}
				
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		// Add close button
		
		if (closeButton != null && closeButton.getParent() != null) {
			((ViewGroup)closeButton.getParent()).removeView(closeButton);
		}
		
		closeButton = new ImageView(activity);
		// A square of 50 density units; at density 2 that is 100 pixels per side.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((int) (50 * displaymetrics.density), (int) (50 * displaymetrics.density));
		closeButton.setLayoutParams(lp);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setOnClickListener(handler);
		
		// The 10dp top and right padding shrinks the image inside the larger touch area.
		if (usesDefaultImage) {
			closeButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.close_button));
			closeButton.setPadding(0, (int) (10 * displaymetrics.density), (int) (10 * displaymetrics.density), 0);
		} else {
			// If there is no default image, set closeButton to be invisible and 
			// have the app handle the close event
			closeButton.setImageDrawable(null);
		}
		
		// An empty position gives the same placement as top-right.
		if (customClosePosition.equals("")) {
			// Default close position
			closeButton.setY(0);
			closeButton.setX(view.getWidth() - (int) (50 * displaymetrics.density));
		} else {
			if (customClosePosition.equals("top-left")) {
				closeButton.setY(0);
				closeButton.setX(0);
			}

			if (customClosePosition.equals("top-right")) {		
				closeButton.setY(0);
				closeButton.setX(view.getWidth() - (int) (50 * displaymetrics.density));
			}

			if (customClosePosition.equals("center")) {		
				// The button is centred in the view. For example, a 640×100 pixel view at density
				// 2 gives X 270 and Y 0.
				closeButton.setY((view.getHeight() / 2) - (((int) (50 * displaymetrics.density)) / 2));
				closeButton.setX((view.getWidth() / 2) - (((int) (50 * displaymetrics.density)) / 2));
			}

			if (customClosePosition.equals("bottom-left")) {		
				closeButton.setY(view.getHeight() - ((int) (50 * displaymetrics.density)));
				closeButton.setX(0);
			}

			if (customClosePosition.equals("bottom-right")) {		
				closeButton.setY(view.getHeight() - ((int) (50 * displaymetrics.density)));  
				closeButton.setX(view.getWidth() - (int) (50 * displaymetrics.density));
			}

			if (customClosePosition.equals("top-center")) {		
				closeButton.setY(0);
				closeButton.setX((view.getWidth() / 2) - (((int) (50 * displaymetrics.density)) / 2));
			}

			if (customClosePosition.equals("bottom-center")) {		
				closeButton.setY(view.getHeight() - ((int) (50 * displaymetrics.density)));  
				closeButton.setX((view.getWidth() / 2) - (((int) (50 * displaymetrics.density)) / 2));
			}
		}
		
		TapForTapLog.d("MRAIDController", "closeButton coordinates: X:" + closeButton.getX() + " Y:" + closeButton.getY());
		TapForTapLog.d("MRAIDController", "view dimensions: Width:" + view.getWidth() + " Height:" + view.getHeight() + " X:" + view.getX() + " Y:" + view.getY());
				
		// Added last and brought to the front so it stays above the ad content. The view and its
		// parent are then invalidated and laid out again.
		view.addView(closeButton);
		view.bringChildToFront(closeButton);
		if(view.getParent() != null) {
		    ((ViewGroup)view.getParent()).invalidate();
			((ViewGroup)view.getParent()).requestLayout();
		}
		view.invalidate();
		view.requestLayout();
	}
	
	/**
	 * Detaches a button that is already attached. If none is attached, it sets useCustomClose
	 * instead, so the next positionCloseButton call adds nothing.
	 */
	public void removeCloseButton() {
		TapForTapLog.d("MRAIDController", "removing closeButton");

		if (closeButton != null && closeButton.getParent() != null) {
			((ViewGroup)closeButton.getParent()).removeView(closeButton);
		} else {
			useCustomClose = true;
		}
	}
	
	/**
	 * Returns false only when the URL matches none of the known prefixes. Every matched command,
	 * and every exception thrown while handling one, returns true.
	 */
	public boolean handleCommands(String js, WebView webView, Banner banner) {
		TapForTapLog.d("MRAIDController", "handling MRAID call: " + js);

		try {
			if (js.startsWith("tapfortap://mraid/expand")) {
				// Parse out variables
				String pattern_s = "tapfortap:\\/\\/mraid\\/expand\\/(WithoutURL|WithURL)\\/?(.*)";
				
				Pattern pattern = Pattern.compile(pattern_s);	
				Matcher matcher = pattern.matcher(js);
				
				String urlToOpen = "";
				
				// A URL that does not match is only logged. The group call that follows then
				// throws, and the outer catch returns true.
				if (!matcher.matches()) {
				    TapForTapLog.e("MRAIDController", "RegEx not matched! Pattern: " + pattern.pattern());
				}
				
				// WithoutURL expands inline placements only; other placements just consume the
				// command.
				if (matcher.group(1).equals("WithoutURL")) {
					if (placementType.equals("inline")) {
						expandBanner(banner, webView);
					}
					
				    return true;
				}
			    
			    // WithURL loads the given URL into the same WebView before expanding.
			    if (matcher.group(1).equals("WithURL")) {
			    	twoStageExpanded = true;
			    	
			    	urlToOpen = matcher.group(2);
			    	webView.loadUrl(urlToOpen);
				    
				    if (placementType.equals("inline")) {
						expandBanner(banner, webView);
						return true;
					}
					
				    return true;
			    }
			    
			    return true;
			} else if (js.startsWith("tapfortap://mraid/resize/")) {
			    // The payload after the prefix is URL-encoded JSON. If parsing fails, an empty
			    // object remains, which resizeBanner rejects with an error event.
			    String propertiesString = js.replace("tapfortap://mraid/resize/", "");

				try {
					propertiesString = URLDecoder.decode(propertiesString, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				JSONObject properties = new JSONObject();
				
				try {
					properties = new JSONObject(propertiesString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (placementType.equals("inline")) {
					resizeBanner(banner, webView, properties);
				}
								
			    return true;
			} else if (js.startsWith("tapfortap://mraid/close")) {
			    close();
			    return true;
			} else if (js.startsWith("tapfortap://mraid/open/")) {
				// The remainder after the prefix is passed on without decoding.
				String urlToOpen = js.replace("tapfortap://mraid/open/", "");
			    open(urlToOpen);
			    return true;
			} else if (js.startsWith("mailto:")) {
				open(js);
				return true;
			} else if (js.startsWith("tel:")) {
				open(js);
				return true;
			} else if (js.startsWith("sms:")) {
				open(js);
				return true;
			} else if (js.startsWith("tapfortap://mraid/playVideo/")) {
				String urlToOpen = js.replace("tapfortap://mraid/playVideo/", "");
			    playVideo(urlToOpen);
				return true;
			} else if (js.startsWith("tapfortap://mraid/storePicture/")) {
				// storePicture asks the user first. A confirmation toast follows a successful
				// save, and failures are only printed.
				final String urlToSave = js.replace("tapfortap://mraid/storePicture/", "");
				
				storePicture(urlToSave, new DownloadImageListener() {
					@Override
					public void downloadSuccessful() {
						Toast.makeText(activity, activity.getResources().getString(R.string.save_picture_confirmation_toast), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void downloadFailed(Exception e) {
						e.printStackTrace();
					}
				});
				return true;
			} else if (js.startsWith("tapfortap://mraid/createCalendarEvent/")) {
				// Malformed parameters make createCalendarEvent throw, and the exception is
				// printed and swallowed here.
				String urlParams = js.replace("tapfortap://mraid/createCalendarEvent/", "");
				try {
					createCalendarEvent(urlParams);
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			} else if (js.startsWith("tapfortap://mraid/useCustomClose/")) {
				// True only when the suffix begins with "true"; any other value clears the flag. A
				// false value does not add a button back.
				useCustomClose = js.startsWith("tapfortap://mraid/useCustomClose/true");
				if (useCustomClose) {
					removeCloseButton();
				}
				
				return true;
			} else if (js.startsWith("tapfortap://mraid/setOrientationProperties/")) {
			    // Decoded and parsed the same way as resize. A parse failure leaves an empty
			    // object, which leads to an error event from setOrientationProperties.
			    String propertiesString = js.replace("tapfortap://mraid/setOrientationProperties/", "");
			    
			    try {
					propertiesString = URLDecoder.decode(propertiesString, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			    
			    JSONObject properties = new JSONObject();
				
				try {
					properties = new JSONObject(propertiesString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			    
				setOrientationProperties(properties);
			    
				return true;
			}
			
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}
	
	/**
	 * Without a banner, any previously stored currentBanner is kept.
	 */
	public void setupMRAID(WebView webView) {
		setupMRAID(webView, null);
	}
	
	/**
	 * Sends the page the screen size, the current and default size, the position, the expand
	 * properties, the placement type and feature support, then sets the state to default and fires
	 * the ready event. All sizes are in density units.
	 */
	public void setupMRAID(WebView webView, Banner banner) {
		if (webView.getUrl() != null)
    		TapForTapLog.d("MRAIDController", "setting up mraid. WebView URL:" + webView.getUrl().toString());
		
		this.currentWebview = webView;
		if (banner != null) {
			this.currentBanner = banner;
		}
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        Point p = Utils.getDisplaySize(activity.getWindowManager().getDefaultDisplay());
        float screenWidth = p.x / displaymetrics.density;
        float screenHeight = p.y / displaymetrics.density;
        
		String js = "javascript:";
		
		js += "mraid._screensizeWidth = " + screenWidth + ";";
		js += "mraid._screensizeHeight = " + screenHeight + ";";		
		
		TapForTapLog.d("MRAIDController", "WebView Height: " + webView.getHeight() + " Width: " + webView.getWidth());
        
		// If the WebView has not been laid out yet but a banner is known, the WebView is resized
		// to the banner on the UI thread and the banner's size is reported instead.
		if ((webView.getHeight() == 0 || webView.getWidth() == 0) && this.currentBanner != null) {
			TapForTapLog.d("MRAIDController", "webView doesn't have a height or width when trying to setup MRAID.");
			
			final WebView v = webView;
			Banner.activity.runOnUiThread(new Runnable() {
			    public void run() {
			    	ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
			    	layoutParams.height = currentBanner.getHeight();
			    	layoutParams.width = currentBanner.getWidth();
					v.requestLayout();
			    }
			});
			
	        js += "mraid._currentWidth = " + currentBanner.getWidth() / displaymetrics.density + ";";
			js += "mraid._currentHeight = " + currentBanner.getHeight() / displaymetrics.density + ";";
			
			js += "mraid._defaultWidth = " + currentBanner.getWidth() / displaymetrics.density + ";";
	        js += "mraid._defaultHeight = " + currentBanner.getHeight() / displaymetrics.density + ";";
		} else {
			js += "mraid._currentWidth = " + webView.getWidth() / displaymetrics.density + ";";
			js += "mraid._currentHeight = " + webView.getHeight() / displaymetrics.density + ";";
			
			js += "mraid._defaultWidth = " + webView.getWidth() / displaymetrics.density + ";";
	        js += "mraid._defaultHeight = " + webView.getHeight() / displaymetrics.density + ";";
		}
        
        js += "mraid._currentX = " + webView.getX() / displaymetrics.density + ";";
        js += "mraid._currentY = " + webView.getY() / displaymetrics.density + ";";
                
		// Expansion defaults to the full screen in density units.
		js += "mraid._expandProperties = {width: " + screenWidth + ", height: " + screenHeight + ", useCustomClose: false, isModal: true};";
		js += String.format("mraid._placementType = '%s';", this.placementType);
		
		PackageManager pm = activity.getBaseContext().getPackageManager();
		
		// tel and sms are marked unsupported only when the device lacks telephony; otherwise
		// nothing is sent for them.
		if(!pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			js += "mraid._supports_tel = false;";
			js += "mraid._supports_sms = false;";
		}
		
		// Matches createCalendarEvent, which acts only from API 14, where CalendarContract exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			js += "mraid._supports_calendar = true;";
		} else {
			js += "mraid._supports_calendar = false;";
		}
		
		// Set before the ready event so the page sees default when it becomes ready.
		this.state = "default";
		js += "document.body.style.margin = '0px';";
		js += "document.body.style.padding = '0px';";
		js += "mraid._setState('" + this.state + "');";
		js += "mraid._isViewable = true;"; 
		js += "mraid._sendReadyEvent();";
		
		TapForTapLog.d("MRAIDController", "MRAID Command: " + js);
		
		currentWebview.loadUrl(js);
	}

	/**
	 * Maps the current display rotation to a fixed orientation, for example ROTATION_90 to
	 * LANDSCAPE, after saving the prior request if no lock is held.
	 */
	private void lockOrientation() {
		TapForTapLog.d("MRAIDController", "Locking orientation.");
		// A lock taken while one is held keeps the orientation saved before the first.
		if (!orientationLocked) previousOrientation = activity.getRequestedOrientation();
		orientationLocked = true;
		
		int orientation = activity.getRequestedOrientation();
		
		int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		
		switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			    break;
			case Surface.ROTATION_180:
	            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	            break;
		  	default: // Surface.ROTATION_270:
		  		orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	            break;
		}
		
		activity.setRequestedOrientation(orientation);
	}
	
	/**
	 * portrait and landscape map to fixed orientations, and any other name locks the current
	 * rotation. The nested lockOrientation call finds the flag already set, so the orientation
	 * saved here is kept.
	 */
	public void lockOrientation(String orientationName) {
		TapForTapLog.d("MRAIDController", "Locking orientation: " + orientationName);
		if (!orientationLocked) previousOrientation = activity.getRequestedOrientation();
		orientationLocked = true;
		
		int orientation = activity.getRequestedOrientation();
		
		switch (orientationName) {
			case "portrait":
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				activity.setRequestedOrientation(orientation);
				break;
			case "landscape":
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				activity.setRequestedOrientation(orientation);
				break;
			case "none":
				lockOrientation();
				break;
			default:
				lockOrientation();
			    break;
		}
	}
	
	public void unlockOrientation() {
		TapForTapLog.d("MRAIDController", "Unlocking orientation.");
		
        // If the orientation isn't locked, exit the method.
		
        if (!orientationLocked) return;
		
		// Restores the orientation saved by the first lock.
		activity.setRequestedOrientation(previousOrientation);
		
        orientationLocked = false;
    }
	
	public String getState() {
		return this.state;
	}
	
	/**
	 * Adds a full-size black overlay with a spinner to the first child of the content view. It
	 * then registers a receiver for the package-specific clearVideoBackground broadcast and starts
	 * VideoAdActivity with the URL as the "url" extra.
	 */
	public void playVideo(String url) {
    	ViewGroup content = ((ViewGroup)activity.findViewById(android.R.id.content));
    	ViewGroup contentView = (ViewGroup)content.getChildAt(0);
    	
    	videoBackground = new LinearLayout(activity);
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    	videoBackground.setLayoutParams(layoutParams);
    	videoBackground.setBackgroundColor(activity.getResources().getColor(R.color.black_background));
    	videoBackground.setGravity(Gravity.CENTER);
    	
    	ProgressBar progressBar = new ProgressBar(activity);
    	LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	progressBar.setLayoutParams(progressBarParams);
        
    	videoBackground.addView(progressBar);
    	contentView.addView(videoBackground);
    	
    	IntentFilter intfil = new IntentFilter();
        intfil.addAction(IdInfo.getPackageName() + ".clearVideoBackground");
        // The receiver unregisters itself after the first matching broadcast, so each playVideo
        // call registers it again.
        activity.registerReceiver(clearCallReceiver, intfil);
        
		Intent intent = new Intent(activity, VideoAdActivity.class);
		intent.putExtra("url", url);
		activity.startActivity(intent);
	}
	
	/**
	 * The download starts only when the user confirms in the dialog.
	 */
	public void storePicture(final String url, final DownloadImageListener listener) {
		new AlertDialog.Builder(activity)
	    .setTitle(R.string.save_picture_permission_title)
	    .setMessage(R.string.save_picture_permission_message)
	    .setPositiveButton(R.string.save_picture_permission_positive, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	            new DownloadImageTask(url, listener).execute();
	            dialog.dismiss();
	        }
	     })
	    .setNegativeButton(R.string.save_picture_permission_negative, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	            dialog.dismiss();
	        }
	     })
	     .show();
	}
	
	/**
	 * Fetches the image with OkHttp off the UI thread, decodes it to a Bitmap, then writes it as a
	 * PNG to a directory on external storage.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		private String url = "";
		private DownloadImageListener listener;
		private String fileName = "";
		
		public DownloadImageTask(String url, DownloadImageListener listener) {
			this.url = url;
			this.listener = listener;
		}
		
	    /**
	     * execute() is called with no arguments, so the URL comes from the field, not from urls.
	     */
	    protected Bitmap doInBackground(String... urls) {
	        OkHttpClient client = new OkHttpClient();
	        
	        URI uri = null;
			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {
				// A malformed URL reports failure and returns null, so onPostExecute does nothing
				// more.
				listener.downloadFailed(e);
				return null;
			}
			fileName = uri.getPath();
	        
	        Bitmap image = null;
			try {
				Request request = new Request.Builder().url(url).build();
				Response response = client.newCall(request).execute();
				InputStream in = response.body().byteStream();
				image = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				// Network or stream errors report failure and leave image null.
				listener.downloadFailed(e);
			}
	        return image;
	    }

	    protected void onPostExecute(Bitmap result) {
	    	// A null result means failure was already reported, or the data could not be decoded;
	    	// in the second case no listener call is made.
	    	if (result == null) {
	    		return;
	    	}
	    	
	    	String applicationName = "Rewards";
	    	
	    	String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + applicationName;
	    	File dir = new File(filePath);
	    	if (!dir.exists()) {
	    		dir.mkdirs();
	    	}
	    	
	    	// File names are timestamps down to the millisecond, so successive saves get distinct
	    	// names.
	    	SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
	    	File file = new File(dir, dateFormatter.format(new Date()) + ".png");
	    	FileOutputStream fOut;
			try {
				fOut = new FileOutputStream(file);
				// PNG is lossless, so the quality argument of 85 has no effect.
				result.compress(Bitmap.CompressFormat.PNG, 85, fOut);
				fOut.flush();
				fOut.close();
			} catch (IOException e) {
				listener.downloadFailed(e);
				return;
			}
	    	
	    	listener.downloadSuccessful();
	    }
	}
	
	/**
	 * Parses &-separated key=value pairs with decoded values, then opens the system calendar
	 * insert screen with the event fields filled in. An entry without '=' throws. A value
	 * containing a second '=' keeps only the text before it. Below API 14 nothing happens.
	 */
	public void createCalendarEvent(String urlParams) throws Exception {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			HashMap<String, String> params = new HashMap<String, String>();
			String[] parameters = urlParams.split("[&]");
			for (String p : parameters) {
				String[] entry = p.split("[=]");
				try {
					params.put(entry[0], Uri.decode(entry[1]));
				} catch (ArrayIndexOutOfBoundsException e) {
					throw new Exception();
				}
			}
			
			// Expects dates with minute precision and a zone offset.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZZZZZ");
			formatter.setTimeZone(TimeZone.getDefault());
			Date startDate = null;
			if (params.get("start") != null) {
				startDate = formatter.parse(params.get("start"));
			}
			Date endDate = null;
			if (params.get("end") != null) {
				endDate = formatter.parse(params.get("end"));
			}
			Intent intent = new Intent(Intent.ACTION_INSERT).setData(Events.CONTENT_URI);
			
			if (params.get("start") != null) {
				// Start and end times are passed as epoch milliseconds.
				intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
			}
			
			if (params.get("end") != null) {
				intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
				intent.putExtra(Events.RDATE, endDate.getTime());
			}
			
			if (params.get("description") != null) {
				intent.putExtra(Events.TITLE, params.get("description"));
			}
			
			if (params.get("summary") != null) {
				intent.putExtra(Events.DESCRIPTION, params.get("summary"));
			}
			
			if (params.get("location") != null) {
				intent.putExtra(Events.EVENT_LOCATION, params.get("location"));
			}
			
			if (params.get("transparency") != null) {
				String transparency = params.get("transparency");
				
				if (transparency.equals("opaque")) {
					// opaque maps to busy and transparent to free; any other value is ignored.
					intent.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
				}
				
				if (transparency.equals("transparent")) {
					intent.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_FREE);
				}
			}
			
			// Recurrence
			if (params.get("recurrence.frequency") != null) {
				// Only called when a frequency is present, so the switch in getRecurrencySetting
				// never receives null from here.
				intent = getRecurrencySetting(intent, params);
			}
			
			// Put timezone id
			intent.putExtra(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

			// The calendar app shows the prefilled event, and the user completes it there.
			activity.startActivity(intent);
		}	
	}
	
	/**
	 * Builds an iCalendar RRULE from the recurrence parameters. For example, weekly with
	 * daysInWeek [2,4] gives FREQ=WEEKLY;BYDAY=MO,WE. An unknown frequency adds no FREQ part.
	 */
	private Intent getRecurrencySetting(Intent intent, HashMap<String, String> params) throws Exception {
		if (params.get("recurrence.frequency") != null || params.get("recurrence.daysInMonth") != null || params.get("recurrence.daysInWeek") != null || params.get("recurrence.daysInYear") != null || params.get("recurrence.monthsInYear") != null || params.get("recurrence.start") != null) {
			HashMap<Integer, String> daysInWeekMapping = new HashMap<Integer, String>();
			// Day numbers start with 1 for Sunday.
			daysInWeekMapping.put(1, "SU");
			daysInWeekMapping.put(2, "MO");
			daysInWeekMapping.put(3, "TU");
			daysInWeekMapping.put(4, "WE");
			daysInWeekMapping.put(5, "TH");
			daysInWeekMapping.put(6, "FR");
			daysInWeekMapping.put(7, "SA");
			
			String recurrenceRule = "";
			
			String frequency = params.get("recurrence.frequency");
			switch (frequency) {
				case "daily":
					recurrenceRule += "FREQ=DAILY;";
					break;
				case "weekly":
					recurrenceRule += "FREQ=WEEKLY;";
					break;
				case "monthly":
					recurrenceRule += "FREQ=MONTHLY;";
					break;
				case "yearly":
					recurrenceRule += "FREQ=YEARLY;";
				    break;
			}
			
			ArrayList<Integer> daysInWeek = new ArrayList<Integer>();
			if (params.get("recurrence.daysInWeek") != null) {
				daysInWeek = getDays(params.get("recurrence.daysInWeek"));
				
				String daysInWeekString = "";
				for (int i = 0; i < daysInWeek.size(); i++) {
					Integer day = daysInWeek.get(i);
					
					String dayAbbr = daysInWeekMapping.get(day);
					
					daysInWeekString += dayAbbr;
					
					if (i != daysInWeek.size() - 1) {
						daysInWeekString += ",";
					}
				}
			    
			    recurrenceRule += "BYDAY=" + daysInWeekString + ";";
			}
			
			ArrayList<Integer> daysInMonth = new ArrayList<Integer>();
			if (params.get("recurrence.daysInMonth") != null) {
				daysInMonth = getDays(params.get("recurrence.daysInMonth"));
				
				String daysInMonthString = "";
				for (int i = 0; i < daysInMonth.size(); i++) {
					Integer day = daysInMonth.get(i);
					daysInMonthString += day;
					
					if (i != daysInMonth.size() - 1) {
						daysInMonthString += ",";
					}
				}
			    
			    recurrenceRule += "BYMONTHDAY=" + daysInMonthString + ";";
			}
			
			ArrayList<Integer> daysInYear = new ArrayList<Integer>();
			if (params.get("recurrence.daysInYear") != null) {
				daysInYear = getDays(params.get("recurrence.daysInYear"));
				
				String daysInYearString = "";
				for (int i = 0; i < daysInYear.size(); i++) {
					Integer day = daysInYear.get(i);
					
					daysInYearString += day;
					
					if (i != daysInYear.size() - 1) {
						daysInYearString += ",";
					}
				}
			    
			    recurrenceRule += "BYYEARDAY=" + daysInYearString + ";";
			}
			
			ArrayList<Integer> monthsInYear = new ArrayList<Integer>();
			if (params.get("recurrence.monthsInYear") != null) {
				monthsInYear = getDays(params.get("recurrence.monthsInYear"));
				
				String monthsInYearString = "";
				for (int i = 0; i < monthsInYear.size(); i++) {
					Integer month = monthsInYear.get(i);
					monthsInYearString += month;
					
					if (i != monthsInYear.size() - 1) {
						monthsInYearString += ",";
					}
				}
				
			    recurrenceRule += "BYMONTH=" + monthsInYearString + ";";
			}
			
			// End date
			if (params.get("end") != null) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZZZZZ");
				formatter.setTimeZone(TimeZone.getDefault());
				Date endDate = formatter.parse(params.get("end"));
				
				// UNTIL uses UTC in basic format; an end of 18:30 at offset +02:00 becomes
				// T163000Z.
				SimpleDateFormat until = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
				until.setTimeZone(TimeZone.getTimeZone("UTC"));
				recurrenceRule += "UNTIL=" + until.format(endDate) + ";";
			}
			
			// Each part ends with a semicolon, so the last one is dropped.
			if (recurrenceRule.endsWith(";")) {
				recurrenceRule = recurrenceRule.substring(0, recurrenceRule.length() - 1);
			}
			
			Log.i("MRAIDController", "recurrenceRule: " + recurrenceRule);
			
			intent.putExtra(Events.RRULE, recurrenceRule);
		}
		
		return intent;
	}
	
	/**
	 * Strips the brackets and splits on commas, so "[1,3,5]" gives 1, 3, 5. A space after a comma
	 * or an empty list "[]" makes Integer.valueOf throw NumberFormatException, which reaches
	 * handleCommands.
	 */
	private ArrayList<Integer> getDays(String dayString) {
		ArrayList<Integer> days = new ArrayList<Integer>();
		
		dayString = dayString.replace("[", "");
		dayString = dayString.replace("]", "");
		
		String[] dayArray = dayString.split("[,]");
		
		for (String d : dayArray) {
			days.add(Integer.valueOf(d));
		}
		
		return days;
	}
	
	public class ClearCallReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the package-specific clearVideoBackground action removes the overlay and
            // unregisters the receiver.
            if (intent.getAction().equals(IdInfo.getPackageName() + ".clearVideoBackground")) {
            	if (videoBackground != null && videoBackground.getParent() != null) {
    				((ViewGroup)videoBackground.getParent()).removeView(videoBackground);
    			}
            	
            	activity.unregisterReceiver(this);
            }
        }
    }
	
	/**
	 * A single receiver instance, registered by playVideo and unregistered by itself.
	 */
	private ClearCallReceiver clearCallReceiver = new ClearCallReceiver();
}
