/*
 * Defines the app's custom permission name strings as constants inside a nested permission class,
 * following the layout of Android's own Manifest.
 */
package co.com.allevo.gospecialconductor;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "co.com.allevo.gospecialconductor.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "co.com.allevo.gospecialconductor.permission.MAPS_RECEIVE";
    public static final String gospecialconductor = "co.com.allevo.gospecialconductor";
  }
}
