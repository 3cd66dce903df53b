/*
 * Handles incoming broadcasts by calling L.resetAlarm for every intent with an action. For actions
 * other than boot completed, power connected and power disconnected, it first runs
 * SmartManagerActivity.checkAndStart.
 */
package com.lanvivel.missedcallalertplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RobotBroadcastReceiver extends BroadcastReceiver {
    private String TAG = "RobotBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or null action ends here, without the alarm reset.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            Log.e(TAG, "onReceive(): action=" + action);
            return;
        }

        // Boot and power events only reset the alarm; every other action also gets the time-based
        // smart manager check.
        if (!action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)
            && !action.equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED)
            && !action.equalsIgnoreCase(Intent.ACTION_POWER_DISCONNECTED)
        ) {
            SmartManagerActivity.checkAndStart(context);
        }

        L.resetAlarm(context, TAG);
    }
}
