/*
 * Base for server requests that ApiRequestTask carries out. submit starts the task from the main
 * looper. Subclasses can add payload fields through addTo, cancel the request through
 * onBeforeRequest, and receive the result through onSuccess or onFailure.
 */
package com.tapfortap.sdk;

import android.os.AsyncTask;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

abstract class ApiRequest {

    /**
     * From API 14 on, the thread-pool executor lets several requests run in parallel. Below that
     * level, plain execute is used.
     */
    static void submit(final ApiRequest apiRequest) {
        Utils.postToMainLooper(new Runnable() {
            @Override
            public void run() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    new ApiRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiRequest);
                } else {
                    new ApiRequestTask().execute(apiRequest);
                }
            }
        });

    }

    private final String path;

    ApiRequest(String path) {
        // The stored path is already the full URI from URIUtils, and ApiRequestTask uses it
        // unchanged as the POST URL.
        this.path = URIUtils.getUriForPath(path);
    }

    String getPath() {
        return path;
    }

    /**
     * The default adds nothing. Fields that a subclass adds here are written after the common
     * payload, so they replace common keys with the same name.
     */
    JSONObject addTo(JSONObject receiver) throws JSONException {
        return receiver;
    }

    abstract void onSuccess(JSONObject responseJSON) throws JSONException;

    abstract void onFailure(String message, Throwable exception);

    /**
     * Returning false makes ApiRequestTask drop the request with no onSuccess or onFailure call.
     */
    boolean onBeforeRequest() {
        return true;
    }

}
