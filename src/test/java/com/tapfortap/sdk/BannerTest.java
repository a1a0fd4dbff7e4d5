/*
 * Runs a Banner inside a Robolectric activity against the test server. Each test puts into
 * responses the body the server returns for a path, then waits on the hits the SDK makes and on
 * the listener events recorded in events. Banners start stopped, so only the test's own showNewAd
 * or startShowingAds sends a request, and stopBanner halts any rollover after each test.
 */
package com.tapfortap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class BannerTest extends SdkTestCase {
    Activity activity;
    Banner banner;

    /**
     * Turns each callback into a string in events, e.g. "fail:Failed to request ad.", so tests can
     * wait for them or compare them.
     */
    final Banner.BannerListener listener = new Banner.BannerListener() {
        public void bannerOnReceive(Banner b) { events.add("receive"); }
        public void bannerOnFail(Banner b, String why, Throwable e) { events.add("fail:" + why); }
        public void bannerOnTap(Banner b) { events.add("tap"); }
    };

    /**
     * The image URL points at the test server, so the image download itself shows up as a hit on
     * images/<id>.png.
     */
    String imageAd(String id, String url) {
        return "{\"impression_id\":\"" + id + "\",\"url\":\"" + url + "\",\"image_url\":\""
                + server.url("/images/" + id + ".png") + "\"}";
    }

    /** A stopped banner given 640x400 in an activity, of which it takes its 640x100 shape. */
    Banner layOutBanner() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        banner = Banner.create(activity, listener);
        // Stopping before the banner is attached means no ad is requested until the test asks for
        // one.
        banner.stopShowingAds();
        activity.setContentView(banner, new ViewGroup.LayoutParams(640, 400));
        // Waiting for a nonzero width ensures the banner is laid out before it reports its size in
        // a request.
        await(() -> banner.getWidth() > 0);
        return banner;
    }

    /** The ad view that the last ad went to: banner1 first, the one not on screen yet. */
    BannerAd loaded(int n) {
        // Ads alternate between the two child views, so the first ad (n = 1) sits in child 1 and
        // the second (n = 2) in child 0.
        return (BannerAd) banner.getChildAt(n % 2);
    }

    @After
    public void stopBanner() {
        if (banner != null) {
            banner.stopShowingAds();
        }
    }

    @Test
    public void bannerRendersAnImageAdAndLogsItsImpression() throws Exception {
        initialize();
        responses.put("ad/banner", adResponse(imageAd("imp-1", "http://advertiser.test/")));
        layOutBanner().showNewAd();

        JSONObject request = awaitHit("ad/banner", 1).json();
        assertEquals(640, request.getInt("container_width"));
        assertEquals(100, request.getInt("container_height"));
        // A single impression request carries the ad's id as a one-element array.
        assertEquals("[\"imp-1\"]", awaitHit("impressions", 1).json().getJSONArray("impression_ids").toString());
        assertTrue(awaitHit("pixel", 1).query.contains("would_have=tapfortap"));

        await(() -> shadowOf(loaded(1)).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(loaded(1)).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("<img src=\"file://"));
        assertNotNull(awaitHit("images/imp-1.png", 1));

        // Finishing the page by hand is what makes the banner report receive and switch to the new
        // view.
        shadowOf(loaded(1)).getWebViewClient().onPageFinished(loaded(1), page.baseUrl);
        await(() -> events.contains("receive"));
        assertEquals(loaded(1), banner.getCurrentView());
    }

    @Test
    public void htmlAndFileUrlAdsLoadIntoTheWebViewAndAlternate() throws Exception {
        initialize();
        responses.put("ad/banner", adResponse("{\"impression_id\":\"h\",\"url\":\"u\",\"html\":\"<b>hi</b>\"}"));
        layOutBanner().showNewAd();
        await(() -> shadowOf(loaded(1)).getLastLoadDataWithBaseURL() != null);
        assertEquals("<b>hi</b>", shadowOf(loaded(1)).getLastLoadDataWithBaseURL().data);

        // A file_url ad is loaded by URL rather than as page data, and it goes into the other
        // view.
        responses.put("ad/banner", adResponse("{\"impression_id\":\"f\",\"url\":\"u\",\"file_url\":\"http://ads.test/ad.html\"}"));
        banner.showNewAd();
        await(() -> "http://ads.test/ad.html".equals(shadowOf(loaded(2)).getLastLoadedUrl()));
    }

    @Test
    public void rolloverRequestsTheNextAdAfterTheRefreshAndStopsWhenStopped() throws Exception {
        initialize();
        // A refresh of 1 makes the banner request again after its first ad, so a second request
        // arrives without another call.
        responses.put("ad/banner", "{\"status\":\"ok\",\"refresh\":1,\"ads\":[" + imageAd("r", "u") + "]}");
        layOutBanner().startShowingAds();
        awaitHit("ad/banner", 2);

        banner.stopShowingAds();
        int requests = hitsTo("ad/banner").size();
        // 1.5 s is longer than the refresh, so a further request would have arrived if rollover
        // were still running.
        Thread.sleep(1500);
        assertEquals(requests, hitsTo("ad/banner").size());

        // A lone task with an empty action must also end up stopped after tryIn(1).
        RolloverTimerTask task = new RolloverTimerTask(() -> {});
        task.tryIn(1);
        await(task::isStopped);
    }

    @Test
    public void noRequestBeforeInitializeOrWhileHidden() throws Exception {
        // This call comes before any initialize; the flag is then set directly, so only the hidden
        // state can block the next call.
        layOutBanner().showNewAd();
        TapForTap.isInitialized = true;
        banner.hide();
        await(() -> banner.getVisibility() == Banner.GONE);
        banner.showNewAd();
        // Gives a request sent in error time to reach the server before asserting that none did.
        Thread.sleep(200);
        assertTrue(hitsTo("ad/banner").isEmpty());
    }

    @Test
    public void failedAdRequestReachesTheListener() throws Exception {
        initialize();
        // A non-ok status reaches the listener as this fixed message.
        responses.put("ad/banner", "{\"status\":\"fail\"}");
        layOutBanner().showNewAd();
        await(() -> events.contains("fail:Failed to request ad."));
    }

    @Test
    public void animationIsOnAfterEnableAndOffAfterDisable() throws Exception {
        layOutBanner();
        banner.disableAnimation();
        assertNull(banner.getInAnimation());
        assertNull(banner.getOutAnimation());
        banner.enableAnimation();
        assertNotNull(banner.getInAnimation());
        assertNotNull(banner.getOutAnimation());
    }

    @Test
    public void tapLogsItReportsItAndOpensTheAdUrl() throws Exception {
        initialize();
        responses.put("ad/banner", adResponse(imageAd("t", "http://advertiser.test/landing")));
        layOutBanner().showNewAd();
        awaitHit("impressions", 1);
        await(() -> shadowOf(loaded(1)).getLastLoadDataWithBaseURL() != null);

        loaded(1).onTap(12f, 34f);
        JSONObject tap = awaitHit("taps", 1).json();
        assertEquals("t", tap.getString("impression_id"));
        assertEquals(12.0, tap.getDouble("x"), 0.01);
        assertEquals(34.0, tap.getDouble("y"), 0.01);
        await(() -> events.contains("tap"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://advertiser.test/landing", opened.getDataString());
    }

    @Test
    public void storeLinksOpenInTheStoreApp() throws Exception {
        // The https store link loses its host and path; only its id query carries over into the
        // market URL.
        assertTrue(URIUtils.loadUrl(context, "https://play.google.com/store/apps/details?id=com.example.game"));
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals("market://details?id=com.example.game", opened.getDataString());
        assertEquals("com.android.vending", opened.getPackage());

        // A plain web link is refused and starts nothing, which leaves opening it to the caller.
        assertTrue(!URIUtils.loadUrl(context, "http://advertiser.test/"));
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void listenerCanBeReplacedAndNullFallsBackToTheDefault() throws Exception {
        initialize();
        responses.put("ad/banner", "{\"status\":\"fail\"}");
        // With the listener cleared, the default one takes over and only logs, so events stays
        // empty.
        layOutBanner().setListener(null);
        banner.showNewAd();
        awaitHit("ad/banner", 1);
        Thread.sleep(100);
        // Runs the callbacks posted to the main thread, so any stray event is recorded before the
        // check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of(), events);
    }
}
