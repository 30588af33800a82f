/*
 * Tests ContinuidadServicio under Robolectric, from the moment a driver has accepted service 501
 * to the end of the trip. The setup grants the location permission, saves driver 15's session in
 * datos() and marks 501 as accepted by him on servidor. Each test then opens the screen through
 * continuar with its own countdown length, and either waits or taps a button or dialog item. It
 * then checks what servidor recorded, which screen comes next, the toasts and the views.
 * controlador holds only the latest activity, and the teardown ends it.
 */
package co.com.allevo.gospecialconductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.view.View;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens of a service: ContinuidadServicio, from acceptance to the end of the trip. */
public class ServicioTest extends ConServidor {
    private ActivityController<ContinuidadServicio> controlador;

    /**
     * Starts every test from the same point: service 501 accepted by driver 15, both on the server
     * and in the saved preferences.
     */
    @Before
    public void aceptarServicio() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        datos().edit().putString("CODIGO", "15").putString("NOMBRE", "Ana Rojas").putString("PLACA", "ABC123")
                .putString("ESTADO_TRABAJO", "3").commit();
        servidor.servicios.get("501").estado = "aceptado";
        servidor.servicios.get("501").taxista = "15";
    }

    /**
     * Ends whatever activity a test left open. reportaLaPosicionYAbreSinProveedores destroys its
     * first one itself, so only its second is closed here.
     */
    @After
    public void detenerPantalla() {
        if (controlador != null) {
            controlador.pause().stop().destroy();
        }
    }

    /**
     * Builds the extras that carry service 501 to the screen. contentTitle holds ';'-separated
     * fields, and the first test expects the third and fourth to be shown as "Destino: Aeropuerto
     * El Dorado" and "Propina: 2000".
     */
    static Intent servicio501() {
        return new Intent().putExtra("setContentText", "Carlos Mejia").putExtra("message", "Cra. 7 # 32 16")
                .putExtra("tickerText", "501").putExtra("contentTitle", "info;4.6243,-74.0636;Aeropuerto El Dorado;2000;");
    }

    /**
     * Runs the activity through create, start and resume with "TSeg" set to segundos. Tests that
     * must not time out pass 300, while the timeout tests pass 1 or 2.
     */
    private ContinuidadServicio continuar(int segundos) {
        Intent intent = servicio501().setClass(RuntimeEnvironment.getApplication(), ContinuidadServicio.class);
        controlador = Robolectric.buildActivity(ContinuidadServicio.class, intent.putExtra("TSeg", segundos)).setup();
        return controlador.get();
    }

    @Test
    public void alAcabarElTiempoCancelaYBloquea() throws Exception {
        // Opens the session so that the last checks can show the timeout closed it.
        servidor.taxistas.get("15").sesion = true;
        ContinuidadServicio continuidad = continuar(2);
        assertTrue(textos(continuidad.findViewById(android.R.id.content)).containsAll(java.util.Arrays.asList(
                "Carlos Mejia", "Cra. 7 # 32 16", "Destino: Aeropuerto El Dorado", "Propina: 2000")));
        // After the 2-second countdown, the expected result is a return to Main, the service
        // cancelled, the driver blocked with work state "4" and the local name reset to "defecto".
        assertEquals(Main.class.getName(), siguientePantalla().getComponent().getClassName());
        assertEquals("cancelado", servidor.servicios.get("501").estado);
        assertEquals("4", servidor.taxistas.get("15").estadoTrabajo);
        assertFalse(servidor.taxistas.get("15").sesion);
        assertEquals("defecto", datos().getString("NOMBRE", null));
        assertEquals("4", datos().getString("ESTADO_TRABAJO", null));
    }

    @Test
    public void siElServidorNoCierraLaSesionLaCuentaNoSeRepite() throws Exception {
        // With driver 15 gone from the server, calls that name him fail. The test waits for the
        // cancel, lets 2.5 s pass, drains the main looper and waits again, then checks that the
        // cancel was sent exactly once.
        servidor.taxistas.remove("15");
        continuar(1);
        esperar(() -> servidor.acciones.contains("taxista_cancelar_servicio_sistema"));
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertEquals(1, Collections.frequency(servidor.acciones, "taxista_cancelar_servicio_sistema"));
    }

    @Test
    public void reportaLaPosicionYAbreSinProveedores() throws Exception {
        // First checks that a fix at 4.7, -74.1 reaches the server. Then, with location turned
        // off, it checks that a fresh screen still opens and shows the passenger.
        continuar(300);
        ubicar(4.7, -74.1);
        esperar(() -> "4.7".equals(servidor.taxistas.get("15").latitude));
        controlador.pause().stop().destroy();

        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        assertTrue(textos(continuar(300).findViewById(android.R.id.content)).contains("Carlos Mejia"));
    }

    /**
     * Opens the problem list and picks item index problema. The tests show that 1 sends "Trafico
     * pesado", 3 sends "No lo puedo recoger" and releases the service, and 4 only shows a toast.
     */
    private void reportar(int problema) {
        continuar(300).findViewById(R.id.btn_trancon).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(problema);
    }

    @Test
    public void reportaUnProblema() throws Exception {
        reportar(1);
        esperar(() -> "Alerta enviada al pasajero".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(java.util.Arrays.asList("Trafico pesado"), servidor.servicios.get("501").alertas);
        assertEquals("aceptado", servidor.servicios.get("501").estado);
    }

    @Test
    public void noPoderRecogerloLiberaElServicio() throws Exception {
        reportar(3);
        assertEquals(Bienvenido.class.getName(), siguientePantalla().getComponent().getClassName());
        assertEquals(java.util.Arrays.asList("No lo puedo recoger"), servidor.servicios.get("501").alertas);
        assertEquals("libre", servidor.servicios.get("501").estado);
    }

    @Test
    public void llamarAlPasajeroAunNoEnviaNada() {
        reportar(4);
        assertEquals("ACCIÓN DE LLAMAR EN DESARROLLO...", ShadowToast.getTextOfLatestToast());
        // An empty action list means that no request at all reached the server while the screen
        // was open.
        assertTrue(servidor.acciones.isEmpty());
    }

    /**
     * Waits until the latest dialog is no longer the progress dialog before typing into the code
     * prompt. It then waits for both the verification request and a toast. Every arrival first
     * sends the passenger the "El taxista ya llego por ti" alert.
     */
    private ContinuidadServicio llegar(String codigo) throws InterruptedException {
        ContinuidadServicio continuidad = continuar(300);
        continuidad.findViewById(R.id.btn_llague).performClick();
        esperar(() -> !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
        escribirYAceptar(codigo);
        esperar(() -> servidor.acciones.contains("codigo_verificacion") && ShadowToast.shownToastCount() > 0);
        assertEquals(java.util.Arrays.asList("El taxista ya llego por ti"), servidor.servicios.get("501").alertas);
        return continuidad;
    }

    @Test
    public void alLlegarVerificaElCodigo() throws Exception {
        ContinuidadServicio continuidad = llegar("4821");
        // Gives the countdown time to stop before the static fields of ContinuidadServicio are
        // read.
        Thread.sleep(1500);
        assertEquals("la cuenta regresiva se detuvo", 0, ContinuidadServicio.i);
        assertFalse(ContinuidadServicio.p.isAlive());
        ImageView terminar = (ImageView) continuidad.findViewById(R.id.btn_terminar_servicio);
        assertEquals("Servicio confirmado, buen viaje!", ((android.widget.TextView) continuidad.findViewById(R.id.text_servivio_confirmado)).getText().toString());
        assertTrue(terminar.isEnabled());
        assertEquals(R.drawable.btn_terminar_servicio, shadowOf(terminar.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, continuidad.findViewById(R.id.btn_llague).getVisibility());
        assertEquals(View.GONE, continuidad.findViewById(R.id.btn_trancon).getVisibility());
    }

    @Test
    public void unCodigoErradoNoDejaTerminar() throws Exception {
        // After a wrong code, finishing stays disabled and the arrival button stays visible, so
        // the driver can try again.
        ContinuidadServicio continuidad = llegar("0000");
        assertEquals("El codigo de verificacion no es correcto", ShadowToast.getTextOfLatestToast());
        assertFalse(continuidad.findViewById(R.id.btn_terminar_servicio).isEnabled());
        assertEquals(View.VISIBLE, continuidad.findViewById(R.id.btn_llague).getVisibility());
    }

    @Test
    public void terminaElServicio() throws Exception {
        // The service is finished without verifying a code first; the server records "terminado"
        // and work state "10".
        continuar(300).findViewById(R.id.btn_terminar_servicio).performClick();
        assertEquals(Bienvenido.class.getName(), siguientePantalla().getComponent().getClassName());
        assertEquals("terminado", servidor.servicios.get("501").estado);
        assertEquals("10", servidor.taxistas.get("15").estadoTrabajo);
    }

    @Test
    public void sinPermisoDeUbicacionTerminaElServicio() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        continuar(300).findViewById(R.id.btn_terminar_servicio).performClick();
        assertEquals(Bienvenido.class.getName(), siguientePantalla().getComponent().getClassName());
    }
}
