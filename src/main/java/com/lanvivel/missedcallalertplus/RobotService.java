/*
 * Acts as a foreground relay. Static helpers pack a target, an action and a parameter into an
 * Intent for this service, and onStartCommand forwards the action and parameters to
 * TelephonyService or MissedCallService with plain startService. Below Android R it stops right
 * after forwarding. From R on, a watchdog polls every second and stops the service only once
 * MissedCallService.mRunState is at most 0, the phone is idle and the screen is off.
 */
package com.lanvivel.missedcallalertplus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class RobotService extends Service {
    private static String TAG = "1#RobotService";

    private Context mContext = this;

    /**
     * Built on the looper of the thread that constructs the service; it runs the stop-polling task
     * and is cleared in onDestroy.
     */
    private Handler mWatchDog = new Handler(Looper.myLooper());

    /**
     * From Android O, startForegroundService is used, and it requires the service to call
     * startForeground soon after starting, which onCreate does.
     */
    static void startNewService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    static void telephonyService(Context context, String action, String param1) {
        Intent intent = new Intent(context, RobotService.class);
        // The target extra decides which real service onStartCommand forwards to.
        intent.putExtra(C.target, C.targetTelephonyService);
        intent.putExtra(C.action, action);
        intent.putExtra(C.param1, param1);
        startNewService(context, intent);

        Log.d(TAG, "telephonyService(): action=" + action + ", param1=" + param1);
    }

    static void missedCallService(Context context, String action, String param1) {
        Intent intent = new Intent(context, RobotService.class);
        intent.putExtra(C.target, C.targetMissedCallService);
        intent.putExtra(C.action, action);
        intent.putExtra(C.param1, param1);
        startNewService(context, intent);

        Log.d(TAG, "missedCallService(): action=" + action + ", param1=" + param1);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate() ...");

        // On Android O and later, a notification can only be posted on a channel that already
        // exists.
        L.createNotificationChannel(mContext, C.NOTIFICATION_CHANNEL_ID);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, C.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.notification_missed_call_alert_plus_auto))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);

        // The notification id is fixed, so repeated creations reuse one notification.
        startForeground(C.NOTIFICATION_ID_ROBOT_SERVICE, builder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy() ...");

        // Cancels any pending watchdog run so it cannot call stopSelf or reschedule after
        // destruction.
        mWatchDog.removeCallbacksAndMessages(null);

        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent realIntent = null;

        // The static helpers here do not set param2, so it arrives null and is forwarded as null.
        String target = intent.getStringExtra(C.target);
        String action = intent.getStringExtra(C.action);
        String param1 = intent.getStringExtra(C.param1);
        String param2 = intent.getStringExtra(C.param2);

        if (target.equalsIgnoreCase(C.targetTelephonyService)) {
            realIntent = new Intent(mContext, TelephonyService.class);
        }
        else if (target.equalsIgnoreCase(C.targetMissedCallService)) {
            realIntent = new Intent(mContext, MissedCallService.class);
        }

        // An unknown target forwards nothing, but the stop logic below still runs.
        if (realIntent != null) {
            realIntent.putExtra(C.action, action);
            realIntent.putExtra(C.param1, param1);
            realIntent.putExtra(C.param2, param2);
            startService(realIntent);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            stopSelf();
        }
        else {
            // Keep the foreground service alive until the alert is done, the phone is idle and the screen is off
            mWatchDog.removeCallbacksAndMessages(null);
            mWatchDog.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The first check runs 1 s after the command. While mRunState is above 0, the
                    // phone is not idle or the screen is on, the task reposts itself 1000 ms
                    // later.
                    if (MissedCallService.mRunState <= 0 && L.Util.isPhoneIdle(mContext) && !L.Util.isScreenOn(mContext)) {
                        stopSelf();
                    }
                    else {
                        mWatchDog.postDelayed(this, 1000);
                    }
                }
            }, 1000);
        }

        // If the process is killed, the system recreates the service only for pending start
        // requests, not with a null intent.
        return START_NOT_STICKY;
    }
}
