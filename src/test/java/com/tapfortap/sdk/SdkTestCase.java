/*
 * Base class for the SDK's Robolectric tests. Before each test it resets the SDK's static state by
 * reflection, starts a MockWebServer whose dispatcher records every request as a Hit and answers
 * from the responses map by path, and points URIUtils.baseUrl at it; the server is shut down
 * afterwards. Tests call the SDK, wait with await, which idles the main looper while polling, then
 * read hits, while listeners record into events. Reply overrides must be in responses before the
 * request they affect is sent.
 */
package com.tapfortap.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test against a MockWebServer on this machine, in the development environment, with
 * the SDK's static state as a fresh process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    static final String KEY = "test-key";

    /** A request the server received: its path without the leading slash, query and body. */
    static class Hit {
        final String path;
        final String query;
        final String body;
        final RecordedRequest request;

        Hit(RecordedRequest request) {
            // getPath holds "/path?query"; the leading slash is dropped and the split stops at the
            // first "?", so "/pixel?a=1&b=2" gives path "pixel" and query "a=1&b=2", and a path
            // without a query gets an empty query.
            String[] parts = request.getPath().substring(1).split("\\?", 2);
            this.path = parts[0];
            this.query = parts.length > 1 ? parts[1] : "";
            // The body is read once here, since readUtf8 drains the buffer; json() parses this
            // stored string.
            this.body = request.getBody().readUtf8();
            this.request = request;
        }

        /**
         * Throws when the body is not JSON, such as the empty body of a GET.
         */
        JSONObject json() throws Exception {
            return new JSONObject(body);
        }
    }

    final Application context = RuntimeEnvironment.getApplication();
    /**
     * Maps a path without its leading slash to a reply body; concurrent because the dispatcher
     * thread reads it while the test writes.
     */
    final Map<String, String> responses = new ConcurrentHashMap<>();
    /**
     * Requests in arrival order, added from the server thread and read from the test thread.
     */
    final List<Hit> hits = new CopyOnWriteArrayList<>();
    final List<String> events = new CopyOnWriteArrayList<>();
    MockWebServer server;

    @Before
    public void startServer() throws Exception {
        resetSdk();
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                Hit hit = new Hit(request);
                hits.add(hit);
                String body = responses.get(hit.path);
                // Paths with no entry get a bare ok status, which is enough for a check-in to
                // succeed.
                return new MockResponse().setBody(body != null ? body : "{\"status\":\"ok\"}");
            }
        });
        server.start();
        TapForTap.setEnvironment("development");
        URIUtils.baseUrl = server.url("/").toString();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Restores the state a new process would hold: no key, neither initializing nor initialized,
     * no registered providers, plugins or response listeners, and "tapfortap" as the only
     * preferred SDK for break, rescue and reward ads, so no test sees another's state.
     */
    static void resetSdk() throws Exception {
        setStatic(TapForTap.class, "apiKey", null);
        setStatic(TapForTap.class, "testMode", false);
        setStatic(TapForTap.class, "disabled", false);
        setStatic(TapForTap.class, "isInitializing", false);
        TapForTap.isInitialized = false;
        TapForTap.getAdProviderClasses().clear();
        ((List<?>) getStatic(TapForTap.class, "pluginClasses")).clear();
        ((List<?>) getStatic(TapForTap.class, "responseListeners")).clear();
        JSONArray tapfortap = new JSONArray().put("tapfortap");
        BreakAd.setPreferredSDKs(tapfortap);
        RescueAd.setPreferredSDKs(tapfortap);
        RewardAd.setPreferredSDKs(tapfortap);
        AdvertisingIdClient.setDeviceInfo(null);
        setStatic(IdInfo.class, "limitAdTrackingEnabled", false);
        IdInfo.packageName = null;
        // appVersion is held in an InfoHelpers.OneShotVariable; its private gotten flag is set
        // back to false so no earlier test's result is carried over.
        Field gotten = InfoHelpers.OneShotVariable.class.getDeclaredField("gotten");
        gotten.setAccessible(true);
        gotten.set(getStatic(IdInfo.class, "appVersion"), false);
        // DiskCache starts each test with a cache directory and a size of zero.
        setStatic(DiskCache.class, "hasCacheDir", true);
        setStatic(DiskCache.class, "size", 0L);
    }

    /**
     * Also reaches private fields; a null receiver is how static fields are set by reflection.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            // Idling runs tasks posted to the main looper, where the SDK's callbacks are delivered
            // under Robolectric; the short sleep lets the server and background threads move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs anything posted by the work that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<Hit> hitsTo(String path) {
        List<Hit> matching = new ArrayList<>();
        for (Hit hit : hits) {
            if (hit.path.equals(path)) {
                matching.add(hit);
            }
        }
        return matching;
    }

    /** Waits for the n-th request (counting from 1) to the path and returns it. */
    Hit awaitHit(final String path, final int n) throws Exception {
        // n counts from 1, so awaitHit("ad/interstitial", 2) waits for two requests there and
        // returns the second.
        await(() -> hitsTo(path).size() >= n);
        return hitsTo(path).get(n - 1);
    }

    /**
     * Uses the overload without a listener and waits for isInitialized, so callers can request ads
     * right after it returns.
     */
    void initialize() throws Exception {
        TapForTap.initialize(context, KEY);
        await(() -> TapForTap.isInitialized);
    }

    /**
     * Joins ad objects into one reply with a refresh of 60; adResponse(a, b) gives "ads":[a,b],
     * and no arguments give an empty array.
     */
    static String adResponse(String... ads) {
        return "{\"status\":\"ok\",\"refresh\":60,\"ads\":[" + String.join(",", ads) + "]}";
    }
}
