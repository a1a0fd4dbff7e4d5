/*
 * Carries out one ApiRequest in the background. It checks the request's hook and the disabled
 * flag, builds a JSON payload and headers, posts them with OkHttp, and parses the JSON reply. A
 * reply with status "fail" is reported as a failure, assets that come with the reply are stored
 * through AssetManager, and the rest goes to the request's onSuccess. Each stage that fails calls
 * onFailure once and returns, so no later stage runs.
 */
package com.tapfortap.sdk;

import android.os.AsyncTask;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class ApiRequestTask extends AsyncTask<ApiRequest, Void, Void> {

    private static final String TAG = ApiRequestTask.class.getName();

    @Override
    protected Void doInBackground(ApiRequest... params) {
        // Only the first request passed to execute is handled.
        ApiRequest request = params[0];
        boolean continueRequest = request.onBeforeRequest();
        if (!continueRequest) {
            return null;
        }
        if (TapForTap.isDisabled()) {
            TapForTapLog.e(TAG, "Tap for Tap is disabled.");
            request.onFailure("Tap for Tap is disabled.", new Exception("Tap for Tap is disabled."));
            return null;
        }

        // A new client is made for each request, so no connection state is shared between tasks.
        OkHttpClient client = new OkHttpClient();
        Request postRequest;
        try {
            postRequest = getPostRequest(request);
        } catch (Exception e) {
            TapForTapLog.e(TAG, "Failed to create post request.");
            request.onFailure("Failed to create post request.", e);
            return null;
        }
        Response response;
        try {
            response = client.newCall(postRequest).execute();
        } catch (Exception e) {
            TapForTapLog.e(TAG, "Failed to execute post request.");
            request.onFailure("Failed to execute post request.", e);
            return null;
        }

        try {
            // A body that is not JSON, or a reply without a "status" key, throws here and is
            // reported as "Failed to read response.".
            String responseString = response.body().string();
            JSONObject responseJSON = new JSONObject(responseString);

            if (responseJSON.getString("status").equals("fail")) {
                TapForTapLog.e(TAG, "Failed to request ad. Server returned status:fail.");
                // The throwable passed on is null here, unlike the other failure paths.
                request.onFailure("Failed to request ad.", null);
                return null;
            }

            // Assets are written before onSuccess runs. A reply that has "assets" but no
            // "asset_version" throws and ends up in the catch below.
            if (responseJSON.has("assets")) {
                AssetManager.writeAssets(responseJSON.getString("asset_version"), responseJSON.getJSONObject("assets"));
            }
            // Exceptions thrown inside onSuccess are caught below as well, so onFailure can follow
            // an onSuccess that had already started.
            request.onSuccess(responseJSON);
        } catch (Exception e) {
            TapForTapLog.e(TAG, "Failed to read response.", e);
            request.onFailure("Failed to read response.", e);
            return null;
        }

        return null;
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * The common fields are built first and the request's own addTo runs after them, then the
     * whole object is sent as a UTF-8 JSON body.
     */
    private Request getPostRequest(ApiRequest request) throws JSONException, UnsupportedEncodingException {
        JSONObject payload = createJSONPayload(request);
        request.addTo(payload);
        RequestBody body = RequestBody.create(JSON, payload.toString());
        return new Request.Builder()
                .url(request.getPath())
                .headers(getHeaders())
                .post(body)
                .build();

    }

    /**
     * The "test" key is sent only in test mode. If the asset version cannot be read, an empty
     * string is sent in its place. Device, id and user details are nested under "device" rather
     * than placed at the top level.
     */
    private JSONObject createJSONPayload(ApiRequest request) throws JSONException {
        JSONObject payload = new JSONObject();
        if (TapForTap.isInTestMode()) {
            payload.put("test", true);
        }
        payload.put("format", "json");
        payload.put("platform_id", TapForTap.PLATFORM_ID);
        payload.put("api_key", TapForTap.getApiKey());
        payload.put("sdk_version", TapForTap.SDK_VERSION);
        payload.put("plugin", TapForTap.PLUGIN);
        payload.put("plugin_version", TapForTap.PLUGIN_VERSION);
        payload.put("bundle_id", IdInfo.getPackageName());
        try {
            payload.put("asset_version", AssetManager.getVersion());
        } catch (IOException e) {
            payload.put("asset_version", "");
        }
        payload.put("orientation", DeviceInfo.getOrientation());
        FormatsInfo.addTo(payload);
        JSONObject device = new JSONObject();
        IdInfo.addTo(device);
        DeviceInfo.addTo(device);
        UserInfo.addTo(device);
        payload.put("device", device);

        // Parameter values that are neither Integer nor String are dropped. For example, {"zone":
        // "a", "count": 3, "flag": true} sends zone and count but not flag. Keys that match common
        // fields such as "format" replace them.
        if (request instanceof AdRequest) {
            HashMap<String, Object> data = ((AdRequest) request).getParams();
            for (String key : data.keySet()) {
                if (data.get(key) instanceof Integer) {
                    Integer value = (Integer) data.get(key);
                    payload.put(key, value);
                }
                if (data.get(key) instanceof String) {
                    String value = (String) data.get(key);
                    payload.put(key, value);
                }
            }
        }
        return payload;
    }

    private Headers getHeaders() {
        Headers.Builder headerBuilder = new Headers.Builder();
        headerBuilder.add("X-TFT-API-Key", TapForTap.getApiKey());
        headerBuilder.add("X-TFT-Bundle", IdInfo.getPackageName());
        headerBuilder.add("X-TFT-Platform-Id", TapForTap.PLATFORM_ID);
        headerBuilder.add("X-TFT-SDK", TapForTap.SDK_VERSION);
        // The plugin headers are sent only when PLUGIN is set to something other than "android".
        // The payload, by contrast, always carries the plugin fields.
        if (TapForTap.PLUGIN != null && !TapForTap.PLUGIN.equals("android")) {
            headerBuilder.add("X-TFT-Plugin", TapForTap.PLUGIN);
            headerBuilder.add("X-TFT-Plugin-Version", TapForTap.PLUGIN_VERSION);
        }
        // Uses the same empty-string fallback as the payload, so the header is always present.
        try {
            headerBuilder.add("X-TFT-Asset-Version", AssetManager.getVersion());
        } catch (IOException e) {
            headerBuilder.add("X-TFT-Asset-Version", "");
        }
        return headerBuilder.build();
    }

}
