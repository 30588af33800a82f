/*
 * Handles intents forwarded by GcmBroadcastReceiver on the IntentService worker thread. Each GCM
 * message is sorted by type into a four-string array (message, ticker text, title, content text)
 * and passed to sendNotification. That method posts a notification whose tap opens
 * RecibirServicio, then after a pause opens RecibirServicio directly with the same extras. The
 * wake lock taken by the receiver is released at the end of onHandleIntent.
 */
package co.com.allevo.gospecialconductor.utils;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import co.com.allevo.gospecialconductor.R;
import co.com.allevo.gospecialconductor.RecibirServicio;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

    static final String TAG = "GcmIntentService";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * These hold the texts of the latest message; both methods overwrite them on every call.
     */
    private String setContentText;
    private NotificationManager mNotificationManager;

    private String message;
    private String tickerText;
    private String contentTitle;

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // The getMessageType() intent parameter must be the intent you received
            // in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);

            if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             */
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.
                        equals(messageType)) {
                    // Error and deleted notices put their whole description in the message slot
                    // and leave the other three slots empty.
                    String[] send_error = new String[]{"Send error: " + extras.toString(), "", "", ""};

                    sendNotification(send_error);
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

                    String[] Deleted_messages = new String[]{"Deleted messages on server: " + extras.toString(), "", "", ""};

                    sendNotification(Deleted_messages);

                    // If it's a regular GCM message, do some work.
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    // A fixed delay of five 100 ms sleeps, about half a second, with each step
                    // logged; an interrupt only cuts one sleep short.
                    for (int i = 0; i < 5; i++) {
                        Log.i(TAG, "Working... " + (i + 1)
                                + "/5 @ " + SystemClock.elapsedRealtime());
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                    Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());

                    // Payload keys are read as they are; a missing key leaves null in that slot.
                    message = intent.getExtras().getString("message");
                    tickerText = intent.getExtras().getString("tickerText");
                    contentTitle = intent.getExtras().getString("contentTitle");
                    setContentText = intent.getExtras().getString("contentText");

                    // Post notification of received message.
                    String[] msg = new String[]{message, tickerText, contentTitle, setContentText};

                    sendNotification(msg);
                    Log.i(TAG, "Received: " + extras.toString());
                }
            }

            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Put the message into a notification, post it and open RecibirServicio.
    private void sendNotification(String[] msg) {
        message = msg[0];
        tickerText = msg[1];
        contentTitle = msg[2];
        setContentText = msg[3];
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds an android.resource URI from the package name and raw resource id for the
        // notification sound.
        String path = "android.resource://" + getPackageName() + "/" + R.raw.alerta;
        Uri sound = Uri.parse(path);

        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putInt("update", 1);
        intent.putExtra("setContentText", setContentText);
        intent.putExtra("message", message);
        intent.putExtra("tickerText", tickerText);
        intent.putExtra("contentTitle", contentTitle);
        intent.setClass(this, RecibirServicio.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later notification updates the extras of
        // the existing pending intent instead of creating a second one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The title is fixed text, the message fills the expanded big-text view and the content
        // text the collapsed line. The vibration pattern alternates off and on: wait 100 ms,
        // vibrate 100 ms, wait 200 ms, vibrate 300 ms.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Alerta de servicio")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentTitle("Alerta de servicio").setContentText(setContentText)
                .setVibrate(new long[]{100, 100, 200, 300})
                .setSound(sound);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        // NOTIFICATION_ID is always 1, so each new notification replaces the one already shown.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        SharedPreferences preferences = getSharedPreferences(ConstantsUtils.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // The stored app state, defaulting to defecto, is only logged; the activity below starts
        // whatever its value.
        String estado_app = preferences.getString(ConstantsUtils.ESTADO_APP, "defecto");
        Log.d(ConstantsUtils.ESTADO_APP, estado_app);

            // Open RecibirServicio after 2 seconds

            try {
                // Blocks the worker thread for two seconds, so a regular message takes about 2.5 s
                // to handle in total.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Carries the same four extras as the notification intent, so RecibirServicio gets the
            // same data whether it is opened here or by a tap; NEW_TASK is needed to start an
            // activity from a service.
            Intent i = new Intent(this, RecibirServicio.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            i.putExtra("setContentText", setContentText);
            i.putExtra("message", message);
            i.putExtra("tickerText", tickerText);
            i.putExtra("contentTitle", contentTitle);

            startActivity(i);

    }
}
