/*
 * Listens for boot completion and launches the app's launcher activity in a new task when a marker
 * file exists in the app's private files folder. Other broadcast actions are ignored.
 */
package org.qtproject.qt5.android.bindings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;

/**
 * Starts the player after boot when the settings' "run player on boot" marker file exists.
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        File marker = new File(context.getApplicationInfo().dataDir + "/files/_run_on_boot_");
        Log.d(TAG, "run on boot : " + marker.exists());
        if (marker.exists()) {
            Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // A receiver's context is not an activity, so starting one from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(start);
        }
    }
}
