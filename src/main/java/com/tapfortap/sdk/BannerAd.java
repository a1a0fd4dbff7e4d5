package com.tapfortap.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapfortap.sdk.Banner.BannerListener;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONException;

// A WebView that renders a single ad. Banner flips between two of these.
class BannerAd extends WebView {
	
	private final static String TAG = BannerAd.class.getName();
	
	private TapForTapBannerWebViewClient tapForTapBannerWebViewClient;
	private WeakReference<BannerListener> responseListener;

	private int scaledWidth = 0;
	private Ad ad;
    private Banner banner;
    private BannerAd bannerAd;

    BannerAd(final Context context, BannerListener l, Banner b) {
        super(context);
		
        this.banner = b;
        this.bannerAd = this;
        
        this.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        this.getSettings().setLoadWithOverviewMode(true);

        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        
        // all this needs to be run on UI thread
        final WebView webView = this;
        Utils.postToMainLooper(new Runnable()
        {
        	@Override
        	public void run() {
        		webView.getSettings().setJavaScriptEnabled(true);
        		webView.getSettings().setUseWideViewPort(false);
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

                // The context is cast to Activity, so creating a BannerAd from any other Context
                // throws ClassCastException inside this posted runnable. Until the runnable has
                // run, the client field stays null and getState reports "loading".
                tapForTapBannerWebViewClient = new TapForTapBannerWebViewClient((Activity) context, webView);

            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            		ApplicationInfo ai = context.getApplicationInfo();
            		// Remote WebView debugging is a process-wide switch, turned on only for
            		// debuggable app builds on KitKat or later.
            		if (0 != (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            			WebView.setWebContentsDebuggingEnabled(true);
            		}
            	}

                // A transparent background lets the Banner's container show around ads narrower
                // than the view.
                webView.setBackgroundColor(webView.getResources().getColor(android.R.color.transparent));
                webView.setWebViewClient(tapForTapBannerWebViewClient);
        	}
        });
        
        this.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        
        responseListener = new WeakReference<BannerListener>(l);
    }

    @Override
    public void onSizeChanged( int w, int h, int oldw, int oldh ) {
        super.onSizeChanged(w, h, oldw, oldh);
        TapForTapLog.d(TAG, "WebView height: " + getHeight() + ", width: " + getWidth()
        		 + ", original height: " + oldh + " and original width:" + oldw);
    }
    
    public String getState() {
    	if (this.tapForTapBannerWebViewClient == null) {
    		return "loading";
    	}

		// A two-stage expansion overrides whatever state the controller reports. Banner treats
		// both "expanded" and "resized" as reasons to skip new ad requests.
		if (this.tapForTapBannerWebViewClient.mraidController.twoStageExpanded) {
			return "expanded";
		} else {
			return this.tapForTapBannerWebViewClient.mraidController.getState();
		}
    }
    
    private class TapForTapBannerWebViewClient extends WebViewClient {
    	private MRAIDController mraidController;
    	private String pageUrl;
    
    	public TapForTapBannerWebViewClient(Activity activity, WebView webView) {
	        mraidController = new MRAIDController(activity, "inline");
	        // Below API 17 page script can reach every public method through a bridge.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        	// Page script calls signaller.scriptLoaded(), which triggers MRAID setup on the
	        	// main thread.
	        	webView.addJavascriptInterface(new JavscriptSignalListener(), "signaller");
	        }
	        webView.setWebChromeClient(new WebChromeClient(){
	    		public boolean onConsoleMessage(ConsoleMessage cm) {
	    			TapForTapLog.e(TAG + " ", String.format("%s @ %d: %s", cm.message(), cm.lineNumber(), cm.sourceId()));
	    			return true;
	    		}
	
	    		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	    			// You should never actually alert anything in the ad!
	    			TapForTapLog.e(TAG, "JS alert from " + url + ": " +  message);
	    			result.confirm();
	    			return true;
	    		}
	    	});
	
	        webView.setHorizontalScrollBarEnabled(false);
	        webView.setVerticalScrollBarEnabled(false);
	    }
    	
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Any URL that ends in mraid.js is answered from R.raw.mraid, whatever its host or
			// path.
			if (url.endsWith("mraid.js")) {
				// serve the bundled MRAID script
				InputStream inputStream = getResources().openRawResource(R.raw.mraid);
				return new WebResourceResponse("text/javascript", "UTF-8", inputStream);
			} else {
				return super.shouldInterceptRequest(view, url);
			}
		}
	
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			TapForTapLog.d("BannerAd", "shouldOverrideUrlLoading - url: " + url);

			// Keeps the text after the prefix as the expected page URL, so that onPageFinished can
			// recognise the expanded page.
			if (url.startsWith("tapfortap://mraid/expand/WithURL/")) {
				this.pageUrl = url.replace("tapfortap://mraid/expand/WithURL/", "");
			}

	    	// The controller's return value decides whether the WebView cancels the load. Any
	    	// other scheme returns false, so the WebView loads it itself.
	    	if (url.startsWith("tapfortap://")) {
	    		return mraidController.handleCommands(url, view, banner);
	    	} else {
	            return false;
	        }
		}
	
		@Override
		public void onPageFinished(WebView view, String url) {
			// The cache is cleared only for the page recorded in pageUrl, which setAd or an expand
			// command sets.
			if (url.equals(this.pageUrl)) {
				view.clearCache(true);
				TapForTapLog.d("BannerAd", "onPageFinished, url:" + url);
			}
			
			// Flipping here, not in setAd, keeps the old ad on screen until the new page has
			// finished loading.
			banner.showNext();
            banner.postOnReceive();
		}
		
		@Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			TapForTapLog.e(TAG, description + ":" + failingUrl);
	        banner.postOnFailureToReceive(description + ":" + failingUrl, null);
		}
		
		public void closeEvent() {
			mraidController.close();
		}
    	
    	public class JavscriptSignalListener {
    		@JavascriptInterface
    		public void scriptLoaded() {
    			// Methods marked @JavascriptInterface are called on a WebView background thread,
    			// so the MRAID setup is posted to the main looper.
    			Handler mainHandler = new Handler(Looper.getMainLooper());
    			 
    			Runnable myRunnable = new Runnable(){
    			  @Override
    			  public void run() {
    			    TapForTapLog.d(TAG, "MRAID got loaded.");
    			    tapForTapBannerWebViewClient.mraidController.setupMRAID(bannerAd, banner);
    			  }
    			}; 
    			 
    			mainHandler.post(myRunnable);
    		}
    	}
    }

    int getScaledWidth() {
    	return scaledWidth;
    }
    
    /**
     * A width of 0 is ignored, so an unmeasured pass keeps the last width. Pixels become
     * density-independent units: 640 px at density 2.0 gives 320, which is used as a CSS px
     * max-width.
     */
    void setMeasuredWidth(int width) {
    	if (width == 0) return;
    	this.scaledWidth = (int) (width / getResources().getDisplayMetrics().density);
    }

	void setAd(final Ad ad) {
		try {
			this.ad = ad;
			// A null ad only clears the stored reference, so onTap does nothing. The page already
			// loaded stays in the view.
			if (ad == null) return;
			if (ad.getHTML() != null) {
				TapForTapLog.d("BannerAd", "Got an HTML ad!");
				Utils.postToMainLooper(new Runnable() {
					@Override
					public void run() {
						tapForTapBannerWebViewClient.pageUrl = "fake://not/needed";
						loadDataWithBaseURL("fake://not/needed", ad.getHTML(), "text/html", "utf-8", "");
					}
				});
			} else if (ad.getFirstFileUrl() != null) {
				TapForTapLog.d("BannerAd", "Got a file_url ad!");
				Utils.postToMainLooper(new Runnable() {
					@Override
					public void run() {
						tapForTapBannerWebViewClient.pageUrl = ad.getFirstFileUrl();
						loadUrl(ad.getFirstFileUrl());
					}
				});
			} else {
				TapForTapLog.d("BannerAd", "Got a image_url ad!");
				String adUrl = ad.getFirstImageFileUrl();
				// Centers the image and caps its width at the scaled width, so that it fits the
				// banner.
				final String imgHtml = "<head><style type='text/css'>body{margin:auto;text-align:center} img{max-width:" +
						getScaledWidth() + "px}</style>" + "</head>" +
						"<body><img src=\"" + adUrl + "\"></body>";

				Utils.postToMainLooper(new Runnable() {
					@Override
					public void run() {
						tapForTapBannerWebViewClient.pageUrl = "fake://not/needed";
						loadDataWithBaseURL("fake://not/needed", imgHtml, "text/html", "utf-8", "");
					}
				});
			}
		} catch (JSONException e) {
			// On a JSON error the ad is dropped and the listener is called directly, not posted,
			// with the parent cast to Banner.
			this.ad = null;
			BannerListener listener = responseListener.get();
			if (listener != null) {
				listener.bannerOnFail((Banner)getParent(), "Failed to get URL from json.", e);
			}
		}
	}

    void onTap(float x, float y) {
        if (ad == null) return;

        try {
            // Records the tap with the first impression ID and the tap coordinates, then posts the
            // tap callback. It then opens the first URL, using a view intent when URIUtils.loadUrl
            // returns false.
            TapRequest.start(ad.getFirstImpressionId(), x, y);
            postOnTap();

            // handle the url here, if possible,
            // otherwise open it with a view intent
            if (!URIUtils.loadUrl(getContext(), ad.getFirstUrl())) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getFirstUrl()));
                getContext().startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            BannerListener listener = responseListener.get();
            if (listener != null) {
                listener.bannerOnFail((Banner) getParent(), "Failed to parse json.", e);
            }
        }
    }

    void postOnTap() {
        post(new Runnable() {
            public void run() {
                // The listener is held weakly, so once it has been collected the tap callback is
                // skipped.
                BannerListener bannerListener = responseListener.get();
                if (bannerListener != null) {
                    bannerListener.bannerOnTap((Banner) getParent());
                }
            }
        });
    }

    /**
     * Called by Banner.setListener for both ad views, so each ad view reports to the same
     * listener.
     */
    void setResponseListener(BannerListener l) {
        responseListener = new WeakReference<BannerListener>(l);
    }
}
