/*
 * Drives a push message through the alert path inside the Robolectric runtime. A broadcast with
 * the GCM receive action must start GcmIntentService. The test then runs that service by hand,
 * waits for the RecibirServicio screen it opens and inspects the notification it posts. The second
 * call in the test also expects a single listed notification, so after two pushes only one may be
 * listed.
 */
package co.com.allevo.gospecialconductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import co.com.allevo.gospecialconductor.utils.GcmIntentService;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** A service alert, from the push to RecibirServicio. */
public class AlertaTest extends ConServidor {

    /** Android delivers the push to the manifest's receiver, then runs the service it started. */
    private static Notification recibirPush(Intent push) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast carries the GCM receive action and uses the app's package name as its
        // category, the form in which the manifest's receiver is addressed.
        app.sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
        // Broadcasts are dispatched on the main looper, so idling it runs the receiver, which
        // queues the service start checked next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent servicio = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), servicio.getComponent().getClassName());
        // Robolectric does not run started services by itself. The service is built from the
        // queued intent and driven through create and startCommand, with flags 0 and start id 1,
        // so its work runs inside the test.
        ServiceController<GcmIntentService> controlador = Robolectric.buildService(GcmIntentService.class, servicio).create();
        controlador.startCommand(0, 1);
        Intent recibir = siguientePantalla();
        // The service is destroyed only after its screen has been seen, so its lifecycle has ended
        // before the next push.
        controlador.destroy();
        assertEquals(RecibirServicio.class.getName(), recibir.getComponent().getClassName());
        List<Notification> avisos = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, avisos.size());
        Notification aviso = avisos.get(0);
        // Comparing the string forms of the two Bundles checks that tapping the notification would
        // open the screen with the same extras as the screen the service opened directly.
        assertEquals(recibir.getExtras().toString(), shadowOf(aviso.contentIntent).getSavedIntent().getExtras().toString());
        return aviso;
    }

    @Test
    public void laAlertaAvisaYAbreElServicio() throws Exception {
        Notification aviso = recibirPush(ServicioTest.servicio501().putExtra("contentText", "Carlos Mejia"));
        assertEquals("Alerta de servicio", aviso.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Carlos Mejia", aviso.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Uri.parse("android.resource://co.com.allevo.gospecialconductor/" + R.raw.alerta), aviso.sound);
        Intent abrir = shadowOf(aviso.contentIntent).getSavedIntent();
        assertEquals("501", abrir.getStringExtra("tickerText"));
        assertEquals("Cra. 7 # 32 16", abrir.getStringExtra("message"));

        // A send-error message carries no service data. The notification must still lead to a
        // message that starts with the error prefix and names the error code.
        aviso = recibirPush(new Intent().putExtra("message_type", "send_error").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        String mensaje = shadowOf(aviso.contentIntent).getSavedIntent().getStringExtra("message");
        assertTrue(mensaje, mensaje.startsWith("Send error: ") && mensaje.contains("SERVICE_NOT_AVAILABLE"));
    }
}
