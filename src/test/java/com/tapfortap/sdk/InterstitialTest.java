/*
 * Tests the interstitial flow end to end against the mock server. Loading a break, rescue or
 * achievement ad posts to ad/interstitial with its context, and a received ad is shown by starting
 * FreeformFullScreenAdActivity, whose WebView callbacks and back key become show, fail and dismiss
 * events. Provider order comes from the check-in reply's per-context lists, and each attempt ends
 * in a pixel request naming the provider that filled and those tried. Listener calls land in the
 * shared events list as short tags, so tests compare whole sequences.
 */
package com.tapfortap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class InterstitialTest extends SdkTestCase {
    /**
     * One ad with an impression id, a click url and inline HTML; adResponse wraps it into a full
     * ad/interstitial reply.
     */
    static final String HTML_AD = "{\"impression_id\":\"i-1\",\"url\":\"http://advertiser.test/\",\"html\":\"<p>ad</p>\"}";

    /**
     * Turns each listener callback into a tag; failures carry their reason so tests can assert the
     * exact message.
     */
    static Interstitial.InterstitialListener recorder(final List<String> events) {
        return new Interstitial.InterstitialListener() {
            public void interstitialDidReceiveAd(Interstitial i) { events.add("receive"); }
            public void interstitialDidFail(Interstitial i, String reason, Throwable e) { events.add("fail:" + reason); }
            public void interstitialDidShow(Interstitial i) { events.add("show"); }
            public void interstitialWasTapped(Interstitial i) { events.add("tap"); }
            public void interstitialWasDismissed(Interstitial i) { events.add("dismiss"); }
            public void interstitialAdWasRewarded(Interstitial i) { events.add("reward"); }
        };
    }

    /** An AdProvider with no fill: it reports the failure as a provider does. */
    public static class NoFillProvider extends AdProvider {
        public String getPluginName() { return "nofill"; }
        public String getVersion() { return "1"; }
        public void initialize(Context context) {}
        /**
         * The failure is reported before load returns, so the next provider in the list is tried
         * within the same load call.
         */
        public boolean load(Context context) {
            didFailToReceiveAd("no fill", null);
            return true;
        }
        public void show() {}
        public void showAndLoadNext() {}
        public boolean isReadyToShow() { return false; }
    }

    /**
     * Pixel requests carry their data only in the query string, so matching is on the full query
     * text, including the order of its parameters.
     */
    void awaitPixel(String query) throws Exception {
        await(() -> hitsTo("pixel").stream().anyMatch(hit -> hit.query.equals(query)));
    }

    /**
     * Initializes first, since a load before initialization fails at once, and waits for the
     * receive callback so the returned interstitial is ready to show.
     */
    Interstitial receivedBreakInterstitial() throws Exception {
        initialize();
        responses.put("ad/interstitial", adResponse(HTML_AD));
        Interstitial interstitial = Interstitial.loadBreakInterstitial(context, recorder(events));
        await(() -> events.contains("receive"));
        return interstitial;
    }

    @Test
    public void breakInterstitialLoadsShowsAndReportsShowAndDismiss() throws Exception {
        Interstitial interstitial = receivedBreakInterstitial();
        assertTrue(interstitial.isReadyToShow());
        JSONObject request = awaitHit("ad/interstitial", 1).json();
        assertEquals("break", request.getString("adContext"));
        // The request carries the container size; a positive width shows it was measured and
        // filled in.
        assertTrue(request.getInt("container_width") > 0);

        interstitial.show();
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals(FreeformFullScreenAdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("interstitial", intent.getStringExtra(FullScreenAd.FULL_SCREEN_AD_TYPE));
        // Showing uses up the loaded ad, so the interstitial is not ready again until another
        // load.
        assertFalse(interstitial.isReadyToShow());

        FreeformFullScreenAdActivity activity =
                Robolectric.buildActivity(FreeformFullScreenAdActivity.class, intent).setup().get();
        // Robolectric loads no real page, so the test calls onPageFinished itself; the expected
        // sequence then has show before dismiss.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "fake://not/needed");
        activity.onBackPressed();
        await(() -> events.contains("dismiss"));
        assertEquals(List.of("receive", "show", "dismiss"), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPageThatFailsToRenderEndsTheShowAsAFailure() throws Exception {
        Interstitial interstitial = receivedBreakInterstitial();
        interstitial.show();
        FreeformFullScreenAdActivity activity = Robolectric.buildActivity(FreeformFullScreenAdActivity.class,
                shadowOf(context).getNextStartedActivity()).setup().get();

        // A WebView error during the show reaches the listener with the generic no-fill reason and
        // closes the activity, so events holds receive and then this failure.
        shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, -2, "net error", "http://a.test/");
        await(() -> events.size() == 2);
        assertEquals("fail:No ad network returned an ad", events.get(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interstitialFailsWhenTheSdkIsNotInitialized() throws Exception {
        Interstitial interstitial = Interstitial.loadBreakInterstitial(context, recorder(events));
        // Without initialization the load fails before returning, and no request is made.
        assertEquals(List.of("fail:Tap For Tap has not finished initializing"), events);
        assertTrue(hits.isEmpty());
        assertFalse(interstitial.isReadyToShow());
        assertFalse(new TapForTapAdProvider().isReadyToShow());

        // providerListener is private, so reflection fetches it to load a GenericAd against it
        // directly; that load's failure is expected to reach the same listener with the no-fill
        // reason.
        Field providerListener = Interstitial.class.getDeclaredField("providerListener");
        providerListener.setAccessible(true);
        new GenericAd(context, (Interstitial.ProviderListener) providerListener.get(interstitial)).load();
        assertEquals("fail:No ad network returned an ad", events.get(1));
    }

    @Test
    public void providersAreTriedInTheCheckInOrderUntilOneFills() throws Exception {
        // The check-in reply sets provider order per ad context: break tries nofill then
        // tapfortap, rescue only nofill; NoFillProvider is registered by passing its class to
        // initialize.
        responses.put("check-in", "{\"status\":\"ok\",\"break\":[\"nofill\",\"tapfortap\"],\"rescue\":[\"nofill\"]}");
        responses.put("ad/interstitial", adResponse(HTML_AD));
        TapForTap.initialize(context, KEY, NoFillProvider.class);
        await(() -> TapForTap.isInitialized);

        Interstitial.loadBreakInterstitial(context, recorder(events));
        await(() -> events.contains("receive"));
        assertEquals(List.of("receive"), events);
        // would_have names the provider that filled and could_have lists every provider in the
        // order tried.
        awaitPixel("would_have=tapfortap&could_have=nofill,tapfortap&ad_type=break");

        events.clear();
        Interstitial.loadRescueInterstitial(context, "t", "b", "e", "r", new URL("http://icon.test/i.png"), "o", recorder(events));
        // With only nofill for rescue, the failure arrives before the load call returns, and the
        // pixel reports would_have=none.
        assertEquals(List.of("fail:No ad network returned an ad"), events);
        awaitPixel("would_have=none&could_have=nofill&ad_type=rescue");
    }

    @Test
    public void rescueAndAchievementSendTheirContextAndTexts() throws Exception {
        initialize();
        Interstitial.loadRescueInterstitial(context, "Title", "Brand", "Entice", "Reward",
                new URL("http://icon.test/r.png"), "Opt in", recorder(events));
        JSONObject rescue = awaitHit("ad/interstitial", 1).json();
        assertEquals("rescue", rescue.getString("adContext"));
        assertEquals("Title", rescue.getString("rescueTitle"));
        assertEquals("http://icon.test/r.png", rescue.getString("rescueRewardIconUrl"));

        Interstitial.loadAchievementInterstitial(context, "Level 2", "100 coins",
                new URL("http://icon.test/a.png"), recorder(events));
        // Both loads post to the same path, so the achievement request is the second hit there.
        JSONObject achievement = awaitHit("ad/interstitial", 2).json();
        assertEquals("achievement", achievement.getString("adContext"));
        assertEquals("Level 2", achievement.getString("achievementDescription"));
    }

    @Test
    public void showBeforeTheAdArrivesShowsItOnArrivalAndShowAndLoadNextFetchesAnother() throws Exception {
        initialize();
        responses.put("ad/interstitial", adResponse(HTML_AD));
        Interstitial interstitial = Interstitial.loadBreakInterstitial(context, recorder(events));
        // showAndLoadNext is called before the reply arrives; the ad activity is still expected to
        // start once the ad is received, and a second ad/interstitial request shows the next load
        // began.
        interstitial.showAndLoadNext();
        await(() -> shadowOf(context).peekNextStartedActivity() != null);
        awaitHit("ad/interstitial", 2);
    }
}
