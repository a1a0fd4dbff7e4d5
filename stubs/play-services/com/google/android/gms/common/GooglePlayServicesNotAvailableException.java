// Stand-in for Google Play services' exception of the same name (see AdvertisingIdClient).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
