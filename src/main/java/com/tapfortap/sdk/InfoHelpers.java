package com.tapfortap.sdk;

import org.json.JSONException;
import org.json.JSONObject;

class InfoHelpers {

  abstract static class OneShotVariable {
    private final String name;
    private boolean gotten = false;

    OneShotVariable(String name) {
      this.name = name;
    }

    // Subclasses must override with logic to get the variable value.
    abstract String get();

    // Add the variable if it was never added before.
    // Only get it through this function to maintain one-shot-ness.
    void addTo(JSONObject json) throws JSONException {
      // gotten is set only after a successful put, so if get or put throws, the value is tried
      // again on the next call.
      if (!gotten) {
        String value = get();
        json.put(name, value);
        gotten = true;
      }
    }
  }

  public static class MutableVariable {
    private String value;
    private final String name;
    private boolean isNew = false;

    public MutableVariable(String name) {
      this.name = name;
    }

    public void setValue(String value) {
      this.value = value;
      isNew = true;
    }

    public String getValue() {
      return value;
    }

    /**
     * The value is sent only after setValue. Setting the same value again still resends it once.
     */
    public void addTo(JSONObject json) throws JSONException {
      if (isNew) {
        json.put(name, value);
        isNew = false;
      }
    }
  }
}
