/*
 * Stand-in for the support library's ContextCompat. The served support-v4 19.1.0 predates
 * getColor and checkSelfPermission, so this class takes its place; each member hands on to the
 * framework. ActivityCompat extends it, and TaskStackBuilder calls startActivities.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    /**
     * A null permission is not checked, unlike the support library, which throws.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static boolean startActivities(Context context, Intent[] intents, Bundle options) {
        context.startActivities(intents, options);
        return true;
    }
}
