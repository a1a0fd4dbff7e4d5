package com.tapfortap.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buffers events in SharedPreferences, keyed by timestamp and number, and sends them to the
 * server in batches.
 */
final class EventLogger {
    private static final String TAG = EventLogger.class.getName();

    private static final String SHARED_PREFERENCES_NAME = "com.tapfortap.action_logger";
    /**
     * This is the number of stored events that triggers a send without forcing.
     */
    private static final int BUFFER_SIZE = 10;

    private static SharedPreferences sharedPreferences;
    /**
     * Guards every read and write of the stored events, so a batch's read-and-remove cannot
     * interleave with a new event or a restore.
     */
    private static final Object sharedPreferencesLock = new Object();
    /**
     * Counts the events logged by this process, under sharedPreferencesLock.
     */
    private static long eventNumber = 0;

    /**
     * Category
     * IN_APP_PURCHASE - "In app purchase" category
     */
    public enum Category {
        IN_APP_PURCHASE("In app purchase");

        private final String name;

        Category(String name) {
            this.name = name;
        }

        String getName() {
            return name;
        }
    }

    /**
     * Initialize the actions logger.  Send any existing logs to the server.
     *
     * @param context the context calling the method
     */
    static void initialize(Context context) {
        sharedPreferences = context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Forced, so events left from earlier runs are sent even when there are fewer than
        // BUFFER_SIZE. An empty store still starts a request with no events.
        sendLoggedActions(true);
    }

    /**
     * Logs an event with a name and value to the server.
     *
     * @param category Category enum value
     * @param value    The value of the event
     */
    public static void logEvent(Category category, String value) {
        EventLogger.logEvent(category.getName(), value);
    }

    /**
     * Logs an event with a name and value to the server.
     *
     * @param name  The name of the event
     * @param value The value of the event
     */
    public static void logEvent(String name, String value) {
        synchronized (sharedPreferencesLock) {
            JSONObject json = new JSONObject();
            // The key is the millisecond timestamp with a running number, so two events logged in
            // the same millisecond keep keys of their own.
            String timestamp = String.valueOf(System.currentTimeMillis());
            String key = timestamp + "-" + eventNumber++;
            try {
                json.put("timestamp", timestamp);
                json.put("name", name);
                json.put("value", value);
            } catch (JSONException e) {
                TapForTapLog.d(TAG, "Failed to addTo action.", e);
                return;
            }
            sharedPreferences.edit().putString(key, json.toString()).commit();
        }
        // This is called outside the lock, because sendLoggedActions takes the lock itself.
        sendLoggedActions(false);
    }

    /**
     * Sends all the stored actions as json to the server.  If the force argument is false, the logs will
     * only be sent if there are at least BUFFER_SIZE events to report.  The logs are cleared from
     * shared preferences after being read.  If the request fails, they will be added back into the shared
     * preferences store.
     *
     * @param force  whether or not to force the sending of the requests or wait until BUFFER_SIZE is hit.
     */
    private static void sendLoggedActions(boolean force) {
        final Map<String, String> actions = new HashMap<>();
        synchronized (sharedPreferencesLock) {
            Map<String, ?> logs = sharedPreferences.getAll();
            if (force || logs.size() >= BUFFER_SIZE) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                for (Map.Entry<String, ?> log : sharedPreferences.getAll().entrySet()) {
                    // The cast holds because logEvent only ever stores strings.
                    actions.put(log.getKey(), (String) log.getValue());
                    // Events are removed before sending, so concurrent callers cannot send the
                    // same events twice.
                    editor.remove(log.getKey());
                }
                editor.commit();
            } else {
                return;
            }
        }

        EventLoggerRequest.startRequest(actions, new EventLoggerRequest.ResponseListener() {
            @Override
            public void onSuccess() {
                TapForTapLog.v(TAG, "onSuccess");
            }

            @Override
            public void onFailure(String detail, Throwable cause) {
                    /* Unable to send actions to the server, so resave them in sharedPreferences */
                synchronized (EventLogger.sharedPreferencesLock) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    for (Map.Entry<String, String> action : actions.entrySet()) {
                        editor.putString(action.getKey(), action.getValue());
                    }
                    editor.commit();
                }
            }
        });
    }

}
