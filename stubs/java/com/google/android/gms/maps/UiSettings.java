/*
 * Stand-in for the Maps API's UiSettings: there are no map controls to show.
 */
package com.google.android.gms.maps;

public class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
