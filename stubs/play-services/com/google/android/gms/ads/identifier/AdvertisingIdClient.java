// Stand-in for Google Play services' advertising id client, which no registry here serves.
// It answers as a device without Play services (not available) unless a test hands it an Info.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {
    private static Info deviceInfo;

    /** For tests: the Info this device answers with; null answers "not available". */
    public static void setDeviceInfo(Info info) {
        deviceInfo = info;
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        if (deviceInfo == null) {
            throw new GooglePlayServicesNotAvailableException();
        }
        return deviceInfo;
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
