// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesRepairableException (declared by AdvertisingIdClient; the stand-in never throws it).
package com.google.android.gms.common;

/**
 * Has no status code or Intent, unlike Play services.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
