/*
 * Builds server URLs from a switchable base and hands app-store links to the store app.
 * configureForProduction and configureForDevelopment swap the base that every later getUriForPath
 * call uses.
 */
package com.tapfortap.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class URIUtils {
    private static final String PRODUCTION_URL = "https://adsdk.example/";
    private static final String DEVELOPMENT_URL = "http://localhost:3000/";
    private static final String STORE_DETAILS = "play.google.com/store/apps/details";

    static String baseUrl = PRODUCTION_URL;

    static void configureForProduction() {
        baseUrl = PRODUCTION_URL;
    }

    static void configureForDevelopment() {
        baseUrl = DEVELOPMENT_URL;
    }

    static String getUriForPath(String path) {
        // Plain concatenation: the base ends in a slash, so paths are given without one, e.g.
        // "check-in".
        return baseUrl + path;
    }

    /**
     * Opens a market: link or a store details link in the app store app. Returns false for any
     * other url, or when no store app can open it.
     */
    static boolean loadUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        // The store check is a substring test on the whole url, so a store details link matches
        // whatever its scheme.
        if (!"market".equals(uri.getScheme()) && !url.contains(STORE_DETAILS)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + uri.getEncodedQuery()));
        intent.setPackage("com.android.vending");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
