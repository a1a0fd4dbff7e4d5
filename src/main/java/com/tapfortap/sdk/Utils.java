/*
 * Small shared helpers for posting to the main thread, locating and sizing the image cache,
 * copying streams, and reading the display size.
 */
package com.tapfortap.sdk;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Utils {
    /**
     * 10 * 1024 * 1024 is 10,485,760 bytes, the value cacheSize reports.
     */
    private static final long CACHE_SIZE = 10 * 1024 * 1024;

    static void postToMainLooper(Runnable runnable) {
        // A Handler on the main Looper runs the runnable on the UI thread, whichever thread posts
        // it.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The image cache folder inside the app's cache dir, or null when the app has none.
     */
    static File getCacheDir(Context context) {
        File cacheDir = context.getCacheDir();
        return cacheDir == null ? null : new File(cacheDir, "tft-images");
    }

    static long cacheSize() {
        return CACHE_SIZE;
    }

    /**
     * Copies everything from in to out, flushes out and closes both. Returns the bytes copied.
     */
    static long copyStream(InputStream in, OutputStream out) throws IOException {
        // A long total allows copies larger than the int range of a single read.
        long total = 0;
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
            }
            out.flush();
        } finally {
            // The finally block closes both streams even when a read or write throws, so callers
            // must not use either stream afterwards.
            in.close();
            out.close();
        }
        return total;
    }

    static Point getDisplaySize(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size;
    }
}
