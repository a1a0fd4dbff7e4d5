package com.tapfortap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/** What the SDK keeps on the device: server assets, the image cache and the event log. */
public class StoreTest extends SdkTestCase {
    static final String BODY_400 = "x".repeat(400);

    String image(String name) {
        responses.put("images/" + name, BODY_400);
        return server.url("/images/" + name).toString();
    }

    @Test
    public void checkInAssetsAreStoredAndTheirVersionSentWithEveryRequest() throws Exception {
        responses.put("check-in", "{\"status\":\"ok\",\"asset_version\":\"7\",\"assets\":{\"interstitial.js\":\"function render(r){}\"}}");
        initialize();
        assertEquals("function render(r){}",
                new String(Files.readAllBytes(new File(AssetManager.getAssetFor("interstitial.js")).toPath())));

        ImpressionRequest.start(java.util.List.of("a"));
        Hit next = awaitHit("impressions", 1);
        assertEquals("7", next.json().getString("asset_version"));
        assertEquals("7", next.request.getHeader("X-TFT-Asset-Version"));

        try {
            AssetManager.getAssetFor("../escaped.js");
            org.junit.Assert.fail("an asset name outside the cache directory was accepted");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void aNewSdkVersionResetsTheAssetVersion() throws Exception {
        File assets = new File(context.getCacheDir(), "tft-assets");
        assets.mkdirs();
        try (FileWriter writer = new FileWriter(new File(assets, "tft-version"))) {
            writer.write("7");
        }
        SharedPreferences prefs = context.getSharedPreferences("com.tapfortap.PREFERENCES", 0);
        prefs.edit().putString("com.tapfortap.SDK_VERSION", TapForTap.SDK_VERSION).commit();
        initialize();
        assertEquals("7", awaitHit("check-in", 1).json().getString("asset_version"));

        resetSdk();
        prefs.edit().putString("com.tapfortap.SDK_VERSION", "4.1.0").commit();
        TapForTap.initialize(context, KEY);
        assertEquals("0", awaitHit("check-in", 2).json().getString("asset_version"));
        assertEquals(TapForTap.SDK_VERSION, prefs.getString("com.tapfortap.SDK_VERSION", null));
    }

    @Test
    public void imagesAreDownloadedOnceThenServedFromTheCache() throws Exception {
        DiskCache.initialize(new File(context.getCacheDir(), "images"), 1000);
        String url = image("a.png");
        String path = DiskCache.get(url);
        assertEquals(BODY_400, new String(Files.readAllBytes(new File(path).toPath())));
        assertEquals(path, DiskCache.get(url));
        assertEquals(1, hitsTo("images/a.png").size());

        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setChunkedBody(BODY_400, 100)
                        .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
            }
        });
        String broken = server.url("/images/broken.png").toString();
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                DiskCache.get(broken);
                fail("a download that broke off was taken for a cached image");
            } catch (IOException expected) {
            }
        }

        DiskCache.initialize(null, 1000);
        assertNull(DiskCache.get(url));
    }

    @Test
    public void leastRecentlyUsedImagesArePrunedToTheLimit() throws Exception {
        DiskCache.initialize(new File(context.getCacheDir(), "images"), 1000);
        File a = new File(DiskCache.get(image("a.png")));
        File b = new File(DiskCache.get(image("b.png")));
        a.setLastModified(1000);
        b.setLastModified(2000);
        DiskCache.get(image("a.png"));
        File c = new File(DiskCache.get(image("c.png")));

        assertFalse(b.exists());
        assertTrue(a.exists());
        assertTrue(c.exists());

        File d = new File(DiskCache.get(image("d.png")));
        assertTrue(d.exists());
        assertEquals(2, d.getParentFile().listFiles().length);
    }

    void logEvents(int count) {
        for (int i = 0; i < count; i++) {
            EventLogger.logEvent(EventLogger.Category.IN_APP_PURCHASE, "item-" + i);
        }
    }

    @Test
    public void tenLoggedEventsGoToTheServerInOneBatch() throws Exception {
        initialize();
        awaitHit("events", 1);
        logEvents(9);
        Thread.sleep(100);
        assertEquals(1, hitsTo("events").size());

        logEvents(1);
        String event = awaitHit("events", 2).json().getJSONArray("events").getString(0);
        assertEquals(10, hitsTo("events").get(1).json().getJSONArray("events").length());
        assertTrue(event.contains("\"name\":\"In app purchase\""));
    }

    @Test
    public void eventsOfAFailedBatchAreKeptAndSentAtTheNextInitialize() throws Exception {
        responses.put("events", "{\"status\":\"fail\"}");
        initialize();
        awaitHit("events", 1);
        logEvents(10);
        awaitHit("events", 2);
        SharedPreferences store = context.getSharedPreferences("com.tapfortap.action_logger", Context.MODE_PRIVATE);
        await(() -> store.getAll().size() == 10);

        responses.remove("events");
        EventLogger.initialize(context);
        assertEquals(10, awaitHit("events", 3).json().getJSONArray("events").length());
        await(() -> store.getAll().isEmpty());
    }
}
