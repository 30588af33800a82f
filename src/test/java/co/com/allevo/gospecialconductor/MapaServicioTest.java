/*
 * Checks the service map screen built from service 501's intent. The map's first marker must be
 * the passenger at the pickup coordinates with the address as snippet, and the second must be the
 * driver at the latest GPS fix. When a later fix arrives, the driver's marker must move rather
 * than a third marker appear.
 */
package co.com.allevo.gospecialconductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MapaServicioTest extends ConServidor {

    private static void verMarcador(Marker marcador, String titulo, double latitud, double longitud) {
        assertEquals(titulo, marcador.title);
        // A tolerance of 1e-9 lets the coordinates survive double arithmetic.
        assertEquals(latitud, marcador.position.latitude, 1e-9);
        assertEquals(longitud, marcador.position.longitude, 1e-9);
    }

    @Test
    public void muestraAlPasajeroYAlTaxista() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix is reported before the screen exists, and the driver's marker must still show it
        // once the screen opens.
        ubicar(4.60, -74.08);
        ActivityController<MapaServicio> controlador = Robolectric.buildActivity(MapaServicio.class,
                ServicioTest.servicio501().setClass(RuntimeEnvironment.getApplication(), MapaServicio.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap mapa = ((MapFragment) controlador.get().getFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(2, mapa.markers.size());
        verMarcador(mapa.markers.get(0), "Carlos Mejia", 4.6243, -74.0636);
        assertEquals("Cra. 7 # 32 16", mapa.markers.get(0).snippet);
        verMarcador(mapa.markers.get(1), "Taxista", 4.60, -74.08);

        // Under Robolectric, SystemClock.sleep advances the emulated clock ten seconds without a
        // real wait, so the next fix counts as later.
        android.os.SystemClock.sleep(10000);
        ubicar(4.61, -74.07);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, mapa.markers.size());
        verMarcador(mapa.markers.get(1), "Taxista", 4.61, -74.07);

        // Back must finish the screen before the controller tears it down.
        controlador.get().onBackPressed();
        assertTrue(controlador.get().isFinishing());
        controlador.pause().stop().destroy();
    }
}
