/*
 * Not an assertion test: it opens the launcher screen against the test server and prints the
 * server URL, the window title and the text of the screen's views, as a text dump of the app's
 * first screen.
 */
package co.com.allevo.gospecialconductor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's start (README): the back-end stand-in, then the launcher activity Main. */
public class Arranque extends ConServidor {

    @Test
    public void iniciar() {
        System.out.println("Back end (stand-in) at " + servidor.url());
        Activity main = Robolectric.buildActivity(Main.class).setup().get();
        System.out.println("== " + main.getTitle());
        mostrar(main.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first. Only TextViews that are actually shown are printed, which
     * also covers buttons and edit fields, and a hint is appended in parentheses when one is set.
     */
    private static void mostrar(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView texto = (TextView) view;
            System.out.println("[" + view.getClass().getSimpleName() + "] " + texto.getText()
                    + (texto.getHint() != null ? " (" + texto.getHint() + ")" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                mostrar(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
