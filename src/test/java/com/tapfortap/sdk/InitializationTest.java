/*
 * Tests TapForTap.initialize against the mock server of SdkTestCase. It checks that one check-in
 * request is made however many initialize calls overlap, and that settings set beforehand travel
 * in that request. It also checks that the check-in reply drives the new-app dialog, pausing and
 * failure reporting, and that provider and plugin classes passed in are set up or dropped. Each
 * test starts from the reset static state and the default "ok" reply, and puts any reply override
 * in responses before calling initialize so that the first check-in sees it.
 */
package com.tapfortap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class InitializationTest extends SdkTestCase {

    /**
     * Static because the SDK creates the provider and plugin classes from their class objects, so
     * they can only record into shared state; the test that reads this list clears it first.
     */
    static final List<String> initialized = new ArrayList<>();

    public static class RecordingProvider extends TapForTapAdProvider {
        @Override
        public void initialize(Context context) {
            initialized.add("provider");
        }

        @Override
        public String getPluginName() {
            return "recording";
        }
    }

    /**
     * Its initialize throws, so the registration test can show that a provider failing to start is
     * left out of getAdProviderClasses.
     */
    public static class BrokenProvider extends TapForTapAdProvider {
        @Override
        public void initialize(Context context) {
            throw new IllegalStateException("broken");
        }
    }

    public static class RecordingPlugin extends Plugin {
        public String getPluginName() { return "plugin"; }
        public String getVersion() { return "1"; }
        public void initialize(Context context) { initialized.add("plugin"); }
    }

    /**
     * Builds a listener that appends "name:success:created" or "name:fail" to the shared events
     * list, so a test can check which listeners were called, in what order and with which created
     * flag.
     */
    TapForTap.InitializationListener recorder(final String name) {
        return new TapForTap.InitializationListener() {
            public void onSuccess(boolean created) { events.add(name + ":success:" + created); }
            public void onFail(String reason, Throwable error) { events.add(name + ":fail"); }
        };
    }

    @Test
    public void initializeChecksInOnceAndTellsEveryListenerOnce() throws Exception {
        TapForTap.initialize(context, KEY, recorder("first"));
        TapForTap.initialize(context, KEY, recorder("second"));
        // Both calls are made before the check-in reply arrives, so two events show that the
        // second listener was queued on the same request rather than starting another.
        await(() -> events.size() == 2);

        assertTrue(TapForTap.isInitialized);
        // created is false in both because the default reply carries no extra.created.
        assertEquals(List.of("first:success:false", "second:success:false"), events);
        Hit checkIn = awaitHit("check-in", 1);
        assertEquals(KEY, checkIn.json().getString("api_key"));
        assertEquals(KEY, checkIn.request.getHeader("X-TFT-API-Key"));

        // This call comes after initialization has finished; the sleep gives any stray request
        // time to reach the server, and a count of one shows no second check-in was sent.
        TapForTap.initialize(context, KEY, recorder("late"));
        Thread.sleep(100);
        assertEquals(1, hitsTo("check-in").size());
    }

    @Test
    public void settingsSetBeforeInitializeGoWithTheCheckInAndStoredEventsFollowIt() throws Exception {
        // Stores one logged event under the action_logger preferences, in the shape the SDK reads
        // back, so an events batch is expected to follow the check-in.
        context.getSharedPreferences("com.tapfortap.action_logger", Context.MODE_PRIVATE).edit()
                .putString("1", "{\"timestamp\":\"1\",\"name\":\"left\",\"value\":\"v\"}").commit();
        TapForTap.setYearOfBirth(1990);
        TapForTap.setUserAccountId("u-1");
        initialize();

        Hit checkIn = awaitHit("check-in", 1);
        JSONObject device = checkIn.json().getJSONObject("device");
        assertEquals("1990", device.getString("year_of_birth"));
        assertEquals("u-1", device.getString("user_account_id"));
        assertTrue(device.has("app_version"));
        Hit batch = awaitHit("events", 1);
        // hits is kept in arrival order, so a lower index for the check-in proves the stored
        // events are uploaded only after it.
        assertTrue(hits.indexOf(checkIn) < hits.indexOf(batch));
        assertEquals("com.tapfortap.sdk", batch.json().getString("bundle_id"));
        assertEquals(1, batch.json().getJSONArray("events").length());
    }

    @Test
    public void createdAppShowsTheNewAppDialogOnAnActivity() throws Exception {
        // extra.created true makes the listener receive created=true, and because the context is
        // an Activity a "New App" alert is shown.
        responses.put("check-in", "{\"status\":\"ok\",\"extra\":{\"created\":true}}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TapForTap.initialize(activity, KEY, recorder("app"));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("New App", shadowTitle(dialog));
        assertEquals(List.of("app:success:true"), events);
    }

    private static String shadowTitle(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void pausedAppDisablesTheSdk() throws Exception {
        responses.put("check-in", "{\"status\":\"ok\",\"extra\":{\"paused\":true}}");
        initialize();

        assertFalse(TapForTap.isEnabled());
    }

    @Test
    public void missingOrPlaceholderKeyDisablesWithoutARequest() throws Exception {
        // Neither call may reach the server: a null key disables at once, and enableTapForTap
        // switches the SDK back on so the second assertion sees the placeholder key's own
        // disabling.
        TapForTap.initialize(context, null, recorder("null"));
        assertFalse(TapForTap.isEnabled());

        TapForTap.enableTapForTap();
        TapForTap.initialize(context, "YOUR API KEY", recorder("placeholder"));
        assertFalse(TapForTap.isEnabled());

        // Listeners are not told about either rejected call, so events stays empty as well as
        // hits.
        Thread.sleep(100);
        assertTrue(hits.isEmpty());
        assertTrue(events.isEmpty());
    }

    @Test
    public void failedCheckInIsReportedAndTheNextInitializeRetries() throws Exception {
        // A status other than "ok" fails the check-in; isInitialized stays false, so the next
        // initialize makes a fresh request.
        responses.put("check-in", "{\"status\":\"fail\"}");
        TapForTap.initialize(context, KEY, recorder("app"));
        await(() -> events.size() == 1);
        assertEquals(List.of("app:fail"), events);
        assertFalse(TapForTap.isInitialized);

        // Removing the override restores the default ok reply, and this call produces the second
        // check-in.
        responses.remove("check-in");
        initialize();
        assertEquals(2, hitsTo("check-in").size());
    }

    @Test
    public void registeredProvidersAndPluginsAreInitializedAndBrokenOnesDropped() throws Exception {
        initialized.clear();
        // Mixed input: a working provider given twice, a plugin, a provider whose initialize
        // throws, and String, which is neither. The expected result is each working class
        // initialized once in the given order and the broken and foreign classes dropped.
        TapForTap.initialize(context, KEY, RecordingProvider.class, RecordingPlugin.class,
                BrokenProvider.class, RecordingProvider.class, String.class);
        await(() -> TapForTap.isInitialized);

        assertEquals(List.of("provider", "plugin"), initialized);
        List<String> names = new ArrayList<>();
        for (AdProvider provider : TapForTap.getAdProviderClasses()) {
            names.add(provider.getClass().getSimpleName());
        }
        // Names from the registered instances show the duplicate kept once, the broken one absent,
        // and TapForTapAdProvider listed after the registered provider.
        assertEquals(List.of("RecordingProvider", "TapForTapAdProvider"), names);
        assertNotNull(awaitHit("check-in", 1));
    }
}
