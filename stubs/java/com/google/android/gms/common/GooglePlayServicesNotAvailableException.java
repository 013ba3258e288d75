// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesNotAvailableException.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(int errorCode) {
        // The code goes only into the message here; the real exception also keeps it in its
        // errorCode field.
        super("Google Play services not available: " + errorCode);
    }
}
