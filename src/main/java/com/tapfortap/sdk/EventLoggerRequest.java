package com.tapfortap.sdk;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a batch of stored events to the "events" API path.
 */
class EventLoggerRequest extends ApiRequest {

    private static final String TAG = EventLoggerRequest.class.getName();
    private static final String EVENT_PATH = "events";

    private final Map<String, String> events;
    private final ResponseListener responseListener;

    interface ResponseListener {
        void onSuccess();
        void onFailure(String detail, Throwable t);
    }

    static void startRequest(Map<String,String> events, ResponseListener listener) {
        EventLoggerRequest request = new EventLoggerRequest(events, listener);
        ApiRequest.submit(request);
    }

    /**
     * EventLoggerRequest Constructor
     *
     * @param events map containing events to be logged.  The keys are the timestamp and a number, the values are stringified json.
     */
    private EventLoggerRequest(Map<String, String> events, ResponseListener listener) {
        super(EVENT_PATH);
        this.events = events;
        this.responseListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JSONObject addTo(JSONObject json) throws JSONException {
        JSONArray eventsArray = new JSONArray();
        // Only the values are sent and the keys are dropped. Each value already carries
        // its own "timestamp" field, and each goes into the array as a JSON string, not a nested
        // object.
        for (String event : events.values()) {
            eventsArray.put(event);
        }

        json.put("events", eventsArray);

        return json;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void onSuccess(JSONObject json) {
        // This forwards to the listener, which for EventLogger re-stores the events on failure.
        responseListener.onSuccess();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void onFailure(String detail, Throwable cause) {
        responseListener.onFailure(detail, cause);
    }
}
