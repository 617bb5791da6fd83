/* Stand-in for Google Play services' exception: the device has no usable Play services. */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
