/*
 * Stand-in for Google Play services' ConnectionResult (Play services are not served). The
 * stand-in services never fail, so no result carries a resolution.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    /**
     * Always false; in Play services, it is true when a resolution intent is attached.
     */
    public boolean hasResolution() {
        return false;
    }
}
