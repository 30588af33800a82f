/*
 * Stand-in for the Maps API's BitmapDescriptor: the drawable a marker is drawn with.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
}
