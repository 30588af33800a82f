/*
 * Tests the Perfil screen with a full session, including the current password, stored before each
 * test. Perfil is reached from Bienvenido's menu and must show the stored fields with their
 * labels. Its password dialog must update both the server and the stored CLAVE, or refuse a short
 * or mismatched password without sending any request.
 */
package co.com.allevo.gospecialconductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PerfilTest extends ConServidor {
    @Before
    public void guardarSesion() {
        // JUnit runs the superclass's @Before first, so the server is up when this session is
        // written. CLAVE holds the current password that the rejection test expects to stay
        // unchanged.
        datos().edit().putString("CODIGO", "15").putString("NOMBRE", "Ana Rojas").putString("CELULAR", "3001234567")
                .putString("TELEFONO", "6014567890").putString("CEDULA", "1020304050").putString("ESTADO", "ACTIVO")
                .putString("PLACA", "ABC123").putString("ESTADO_TRABAJO", "3").putString("CLAVE", "clave1234").commit();
    }

    @Test
    public void muestraElPerfilDesdeElMenu() throws Exception {
        shadowOf(Robolectric.buildActivity(Bienvenido.class).setup().get()).clickMenuItem(R.id.action_perfil);
        Intent intent = siguientePantalla();
        assertEquals(Perfil.class.getName(), intent.getComponent().getClassName());
        Activity perfil = Robolectric.buildActivity(Perfil.class, intent).setup().get();
        assertTrue(textos(perfil.findViewById(android.R.id.content)).containsAll(Arrays.asList("Código: 15",
                "Nombre: Ana Rojas", "Célular: 3001234567", "Teléfono: 6014567890", "Cédula: 1020304050", "Placa: ABC123")));
    }

    private static Activity cambiarClave(String clave, String confirmacion) {
        Activity perfil = Robolectric.buildActivity(Perfil.class).setup().get();
        perfil.findViewById(R.id.btn_cambiar_pass).performClick();
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The custom view holds a LinearLayout whose first child is the new password and whose
        // second is its confirmation.
        LinearLayout campos = (LinearLayout) ((FrameLayout) dialogo.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) campos.getChildAt(0)).setText(clave);
        ((EditText) campos.getChildAt(1)).setText(confirmacion);
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return perfil;
    }

    @Test
    public void cambiaLaClave() throws Exception {
        esperarTexto(cambiarClave("nuevaclave1", "nuevaclave1"), "Clave actualizada");
        assertEquals("nuevaclave1", datos().getString("CLAVE", null));

        // With NOMBRE set to defecto, as sign-out leaves it, the test signs in again through Main
        // with the new password, which shows the server accepted the change.
        datos().edit().putString("NOMBRE", "defecto").commit();
        ingresar("1020304050", "nuevaclave1");
        assertEquals("Ana Rojas", siguientePantalla().getStringExtra("NOMBRE"));
    }

    @Test
    public void rechazaUnaClaveCortaODistinta() throws Exception {
        // A five-character password is refused on the screen, and so is a confirmation that
        // differs.
        esperarTexto(cambiarClave("corta", "corta"), "CLAVE INVALIDO");
        esperarTexto(cambiarClave("nuevaclave1", "nuevaclave2"), "Las contraseñas no coinciden, no se realizo actualización");
        // Neither refusal made a server call, and the stored password is still the original one.
        assertTrue(servidor.acciones.isEmpty());
        assertEquals("clave1234", datos().getString("CLAVE", null));
    }
}
