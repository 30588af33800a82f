/*
 * Stand-in for the Maps API's Marker: what it shows, and the map's list that remove() takes it
 * off.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    public final LatLng position;
    public final String title;
    public final String snippet;
    private final List<Marker> map;

    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public void remove() {
        map.remove(this);
    }
}
