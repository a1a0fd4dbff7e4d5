/*
 * Holds the user fields the app sets through TapForTap, each as a string in its own
 * MutableVariable, and addTo writes them into a request's JSON. ConfigurationTest shows each value
 * reaching one request and being absent from the next.
 */
package com.tapfortap.sdk;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the app tells about its user. Each value is sent with the next request after it is set.
 */
class UserInfo {
    private static final InfoHelpers.MutableVariable yearOfBirth = new InfoHelpers.MutableVariable("year_of_birth");
    private static final InfoHelpers.MutableVariable gender = new InfoHelpers.MutableVariable("gender");
    private static final InfoHelpers.MutableVariable location = new InfoHelpers.MutableVariable("location");
    private static final InfoHelpers.MutableVariable userAccountId = new InfoHelpers.MutableVariable("user_account_id");

    static void setYearOfBirth(int year) {
        // The year 1990 is stored as "1990".
        yearOfBirth.setValue(String.valueOf(year));
    }

    static void setGender(TapForTap.Gender value) {
        gender.setValue(value.getName());
    }

    static void setLocation(Location value) {
        // Latitude 12.5 and longitude -3.25 become "12.5,-3.25"; a null location throws before
        // anything is stored.
        location.setValue(value.getLatitude() + "," + value.getLongitude());
    }

    static void setUserAccountId(String value) {
        userAccountId.setValue(value);
    }

    static void addTo(JSONObject json) throws JSONException {
        yearOfBirth.addTo(json);
        gender.addTo(json);
        location.addTo(json);
        userAccountId.addTo(json);
    }
}
