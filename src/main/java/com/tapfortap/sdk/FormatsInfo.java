/*
 * Adds the formats the SDK can render to a request's JSON under "formats", in the order html,
 * file_url, image_url.
 */
package com.tapfortap.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad formats this SDK can render.
 */
class FormatsInfo {
    static void addTo(JSONObject json) throws JSONException {
        json.put("formats", new JSONArray().put("html").put("file_url").put("image_url"));
    }
}
