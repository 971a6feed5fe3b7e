/*
 * Starts PilotWatchService when the broadcast action is boot completed, package added or package
 * replaced, compared without regard to case, so the service runs without the settings screen being
 * opened. Every other action is only logged.
 */
package de.ralvavo.pilotwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PilotWatchBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(MainActivity.PROGRAM, "Receiving broadcast");
        // Check if we need to catch a BOOT_COMPLETED action
        if (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
            Log.d(MainActivity.PROGRAM, "Boot completed. Starting background service");
            Intent service = new Intent(context, PilotWatchService.class);
            context.startService(service);
        } else if (intent.getAction().equalsIgnoreCase("android.intent.action.PACKAGE_ADDED") ||
                intent.getAction().equalsIgnoreCase("android.intent.action.PACKAGE_REPLACED")) {
            // Calling startService on a running service only delivers another start request; it
            // does not create a second instance.
            Log.d(MainActivity.PROGRAM, "App (re)installed. Starting background service");
            Intent service = new Intent(context, PilotWatchService.class);
            context.startService(service);
        }
    }
}
