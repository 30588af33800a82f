/*
 * Receives incoming GCM broadcasts and hands each intent to GcmIntentService while holding a wake
 * lock, which the service releases once it has handled the intent.
 */
package co.com.allevo.gospecialconductor.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    static final String TAG = "GcmBroadcastReceiver";
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.i(TAG, "onReceive...");

            //Explicitly specify that GcmIntentService will handle the intent.
            ComponentName comp = new ComponentName(context.getPackageName(),
                    GcmIntentService.class.getName());
            //Start the service, keeping the device awake while it is launching.
            startWakefulService(context, (intent.setComponent(comp)));
            // Reports success on the broadcast; if starting the service throws, the exception is
            // only printed and no result code is set here.
            setResultCode(Activity.RESULT_OK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
