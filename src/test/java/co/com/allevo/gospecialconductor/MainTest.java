package co.com.allevo.gospecialconductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainTest extends ConServidor {

    private Activity ingresar(String cedula, String clave) {
        Activity main = Robolectric.buildActivity(Main.class).setup().get();
        ((EditText) main.findViewById(R.id.edit_cedula)).setText(cedula);
        ((EditText) main.findViewById(R.id.edit_clave)).setText(clave);
        main.findViewById(R.id.btn_siguiente).performClick();
        return main;
    }

    @Test
    public void ingresaConCedulaYClave() throws Exception {
        ingresar("1020304050", "clave1234");
        esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent bienvenido = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Bienvenido.class.getName(), bienvenido.getComponent().getClassName());
        assertEquals("Ana Rojas", bienvenido.getStringExtra("NOMBRE"));
        assertTrue(servidor.taxistas.get("15").gcm.startsWith("YOUR_GCM_SENDER_ID:"));
    }
}
