/*
 * Logs each broadcast it receives with its action, call state and any phone numbers, then acts
 * only on a phone-state change whose state is ringing. In that case, if TelephonyService is not
 * running, it calls RobotService.telephonyService with C.actionCallEvent; offhook, idle and other
 * actions end after logging.
 */
package com.lanvivel.missedcallalertplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

public class TelephonyReceiver extends BroadcastReceiver
{
    final String TAG = "TelephonyReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        Log.d(TAG, "onReceive():action=" + action
                + " state=" + state
                + " outgoingNumber=" + intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)
                + " incomingNumber=" + intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                );

        // Stays 0 unless the broadcast is a phone-state change with a ringing state; the offhook
        // and idle branches leave it unchanged.
        int runFlag = 0;
        if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                && state != null) {
                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    runFlag = 1;
                } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                }
        }

        // TelephonyService sets mRunState to 1 in onCreate and back to 0 in onDestroy, so a ring
        // that arrives while the service is alive makes no second call.
        if (runFlag == 1 && TelephonyService.mRunState < 1) { RobotService.telephonyService(context, C.actionCallEvent, null);
        }
    }

}
