/*
 * Turns the ad JSON and ad type from the intent extras into a WebView page that loads the type's
 * template script from a local file and calls render with the whole ad response. A finished page
 * load logs the impression, and bridge calls from the template are moved to the UI thread, where a
 * tap opens the ad's url and close leaves the activity. If the ad can't be parsed or the template
 * can't be read, an error is broadcast and the activity finishes without showing anything.
 */
package com.tapfortap.sdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows ads that carry neither html nor a file URL through the server-sent template script for
 * the ad type (for example tft-interstitial.js or tft-app-wall.js). The page calls
 * render(response) and reports back through the "tapfortap" bridge: tap(position) and close().
 */
public class TemplatedFullScreenAdActivity extends FullScreenAdActivity {
    private static final String TAG = TemplatedFullScreenAdActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setOrientation();
        Bundle extras = getIntent().getExtras();
        String template;
        try {
            ad = new Ad(new JSONObject(extras.getString(FullScreenAd.FULL_SCREEN_AD)));
            // The template is looked up by the type plus ".js", so type "app-wall" reads
            // "app-wall.js", the asset the check-in delivers in FullScreenTest.
            template = AssetManager.getAssetFor(extras.getString(FullScreenAd.FULL_SCREEN_AD_TYPE) + ".js");
        } catch (JSONException | IOException e) {
            TapForTapLog.e(TAG, "Failed to prepare the templated ad.", e);
            broadcastError("Failed to parse ad.");
            finish();
            // Returning here keeps the rest of onCreate from using an ad or template that was
            // never set.
            return;
        }

        // Must come before setContentView, because Android refuses window features once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // Below API 17 page script can reach every public method through a bridge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(new TemplateBridge(), "tapfortap");
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                logImpression();
            }
        });
        dimBackground(0.8f);
        setContentView(webView);

        // The template loads in the head, so render is already defined when the body script calls
        // it with the ad response JSON.
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<script src=\"file://" + template + "\"></script></head>"
                + "<body><script>render(" + ad.getAdAsString() + ");</script></body></html>";
        webView.loadDataWithBaseURL("file://" + template, html, "text/html", "utf-8", null);
    }

    /**
     * Broadcasts the tap and opens the url of the ad at that position.
     */
    void onAdTapped(int position) {
        try {
            // The position indexes the response's ads from zero: FullScreenTest taps 1 and gets
            // the second ad's url.
            String url = ad.getUrl(position);
            sendEventBroadcast("tap", "");
            if (!URIUtils.loadUrl(this, url)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } catch (JSONException e) {
            TapForTapLog.e(TAG, "No url for the tapped ad " + position + ".", e);
        }
    }

    /**
     * Called by the template's script, off the main thread.
     */
    class TemplateBridge {
        @JavascriptInterface
        public void tap(final int position) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onAdTapped(position);
                }
            });
        }

        @JavascriptInterface
        public void close() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    back();
                }
            });
        }
    }
}
