/*
 * Tests the Bienvenido screen against the BackEnd server. Each test first writes a signed-in
 * session for driver code 15 to DATOS_USUARIO and only then builds the activity, so the session
 * must be written before setup. The work state string decides the turn button: "10" is orange, "3"
 * green and "4" red. Tapping the button toggles the state in both the preferences and the server,
 * while a blocked driver changes neither. Other tests cover position reports and their stop, the
 * mock-location setting, sign-out, exit to home, taking a listed service, and image sample sizes.
 */
package co.com.allevo.gospecialconductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BienvenidoTest extends ConServidor {

    /** Bienvenido for Ana Rojas (code 15), signed in with the given work state. */
    private static ActivityController<Bienvenido> controlar(String estadoTrabajo) {
        // commit writes synchronously, so the session is already stored when setup runs onCreate.
        datos().edit().putString("CODIGO", "15").putString("NOMBRE", "Ana Rojas").putString("CELULAR", "3001234567")
                .putString("ESTADO", "ACTIVO").putString("PLACA", "ABC123").putString("ESTADO_TRABAJO", estadoTrabajo).commit();
        // setup runs create, start, resume and visible, so the returned controller's activity is
        // fully on screen.
        return Robolectric.buildActivity(Bienvenido.class).setup();
    }

    private static Bienvenido abrir(String estadoTrabajo) {
        return controlar(estadoTrabajo).get();
    }

    private static void verBoton(Bienvenido bienvenido, int imagen, int color) {
        ImageView boton = (ImageView) bienvenido.findViewById(R.id.btn_enturnar);
        // getCreatedFromResId reports which drawable resource the image was loaded from, so the
        // button is checked by resource id and colour rather than by pixels.
        assertEquals(imagen, shadowOf(boton.getDrawable()).getCreatedFromResId());
        assertEquals(bienvenido.getColor(color), ((ColorDrawable) boton.getBackground()).getColor());
    }

    @Test
    public void elBotonMuestraElEstadoDeTrabajo() {
        verBoton(abrir("10"), R.drawable.btn_ocupado, R.color.orange);
        verBoton(abrir("3"), R.drawable.btn_enturnar, R.color.green);
        verBoton(abrir("4"), R.drawable.btn_bloqueado, R.color.red);
    }

    @Test
    public void cambiaElEstadoDeTrabajoEnElServidor() throws Exception {
        Bienvenido bienvenido = abrir("3");
        // From state 3, one click sets the stored state to 10 at once. The server's copy is waited
        // for, because the test does not assume it lands before the click returns.
        bienvenido.findViewById(R.id.btn_enturnar).performClick();
        assertEquals("10", datos().getString("ESTADO_TRABAJO", null));
        esperar(() -> "10".equals(servidor.taxistas.get("15").estadoTrabajo));
        verBoton(bienvenido, R.drawable.btn_ocupado, R.color.orange);

        // A second click toggles back from 10 to 3, again locally first and then on the server.
        bienvenido.findViewById(R.id.btn_enturnar).performClick();
        assertEquals("3", datos().getString("ESTADO_TRABAJO", null));
        esperar(() -> "3".equals(servidor.taxistas.get("15").estadoTrabajo));
    }

    @Test
    public void unConductorBloqueadoNoCambiaDeEstado() throws Exception {
        abrir("4").findViewById(R.id.btn_enturnar).performClick();
        assertEquals("Usuario bloqueado, por favor contactese con nuestra central", ShadowToast.getTextOfLatestToast());
        // Seeing servicios_disponibles shows the screen has already talked to the server. The
        // missing cambiar_estado_taxista therefore means the blocked click sent nothing, and the
        // server's state for code 15 stays 3.
        esperar(() -> servidor.acciones.contains("servicios_disponibles"));
        assertFalse(servidor.acciones.contains("cambiar_estado_taxista"));
        assertEquals("3", servidor.taxistas.get("15").estadoTrabajo);
    }

    @Test
    public void reportaLaPosicion() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the secure setting mock_location at "0", mock locations are reported as off, so the
        // real fix is expected on the server.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "mock_location", "0");
        ActivityController<Bienvenido> controlador = controlar("3");
        ubicar(4.65, -74.05);
        esperar(() -> "4.65".equals(servidor.taxistas.get("15").latitude));
        assertEquals("-74.05", servidor.taxistas.get("15").longitude);

        // A device without the legacy setting sends the real position too.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "mock_location", null);
        // The looper clock is moved 25 seconds ahead before the next fix, so any time gap the
        // screen keeps between reports has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        ubicar(4.7, -74.05);
        esperar(() -> "4.7".equals(servidor.taxistas.get("15").latitude));

        // Once the screen stops, nothing more is sent.
        controlador.pause().stop();
        // After pause and stop, a new fix, an idle and half a second of real time for any network
        // call must leave the server's latitude at the last value sent, 4.7.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        ubicar(4.8, -74.05);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertEquals("4.7", servidor.taxistas.get("15").latitude);
    }

    @Test
    public void abreSinProveedoresDeUbicacion() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With location turned off on the device, the screen must still open and show the driver's
        // name line.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        assertTrue(textos(abrir("3").findViewById(android.R.id.content)).contains("Nombre: Ana Rojas"));
    }

    @Test
    public void conUbicacionFalsaEnviaCerosYCierraLaSesion() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // mock_location "1" says mock locations are allowed. The screen must then send 0.0 for
        // both coordinates and end the session that is marked open on the server just before.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "mock_location", "1");
        servidor.taxistas.get("15").sesion = true;
        abrir("3");
        ubicar(4.65, -74.05);
        esperar(() -> "0.0".equals(servidor.taxistas.get("15").latitude));
        assertEquals("0.0", servidor.taxistas.get("15").longitude);
        // Fixes keep being reported inside the wait until the server shows the session closed, so
        // the test does not depend on how many reports it takes.
        esperar(() -> {
            ubicar(4.66, -74.06);
            return !servidor.taxistas.get("15").sesion;
        });
        assertEquals(Main.class.getName(), siguientePantalla().getComponent().getClassName());
    }

    @Test
    public void cierraLaSesion() throws Exception {
        // The session is marked open first, so sign-out's effect shows as false afterwards.
        servidor.taxistas.get("15").sesion = true;
        shadowOf(abrir("3")).clickMenuItem(R.id.action_cerrar_sesion);
        assertEquals(Main.class.getName(), siguientePantalla().getComponent().getClassName());
        assertFalse(servidor.taxistas.get("15").sesion);
        // Sign-out resets the stored values to "defecto" and the work state to "2" rather than
        // removing the keys.
        assertEquals("defecto", datos().getString("NOMBRE", null));
        assertEquals("defecto", datos().getString("CODIGO", null));
        assertEquals("2", datos().getString("ESTADO_TRABAJO", null));
    }

    @Test
    public void saleAlInicioYPreguntaAntesDeSalir() throws Exception {
        Bienvenido bienvenido = abrir("3");
        shadowOf(bienvenido).clickMenuItem(R.id.action_salir);
        // The exit menu item starts the home screen instead of only finishing the activity.
        assertTrue(siguientePantalla().hasCategory(Intent.CATEGORY_HOME));

        bienvenido.onBackPressed();
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("¿Desea salir de la aplicacion?", shadowOf(dialogo).getMessage().toString());
        // The negative button only dismisses: the idle runs the dismissal, and afterwards the
        // dialog is closed, the activity is not finishing and no activity was started.
        dialogo.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialogo.isShowing());
        assertFalse(bienvenido.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        bienvenido.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the same question with the positive button leads to the home screen.
        assertTrue(siguientePantalla().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void aceptaUnServicioDeLaLista() throws Exception {
        // In state 10 the list is filled from the server in the background, so the adapter is
        // waited for before its two items are read. Item 0 is the address of service 501.
        ListView lista = (ListView) abrir("10").findViewById(R.id.list_servicios);
        esperar(() -> lista.getAdapter() != null);
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("Cra. 7 # 32 16", lista.getAdapter().getItem(0));
        lista.performItemClick(null, 0, 0);
        // Choosing item 1 of the dialog's list accepts the service with the "de 5 a 10 MINUTOS"
        // arrival time that is asserted on the server below.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);

        Intent continuidad = siguientePantalla();
        assertEquals(ContinuidadServicio.class.getName(), continuidad.getComponent().getClassName());
        assertEquals("Carlos Mejia", continuidad.getStringExtra("setContentText"));
        assertEquals("Cra. 7 # 32 16", continuidad.getStringExtra("message"));
        assertEquals("501", continuidad.getStringExtra("tickerText"));
        // contentTitle packs semicolon-separated fields: a tag, the destination coordinates as a
        // comma pair, the destination name and the tip of 2000.
        assertEquals("info;4.6243,-74.0636;Aeropuerto El Dorado;2000;", continuidad.getStringExtra("contentTitle"));
        assertEquals("15", servidor.servicios.get("501").taxista);
        assertEquals("de 5 a 10 MINUTOS", servidor.servicios.get("501").tiempoLlegada);
        // After acceptance, the server holds driver 15 on the service and the driver's work state
        // at 3, down from the 10 the screen opened with.
        assertEquals("3", servidor.taxistas.get("15").estadoTrabajo);
    }

    @Test
    public void unServicioTomadoEntretantoMuestraElMensaje() throws Exception {
        ListView lista = (ListView) abrir("10").findViewById(R.id.list_servicios);
        esperar(() -> lista.getAdapter() != null);
        // The service is marked taken only after the list has loaded, so the screen still offers
        // it and only the accept request finds it gone.
        servidor.servicios.get("501").estado = "aceptado";
        lista.performItemClick(null, 0, 0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        esperar(() -> "El servicio ya fue tomado por otro conductor".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void dejarLaPantallaAntesDeLaListaNoFalla() throws Exception {
        ActivityController<Bienvenido> controlador;
        // The activity is built and destroyed inside a block synchronized on the server object.
        // The sleep and idle afterwards let any late list reply arrive, and handling it must not
        // crash the destroyed screen.
        synchronized (servidor) {
            controlador = controlar("10");
            controlador.pause().stop().destroy();
        }
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controlador.get().isDestroyed());
    }

    @Test
    public void sinServiciosLibresLaListaQuedaVacia() throws Exception {
        // With every service marked terminado the server has nothing to offer. After the request
        // is seen, a short wait and an idle give the reply time to arrive, and the list must still
        // have no adapter while the screen stays open.
        for (backend.BackEnd.Servicio servicio : servidor.servicios.values()) {
            servicio.estado = "terminado";
        }
        Bienvenido bienvenido = abrir("10");
        esperar(() -> servidor.acciones.contains("servicios_disponibles"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((ListView) bienvenido.findViewById(R.id.list_servicios)).getAdapter());
        assertFalse(bienvenido.isFinishing());
    }

    @Test
    public void escalaLasImagenes() {
        BitmapFactory.Options opciones = new BitmapFactory.Options();
        opciones.outWidth = 4000;
        opciones.outHeight = 3000;
        // A 4000x3000 image with a 1000x750 target gives a sample size of 2, and a target equal to
        // the full size gives 1, meaning no subsampling.
        assertEquals(2, Bienvenido.calculateInSampleSize(opciones, 1000, 750));
        assertEquals(1, Bienvenido.calculateInSampleSize(opciones, 4000, 3000));
    }
}
