/*
 * Base class for the Robolectric tests. Before each test it starts a new BackEnd and publishes its
 * URL in the conductores.url system property, and after each test it stops that server, so no
 * server state passes between tests. Its static helpers open screens, type into fields, report GPS
 * fixes and collect view texts. siguientePantalla and esperarTexto wait for background results
 * through esperar, which pumps the main looper against a real ten-second deadline.
 */
package co.com.allevo.gospecialconductor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import backend.BackEnd;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** Starts the back-end stand-in for each test and points HttpHelper at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConServidor {
    /**
     * A new instance for each test. Subclasses read and set its taxistas, servicios and acciones
     * directly to arrange and check the server side.
     */
    protected BackEnd servidor;

    @Before
    public void iniciarServidor() throws Exception {
        servidor = new BackEnd();
        // The property is set only after the server exists, because its URL comes from the running
        // instance.
        System.setProperty("conductores.url", servidor.url());
    }

    @After
    public void detenerServidor() {
        servidor.stop();
        // Crouton's queue outlives the test's main looper.
        Crouton.cancelAllCroutons();
    }

    /** Runs the main looper, its clock ahead of time, until the condition holds. */
    protected static void esperar(BooleanSupplier condicion) throws InterruptedException {
        // The deadline uses wall-clock time, while each pass moves the looper's clock 100 ms, so
        // delayed app tasks fire after a few real passes. The 10 ms sleep gives background threads
        // such as HTTP calls time to finish. An unmet condition fails with an AssertionError after
        // about ten seconds.
        long fin = System.currentTimeMillis() + 10000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("la condicion no se cumplio a tiempo");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The app's stored session, DATOS_USUARIO. */
    protected static SharedPreferences datos() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DATOS_USUARIO", Context.MODE_PRIVATE);
    }

    /** Main, with a cedula and a clave typed in and Siguiente pressed. */
    protected static Activity ingresar(String cedula, String clave) {
        // Each call builds a new Main, so repeated sign-ins in one test run on separate
        // activities.
        Activity main = Robolectric.buildActivity(Main.class).setup().get();
        ((EditText) main.findViewById(R.id.edit_cedula)).setText(cedula);
        ((EditText) main.findViewById(R.id.edit_clave)).setText(clave);
        main.findViewById(R.id.btn_siguiente).performClick();
        return main;
    }

    protected static Intent siguientePantalla() throws InterruptedException {
        // peekNextStartedActivity waits without consuming. getNextStartedActivity then removes the
        // intent, so the next call sees the following start.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        esperar(() -> app.peekNextStartedActivity() != null);
        return app.getNextStartedActivity();
    }

    protected static void esperarTexto(Activity activity, String texto) throws InterruptedException {
        esperar(() -> textos(activity.getWindow().getDecorView()).contains(texto));
    }

    /** The GPS reports a position, as of the host's clock. */
    protected static void ubicar(double latitud, double longitud) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitud);
        location.setLongitude(longitud);
        location.setTime(System.currentTimeMillis());
        // The fix time comes from the host clock, while its elapsed realtime comes from
        // Robolectric's emulated clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    /** Types the text into the latest dialog's field and presses its positive button. */
    protected static void escribirYAceptar(String texto) {
        // The dialog's custom view sits in the FrameLayout with id android.R.id.custom, and the
        // text field must be its first child, or the casts fail.
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) ((FrameLayout) dialogo.findViewById(android.R.id.custom)).getChildAt(0)).setText(texto);
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The texts of every TextView under the view, in order. */
    protected static List<String> textos(View view) {
        List<String> textos = new ArrayList<String>();
        if (view instanceof TextView) {
            textos.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textos.addAll(textos(((ViewGroup) view).getChildAt(i)));
            }
        }
        return textos;
    }
}
