/*
 * Starts the full-screen activities from the same extras the SDK uses, the ad type and the ad
 * response, and checks what they load into their WebView, the events they broadcast and the
 * impressions they log. recordBroadcasts turns each broadcast into "broadcast:<event>:<impression
 * id>" in events, so listener callbacks and broadcasts share one ordered list.
 */
package com.tapfortap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** The app wall, and the two full-screen activities that show interstitials and walls. */
public class FullScreenTest extends SdkTestCase {

    final AppWall.AppWallListener wallListener = new AppWall.AppWallListener() {
        public void appWallOnReceive(AppWall w) { events.add("receive"); }
        public void appWallOnFail(AppWall w, String message, Throwable e) { events.add("fail:" + message); }
        public void appWallOnShow(AppWall w) { events.add("show"); }
        public void appWallOnTap(AppWall w) { events.add("tap"); }
        public void appWallOnDismiss(AppWall w) { events.add("dismiss"); }
    };

    String wallAd(String id) {
        return "{\"impression_id\":\"" + id + "\",\"url\":\"http://advertiser.test/" + id + "\",\"image_url\":\""
                + server.url("/images/" + id + ".png") + "\"}";
    }

    /** Records the events the full-screen activities broadcast. */
    void recordBroadcasts() {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                events.add("broadcast:" + intent.getStringExtra("event") + ":" + intent.getStringExtra("impression_id"));
            }
        }, new IntentFilter(FullScreenAd.FULL_SCREEN_AD_EVENT_FILTER));
    }

    /**
     * Targets the templated activity; the freeform tests point the same intent elsewhere with
     * setClass.
     */
    Intent adIntent(String type, String response) {
        return new Intent(context, TemplatedFullScreenAdActivity.class)
                .putExtra(FullScreenAd.FULL_SCREEN_AD_TYPE, type)
                .putExtra(FullScreenAd.FULL_SCREEN_AD, response);
    }

    @Test
    public void appWallReceivesShowsThroughItsTemplateAndReportsTapAndClose() throws Exception {
        // The check-in delivers a stub app-wall.js whose render does nothing, so the templated
        // activity has a template to load.
        responses.put("check-in", "{\"status\":\"ok\",\"asset_version\":\"3\",\"assets\":{\"app-wall.js\":\"function render(r){}\"}}");
        initialize();
        // Two ads let the tap at position 1 prove that positions index the ads from zero.
        responses.put("ad/app-wall", adResponse(wallAd("w-1"), wallAd("w-2")));
        AppWall wall = AppWall.create(context, wallListener);
        await(() -> events.contains("receive"));
        assertTrue(wall.isReadyToShow());

        wall.show();
        // show starts the activity through the context, and Robolectric only records the intent,
        // so the test builds the activity from it.
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals(TemplatedFullScreenAdActivity.class.getName(), intent.getComponent().getClassName());
        TemplatedFullScreenAdActivity activity =
                Robolectric.buildActivity(TemplatedFullScreenAdActivity.class, intent).setup().get();
        // The page must pull in the template from its file and call render with the ad response
        // object.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(activity.webView).getLastLoadDataWithBaseURL();
        String template = AssetManager.getAssetFor("app-wall.js");
        assertTrue(page.data.contains("<script src=\"file://" + template + "\">"));
        assertTrue(page.data.contains("render({"));

        // Finishing the page triggers the impression that the hits below check.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, page.baseUrl);
        // The bridge is fetched under the name the activity registers, "tapfortap", and called the
        // way the page script would call it.
        TemplatedFullScreenAdActivity.TemplateBridge bridge =
                (TemplatedFullScreenAdActivity.TemplateBridge) shadowOf(activity.webView).getJavascriptInterface("tapfortap");
        bridge.tap(1);
        await(() -> events.contains("tap"));
        assertEquals("http://advertiser.test/w-2", shadowOf(activity).getNextStartedActivity().getDataString());

        bridge.close();
        await(() -> events.contains("dismiss"));
        // The wall's listener hears show, tap and dismiss even though they happen inside the
        // activity.
        assertEquals(List.of("receive", "show", "tap", "dismiss"), events);
        // Both ids arrive in one impression request, in the order the ads were received.
        assertEquals(List.of("w-1", "w-2"), List.of(awaitHit("impressions", 1).json().getJSONArray("impression_ids").getString(0),
                awaitHit("impressions", 1).json().getJSONArray("impression_ids").getString(1)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appWallFailureReachesItsListener() throws Exception {
        initialize();
        responses.put("ad/app-wall", "{\"status\":\"fail\"}");
        AppWall.create(context, wallListener);
        await(() -> events.contains("fail:Failed to request ad."));
    }

    @Test
    public void freeformActivityLogsOneImpressionAndItsCloseButtonDismisses() throws Exception {
        initialize();
        recordBroadcasts();
        Intent intent = adIntent("interstitial", adResponse("{\"impression_id\":\"f-1\",\"url\":\"u\",\"html\":\"<p>x</p>\"}"))
                .setClass(context, FreeformFullScreenAdActivity.class);
        FreeformFullScreenAdActivity activity =
                Robolectric.buildActivity(FreeformFullScreenAdActivity.class, intent).setup().get();
        WebView webView = activity.webView;
        assertEquals("<p>x</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);

        // Two page finishes must still yield one impression, which the sleep and count below
        // confirm.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "fake://not/needed");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "fake://not/needed");
        // The close button is the last child added to the WebView.
        View close = ((ViewGroup) webView).getChildAt(((ViewGroup) webView).getChildCount() - 1);
        close.performClick();
        await(() -> events.contains("broadcast:dismiss:f-1"));
        assertEquals(List.of("broadcast:show:f-1", "broadcast:dismiss:f-1"), events);
        awaitHit("impressions", 1);
        // Leaves time for a second impression request to arrive if one were sent.
        Thread.sleep(100);
        assertEquals(1, hitsTo("impressions").size());
    }

    @Test
    public void freeformActivityLoadsAFileUrl() throws Exception {
        Intent intent = adIntent("interstitial", adResponse("{\"impression_id\":\"u-1\",\"url\":\"u\",\"file_url\":\"http://ads.test/a.html\"}"))
                .setClass(context, FreeformFullScreenAdActivity.class);
        FreeformFullScreenAdActivity activity =
                Robolectric.buildActivity(FreeformFullScreenAdActivity.class, intent).setup().get();
        // A file_url ad is loaded by URL rather than as page data.
        assertEquals("http://ads.test/a.html", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void templatedActivityBackButtonDismissesOnce() throws Exception {
        initialize();
        recordBroadcasts();
        TemplatedFullScreenAdActivity activity = Robolectric.buildActivity(TemplatedFullScreenAdActivity.class,
                adIntent("interstitial", adResponse(wallAd("b-1")))).setup().get();
        assertNotNull(shadowOf(activity.webView).getLastLoadDataWithBaseURL());
        // Back sends a dismiss broadcast for the ad and finishes the activity.
        activity.onBackPressed();
        await(() -> events.contains("broadcast:dismiss:b-1"));
        assertTrue(activity.isFinishing());
    }
}
