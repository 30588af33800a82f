/*
 * Tests RecibirServicio, the screen an alert opens, for a session of driver 16 in work state 10.
 * Each test builds the screen from service 501's intent with a chosen message, either an address
 * or a notice. The tests check the fields shown and the address spoken, that back is refused, and
 * that the screen opens Bienvenido once i reaches one below min. They also check how notices
 * change the layout and that each of the three arrival-time buttons accepts the service with its
 * time.
 */
package co.com.allevo.gospecialconductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class RecibirServicioTest extends ConServidor {
    private ActivityController<RecibirServicio> controlador;

    @Before
    public void guardarSesion() {
        datos().edit()
                .putString("CODIGO", "16").putString("NOMBRE", "Luis Perez").putString("ESTADO_TRABAJO", "10").commit();
    }

    @After
    public void cerrar() {
        controlador.pause().stop().destroy();
    }

    /** RecibirServicio for service 501 with the given address; the screen before it is closed. */
    private RecibirServicio recibir(String direccion) {
        if (controlador != null) {
            // The previous screen is closed before the next is built, so only the newest screen is
            // live for later checks.
            cerrar();
        }
        Intent alerta = ServicioTest.servicio501().putExtra("message", direccion)
                .setClass(RuntimeEnvironment.getApplication(), RecibirServicio.class);
        controlador = Robolectric.buildActivity(RecibirServicio.class, alerta).setup();
        // Idling runs work posted during setup before the screen is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return controlador.get();
    }

    private static List<String> pantalla(RecibirServicio recibir) {
        return textos(recibir.findViewById(android.R.id.content));
    }

    @Test
    public void muestraYDiceElServicioYVuelveAlInicio() throws Exception {
        RecibirServicio recibir = recibir("Cra. 7 # 32 16");
        assertTrue(pantalla(recibir).containsAll(Arrays.asList("ID SERVICIO: 501", "Nombre usuario: Carlos Mejia",
                "Dirección: Cra. 7 # 32 16", "Destino: Aeropuerto El Dorado", "Propina: $ 2000")));
        ShadowTextToSpeech voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Robolectric does not call the init listener by itself, so it is fired by hand with
        // SUCCESS. The spoken text then reads Cra. as carrera.
        voz.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("carrera 7 # 32 16", voz.getLastSpokenText().trim());

        recibir.onBackPressed();
        assertEquals("Opción no disponible.", ShadowToast.getTextOfLatestToast());
        assertFalse(recibir.isFinishing());

        // After i is set to one less than min, the screen must open Bienvenido, and
        // siguientePantalla pumps the looper until it does.
        recibir.i = recibir.min - 1;
        assertEquals(Bienvenido.class.getName(), siguientePantalla().getComponent().getClassName());
    }

    @Test
    public void muestraLosAvisos() {
        RecibirServicio recibir = recibir("El servicio ha sido cancelado");
        assertTrue(pantalla(recibir).containsAll(Arrays.asList("ID SERVICIO: 501", "El servicio ha sido cancelado")));
        // A cancellation notice is shown instead of an address, and the under-five-minutes button
        // is hidden.
        assertEquals(View.INVISIBLE, recibir.findViewById(R.id.btn_menos_cinco).getVisibility());

        recibir = recibir("Usuario bloqueado");
        // A blocked notice hides the service image and the 10-to-15 button and paints the address
        // field red, while an activation notice paints it green.
        assertEquals(View.INVISIBLE, recibir.findViewById(R.id.img_serv_disponible).getVisibility());
        assertEquals(View.INVISIBLE, recibir.findViewById(R.id.text_entre_diez).getVisibility());
        assertEquals(recibir.getColor(R.color.red),
                ((ColorDrawable) recibir.findViewById(R.id.text_direccion_servicio).getBackground()).getColor());

        recibir = recibir("Usuario activado");
        assertTrue(pantalla(recibir).contains("Usuario activado por favor vuelva a iniciar sesión"));
        assertEquals(recibir.getColor(R.color.green),
                ((ColorDrawable) recibir.findViewById(R.id.text_direccion_servicio).getBackground()).getColor());
    }

    @Test
    public void aceptaConElTiempoDeLlegada() throws Exception {
        // The three arrays line up by index: each button maps to 300, 600 or 900 seconds, that is
        // 5, 10 or 15 minutes, and to the arrival text stored on the server.
        int[] botones = {R.id.btn_menos_cinco, R.id.text_entre_cinco, R.id.text_entre_diez};
        int[] segundos = {300, 600, 900};
        String[] tiempos = {"En menos 5 minutos", "De 5 a 10 minutos", "De 10 a 15 minutos"};
        for (int b = 0; b < botones.length; b++) {
            // The service and driver are reset on each pass, because the previous acceptance left
            // the service taken and the driver in state 3.
            servidor.servicios.get("501").estado = "libre";
            servidor.taxistas.get("16").estadoTrabajo = "10";
            recibir("Cra. 7 # 32 16").findViewById(botones[b]).performClick();
            Intent continuidad = siguientePantalla();
            assertEquals(ContinuidadServicio.class.getName(), continuidad.getComponent().getClassName());
            assertEquals(segundos[b], continuidad.getIntExtra("TSeg", 0));
            assertEquals("501", continuidad.getStringExtra("tickerText"));
            assertEquals("16", servidor.servicios.get("501").taxista);
            assertEquals(tiempos[b], servidor.servicios.get("501").tiempoLlegada);
            // The driver's work state reaches 3 on the server in the background, so it is waited
            // for rather than read at once.
            esperar(() -> "3".equals(servidor.taxistas.get("16").estadoTrabajo));
        }
    }

    @Test
    public void unServicioTomadoMuestraElMensaje() throws Exception {
        // The service is already taken by driver 15, so accepting from this screen must show the
        // taken message and leave driver 15 on it.
        servidor.servicios.get("501").estado = "aceptado";
        servidor.servicios.get("501").taxista = "15";
        RecibirServicio recibir = recibir("Cra. 7 # 32 16");
        recibir.findViewById(R.id.text_entre_cinco).performClick();
        esperarTexto(recibir, "El servicio ya fue tomado por otro conductor");
        assertEquals("15", servidor.servicios.get("501").taxista);
    }
}
