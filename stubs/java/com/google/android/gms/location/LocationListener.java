/*
 * Stand-in for Play services' fused LocationListener. It extends the framework's listener so
 * that the stand-in FusedLocationProviderApi can hand it straight to LocationManager.
 */
package com.google.android.gms.location;

public interface LocationListener extends android.location.LocationListener {
}
