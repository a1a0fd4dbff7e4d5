/*
 * Gates Android logging on the app's debuggable flag, which initialize reads once from the
 * application info; i, w and e ignore the flag.
 */
package com.tapfortap.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The SDK's log. Debug and verbose lines are written only for debuggable apps; warnings and errors
 * always are.
 */
class TapForTapLog {
    /**
     * False until initialize runs, so verbose and debug lines logged before that are dropped even
     * in debuggable apps.
     */
    private static boolean debuggable = false;

    static void initialize(Context context) {
        // The flag is a single bit of ApplicationInfo.flags, so any nonzero result of the mask
        // means the build is debuggable.
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    static void v(String tag, String msg) {
        if (debuggable) Log.v(tag, msg);
    }

    static void d(String tag, String msg) {
        if (debuggable) Log.d(tag, msg);
    }

    static void d(String tag, String msg, Throwable throwable) {
        if (debuggable) Log.d(tag, msg, throwable);
    }

    static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
