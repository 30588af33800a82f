/*
 * Tests sign-in on Main against the server. A valid ID number and password open Bienvenido and
 * register a GCM id on the server, and signing in again keeps that id. Short inputs are rejected
 * before any request, while a wrong password shows the server's message and opens nothing. A
 * stored session skips the form, and the forgotten-password dialog reports both a known and an
 * unknown address.
 */
package co.com.allevo.gospecialconductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainTest extends ConServidor {

    @Test
    public void ingresaYLuegoValidaConElIdGuardado() throws Exception {
        ingresar("1020304050", "clave1234");
        Intent bienvenido = siguientePantalla();
        assertEquals(Bienvenido.class.getName(), bienvenido.getComponent().getClassName());
        assertEquals("Ana Rojas", bienvenido.getStringExtra("NOMBRE"));
        assertEquals("ABC123", bienvenido.getStringExtra("PLACA"));
        String registro = servidor.taxistas.get("15").gcm;
        // The registration id stored on the server for code 15 must begin with the sender prefix
        // asserted here. It is kept to compare after the second sign-in.
        assertTrue(registro.startsWith("YOUR_GCM_SENDER_ID:"));

        ingresar("1020304050", "clave1234");
        assertEquals(Bienvenido.class.getName(), siguientePantalla().getComponent().getClassName());
        assertEquals(registro, servidor.taxistas.get("15").gcm);
        // Over both sign-ins the server records two actions in total and an unchanged registration
        // id.
        assertEquals(2, servidor.acciones.size());
    }

    @Test
    public void rechazaCedulaOClaveCortasYClaveErrada() throws Exception {
        // A six-digit ID number and a six-character password are each rejected on the screen, and
        // neither reaches the server.
        esperarTexto(ingresar("123456", "clave1234"), "USUARIO INVALIDO");
        esperarTexto(ingresar("1020304050", "123456"), "CLAVE INVALIDO");
        assertTrue(servidor.acciones.isEmpty());

        esperarTexto(ingresar("1020304050", "otraclave"), "La clave no es correcta");
        // After a wrong password, no next screen may have been started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void retomaLaSesionGuardada() throws Exception {
        // A stored CODIGO makes Main forward straight to Bienvenido without any input.
        datos().edit()
                .putString("CODIGO", "16").putString("NOMBRE", "Luis Perez").putString("CELULAR", "3109876543")
                .putString("ESTADO", "ACTIVO").putString("PLACA", "XYZ987").putString("ESTADO_TRABAJO", "10").commit();
        Robolectric.buildActivity(Main.class).setup();
        Intent intent = siguientePantalla();
        assertEquals(Bienvenido.class.getName(), intent.getComponent().getClassName());

        // Bienvenido is built from the forwarded intent, and its labelled lines must show the
        // stored session.
        Activity bienvenido = Robolectric.buildActivity(Bienvenido.class, intent).setup().get();
        assertTrue(textos(bienvenido.findViewById(android.R.id.content)).containsAll(java.util.Arrays.asList(
                "Nombre: Luis Perez", "Celular: 3109876543", "ACTIVO", "PLACA: XYZ987")));
    }

    private Activity recuperar(String correo) {
        Activity main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.text_olvide_clave).performClick();
        escribirYAceptar(correo);
        return main;
    }

    @Test
    public void recuperaLaClavePorCorreo() throws Exception {
        esperarTexto(recuperar("ana.rojas@correo.example"), "Su clave fue enviada al correo ana.rojas@correo.example");
        esperarTexto(recuperar("nadie@correo.example"), "El correo no esta registrado");
    }
}
