package co.com.allevo.gospecialconductor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackEnd;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the back-end stand-in for each test and points HttpHelper at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConServidor {
    protected BackEnd servidor;

    @Before
    public void iniciarServidor() throws Exception {
        servidor = new BackEnd();
        System.setProperty("conductores.url", servidor.url());
    }

    @After
    public void detenerServidor() {
        servidor.stop();
    }

    /** Runs the main looper until the condition holds, as the background tasks answer. */
    protected static void esperar(BooleanSupplier condicion) throws InterruptedException {
        long fin = System.currentTimeMillis() + 10000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("la condicion no se cumplio a tiempo");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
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
