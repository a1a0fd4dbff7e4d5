package com.tapfortap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MraidTest extends SdkTestCase {
    Activity activity;
    Banner banner;
    BannerAd ad;
    /**
     * The WebViewClient installed on the ad once it is attached; both commands and the mraid.js
     * request go through it.
     */
    WebViewClient client;

    @Before
    public void showBanner() throws Exception {
        IdInfo.initialize(context);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        banner = Banner.create(activity, DefaultBannerListener.DEFAULT_LISTENER);
        banner.stopShowingAds();
        activity.setContentView(banner, new ViewGroup.LayoutParams(640, 100));
        // The banner's second child is the BannerAd WebView; the video test relies on the banner
        // having two children here.
        ad = (BannerAd) banner.getChildAt(1);
        // Layout must give the banner a width and install the ad's WebViewClient before any
        // command can be sent.
        await(() -> banner.getWidth() > 0 && shadowOf(ad).getWebViewClient() != null);
        client = shadowOf(ad).getWebViewClient();
    }

    @After
    public void stopBanner() {
        banner.stopShowingAds();
    }

    /**
     * Returns whether the client handled the URL itself: true for MRAID commands, false for
     * ordinary links the WebView should load.
     */
    boolean command(String url) {
        return client.shouldOverrideUrlLoading(ad, url);
    }

    @Test
    public void mraidScriptIsServedAndSetUpOnceLoaded() throws Exception {
        // Only a request for mraid.js is answered with the SDK's own script; any other URL gets
        // null, so the WebView fetches it normally.
        WebResourceResponse response = client.shouldInterceptRequest(ad, "http://ads.test/js/mraid.js");
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        Utils.copyStream(response.getData(), script);
        assertTrue(script.toString("UTF-8").contains("window.mraid = mraid;"));
        assertNull(client.shouldInterceptRequest(ad, "http://ads.test/ad.js"));

        // The ad page calls signaller.scriptLoaded through the JavaScript interface once mraid.js
        // runs; the test calls it by reflection, after which the state becomes default and the
        // setup script ends by sending the ready event.
        Object signaller = shadowOf(ad).getJavascriptInterface("signaller");
        java.lang.reflect.Method scriptLoaded = signaller.getClass().getMethod("scriptLoaded");
        scriptLoaded.setAccessible(true);
        scriptLoaded.invoke(signaller);
        await(() -> "default".equals(ad.getState()));
        String setup = shadowOf(ad).getLastLoadedUrl();
        assertTrue(setup.contains("mraid._placementType = 'inline';"));
        assertTrue(setup.endsWith("mraid._sendReadyEvent();"));
    }

    @Test
    public void openAndPhoneLinksGoToAViewIntent() throws Exception {
        // The open command takes the rest of the URL, unencoded, as the data of a view intent
        // started on the activity; a tel: link is handled the same way.
        assertTrue(command("tapfortap://mraid/open/http://advertiser.test/page"));
        assertEquals("http://advertiser.test/page", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(command("tapfortap://mraid/open/tel:5551234"));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
        // An ordinary http URL is not a command, so the client returns false and lets the WebView
        // load it.
        assertFalse(command("http://advertiser.test/inline"));
    }

    @Test
    public void expandMovesTheAdIntoADialogAndCloseBringsItBack() throws Exception {
        // Expanding without a URL takes the ad out of the banner and shows it in a dialog; close
        // puts it back and resets the state to default.
        assertTrue(command("tapfortap://mraid/expand/WithoutURL"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("expanded", ad.getState());
        assertFalse(banner.indexOfChild(ad) >= 0);

        command("tapfortap://mraid/close");
        await(() -> !dialog.isShowing());
        assertEquals("default", ad.getState());
        assertTrue(banner.indexOfChild(ad) >= 0);

        command("tapfortap://mraid/expand/WithoutURL");
        // While expanded the activity is held in portrait; closing through the dialog's back key
        // restores the unspecified orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        ShadowDialog.getLatestDialog().onBackPressed();
        await(() -> "default".equals(ad.getState()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void resizeOpensADialogOfTheGivenSize() throws Exception {
        // Resize properties arrive as URL-encoded JSON needing all four fields; width becomes the
        // dialog window width.
        String properties = "{\"width\":300,\"height\":200,\"offsetX\":0,\"offsetY\":0}";
        command("tapfortap://mraid/resize/" + URLEncoder.encode(properties, "UTF-8"));
        assertEquals("resized", ad.getState());
        assertEquals(300, ShadowDialog.getLatestDialog().getWindow().getAttributes().width);

        // Without height and offsets the command sends a resize error event to the ad instead of
        // resizing.
        command("tapfortap://mraid/resize/" + URLEncoder.encode("{\"width\":300}", "UTF-8"));
        assertTrue(shadowOf(ad).getLastLoadedUrl().contains("_sendErrorEvent('resize', 'Invalid resize parameters')"));

        // A width wider than the screen is rejected too; its message contains an apostrophe that
        // must be escaped inside the single-quoted javascript string.
        properties = "{\"width\":3000,\"height\":200,\"offsetX\":0,\"offsetY\":0}";
        command("tapfortap://mraid/resize/" + URLEncoder.encode(properties, "UTF-8"));
        String script = shadowOf(ad).getLastLoadedUrl();
        assertTrue(script.contains("can\\'t fit onscreen.');mraid._currentX"));
        // After removing escaped quotes, the remaining single quotes must be even in number, so no
        // string literal in the sent script is left open.
        assertEquals(0, script.replace("\\'", "").chars().filter(c -> c == '\'').count() % 2);
    }

    @Test
    public void playVideoShowsTheVideoActivityWhichClearsTheBackgroundWhenDone() throws Exception {
        // playVideo adds a view to the banner, taking it from two children to three, and starts
        // VideoAdActivity with the video URL in its "url" extra.
        command("tapfortap://mraid/playVideo/http://ads.test/v.mp4");
        assertEquals(2 + 1, banner.getChildCount());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoAdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://ads.test/v.mp4", intent.getStringExtra("url"));

        VideoAdActivity video = Robolectric.buildActivity(VideoAdActivity.class, intent).setup().get();
        VideoView view = (VideoView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://ads.test/v.mp4", shadowOf(view).getVideoURIString());
        // Completing the video finishes the activity and removes the added view, bringing the
        // banner back to two children.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        await(() -> banner.getChildCount() == 2);
        assertTrue(video.isFinishing());
    }

    @Test
    public void calendarEventBecomesAnInsertIntentWithItsRecurrence() throws Exception {
        // The arguments form a query string; weekly frequency becomes FREQ=WEEKLY and the
        // daysInWeek numbers map to BYDAY codes, here 1 to SU and 2 to MO.
        command("tapfortap://mraid/createCalendarEvent/description=Sale&start=2026-01-01T10:00+0000"
                + "&recurrence.frequency=weekly&recurrence.daysInWeek=[1,2]");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals("Sale", intent.getStringExtra(CalendarContract.Events.TITLE));
        // The start is parsed with its zone offset and passed as milliseconds since the epoch.
        assertEquals(1767261600000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals("FREQ=WEEKLY;BYDAY=SU,MO", intent.getStringExtra(CalendarContract.Events.RRULE));
    }

    @Test
    public void storePictureAsksFirstAndOrientationAndCustomCloseAreApplied() throws Exception {
        // storePicture asks before downloading, through an alert titled "Save picture".
        command("tapfortap://mraid/storePicture/http://ads.test/p.png");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save picture", shadowOf(ask).getTitle().toString());

        // A forced landscape orientation is applied to the activity at once.
        command("tapfortap://mraid/setOrientationProperties/"
                + URLEncoder.encode("{\"forceOrientation\":\"landscape\"}", "UTF-8"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // With custom close on, expand adds no close control, so the ad has no children; close
        // then clears the forced orientation.
        command("tapfortap://mraid/useCustomClose/true");
        command("tapfortap://mraid/expand/WithoutURL");
        assertEquals(0, ad.getChildCount());
        command("tapfortap://mraid/close");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // A thread-safe list, since the await loop reads it while the listener may add from
        // another thread.
        List<Exception> failures = new CopyOnWriteArrayList<>();
        // A separate controller with a URL containing a space; pressing the confirmation's
        // positive button starts the download, and the test only waits for downloadFailed to be
        // reached.
        new MRAIDController(activity, "inline").storePicture("http://ads.test/my picture.png",
                new MRAIDController.DownloadImageListener() {
                    public void downloadSuccessful() {}
                    public void downloadFailed(Exception e) { failures.add(e); }
                });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !failures.isEmpty());
    }
}
