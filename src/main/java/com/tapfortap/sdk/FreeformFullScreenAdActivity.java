package com.tapfortap.sdk;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows an ad in a full-screen WebView, either from inline HTML or from a URL, and reports its
 * impression once.
 */
public class FreeformFullScreenAdActivity extends FullScreenAdActivity {
    private static final String TAG = FreeformFullScreenAdActivity.class.getName();

    private TapForTapInterstitialWebViewClient tapForTapWebViewClient;

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The ad is saved as a JSON string under the same key as the intent extra.
        savedInstanceState.putString(FullScreenAd.FULL_SCREEN_AD, ad.getAdAsString());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the requested orientation.
        this.setOrientation();
        // Parse the ad data from the intent extras and fetch it.
        Bundle extras = getIntent().getExtras();
        try {
            ad = new Ad(new JSONObject(extras.getString(FullScreenAd.FULL_SCREEN_AD)));
        } catch (JSONException e) {
            // Returning here keeps the rest of onCreate from running with no ad.
            broadcastError("Failed to parse ad.");
            finish();
            return;
        }

        // Remove the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Create a WebView and set it as the current view.
        webView = new WebView(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents is turned on only for debuggable builds. The method
            // exists from API 19.
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // Dynamically define width and height
        webView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Add the signal listener. Below API 17 page script can reach every public method through
        // a bridge, so older devices get none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(new JavscriptSignalListener(), "signaller");
        }

        // Log console messages and alerts from the page
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                TapForTapLog.e(TAG + " ", String.format("%s @ %d: %s", cm.message(),
                    cm.lineNumber(), cm.sourceId()));
                // Returning true consumes the message. Alerts are logged and never shown as
                // dialogs.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                TapForTapLog.e(TAG, "JS alert from " + url + ": " + message);
                result.confirm();
                return true;
            }
        });

        // Disable scrolling
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        // Enable JavaScript in the web view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Set the color of the web view background so there isn't a white flash.
        webView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setLayerType exists only from API 11, so older versions skip the software layer.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // A flag to indicate whether to load HTML or a url
        if (ad.getHTML() != null) {
            String html = ad.getHTML();
            // When the ad has HTML, it wins over any file URL.
            tapForTapWebViewClient = new TapForTapInterstitialWebViewClient(this, html, true, webView);
        } else {
            String url = ad.getFirstFileUrl();
            tapForTapWebViewClient = new TapForTapInterstitialWebViewClient(this, url, false, webView);
        }

        webView.setWebViewClient(tapForTapWebViewClient);

        // Determine device display metrics
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Set a dim background
        dimBackground(0.8f);
        // This must follow requestWindowFeature, because Android rejects feature requests after
        // content is set.
        setContentView(webView);

        if (tapForTapWebViewClient.isHTML) {
            // The base URL matches the pageUrl that the client stores for HTML, so onPageFinished
            // recognizes the page.
            webView.loadDataWithBaseURL("fake://not/needed", tapForTapWebViewClient.html, "text/html", "utf-8", "");
        } else {
            webView.loadUrl(tapForTapWebViewClient.pageUrl);
        }
    }

    /**
     * Used to listen for any javascript signals sent through the WebView
     */
    private class JavscriptSignalListener {
        @JavascriptInterface
        public void scriptLoaded() {
            // JavaScript interface methods run off the main thread, and WebView must be used on
            // the main thread, so the setup is posted there.
            Handler h = new Handler(Looper.getMainLooper());
            Runnable loaded = new Runnable() {
                @Override
                public void run() {
                    tapForTapWebViewClient.mraidController.setupMRAID(tapForTapWebViewClient.webview);
                }
            };
            h.post(loaded);
        }
    }

    /**
     * WebViewClient for handling an Ad HTML
     */
    private class TapForTapInterstitialWebViewClient extends WebViewClient {

        // Instance variables.
        private WebView webview;
        private FreeformFullScreenAdActivity activity;
        private String pageUrl;
        private String html;
        private boolean isHTML;
        private MRAIDController mraidController;

        /**
         * Constructor.
         */
        public TapForTapInterstitialWebViewClient(FreeformFullScreenAdActivity activity, String data, boolean isHTML, WebView webview) {
            this.webview = webview;
            this.activity = activity;

            if (isHTML) {
                // This placeholder must equal the base URL passed to loadDataWithBaseURL.
                this.pageUrl = "fake://not/needed";
                this.html = data;
                this.isHTML = true;
            } else {
                this.pageUrl = data;
                this.isHTML = false;
            }

            mraidController = new MRAIDController(activity, "interstitial");
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            TapForTapLog.d("FreeformFullScreenAdActivity", "shouldInterceptRequest - url: " + url);
            // Any URL ending in mraid.js is served from the bundled raw resource, whatever its
            // host.
            if (url.endsWith("mraid.js")) {
                InputStream mraidJs = getResources().openRawResource(R.raw.mraid);
                return new WebResourceResponse("text/javascript", "UTF-8", mraidJs);
            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }

        /***
         * Hands URLs of our Javascript API to the MRAID controller.
         * @param url - the URL being loaded
         * @return true if the URL was handled here.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            TapForTapLog.d("FreeformFullScreenAdActivity", "shouldOverrideUrlLoading - url: " + url);
            // Capture commands specific to our Javascript API.
            if (url.startsWith("tapfortap://")) {
                return mraidController.handleCommands(url, webview, null);
            } else {
                // Returning false lets the WebView load every other URL itself.
                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            TapForTapLog.d("FreeformFullScreenAdActivity", "onPageFinished - url: " + url + " , pageUrl:" + pageUrl);
            if (url.equals(pageUrl)) {
                // The cache is cleared only when the ad's own page finishes, not other URLs.
                view.clearCache(true);
            }

            // Position and display a close button in the top-right corner.
            mraidController.positionCloseButton("top-right", webView, true, new View.OnClickListener() {
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });
            // Display the ad.
            webView.setVisibility(View.VISIBLE);

            // onPageFinished can fire more than once, and logImpression ignores repeats.
            logImpression();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            TapForTapLog.w("FreeformFullScreenAdActivity", "onReceivedError - url: " + failingUrl);
            // If we fail to receive an ad we close the interstitial, notifying the given
            // interstitial listener.
            FreeformFullScreenAdActivity.this.broadcastError(description + ": " + failingUrl);
             FreeformFullScreenAdActivity.this.finish();
        }
    }
}
