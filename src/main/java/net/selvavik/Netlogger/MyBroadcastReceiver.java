/*
 * On any broadcast it receives, starts the NetLogger activity, but only when the chk_startup
 * preference is true.
 */
package net.selvavik.Netlogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        boolean isAutostart = prefs.getBoolean("chk_startup", false);

        if(isAutostart) {
            Intent i = new Intent(context, NetLogger.class);
            // A receiver's context is not an activity, so starting one from it needs a new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
