/*
 * Listens to other apps' notifications and turns matching ones into alert events.
 * onNotificationPosted reads the title and text, lets L.checkMessageRunDataPosition choose a list
 * position, maps that entry's service type to an action and starts the alert through
 * RobotService.missedCallService. It keeps the key of the notification behind the alert, so
 * onNotificationRemoved can stop the alert when that notification is removed while its position is
 * still running.
 */
package com.lanvivel.missedcallalertplus;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.lanvivel.missedcallalertplus.lib.Lanvivel2DefaultApp;

public class NotificationManagerService extends NotificationListenerService {
    private static String TAG = "NotificationManagerService";

    private Context mContext = this;
    // The notification that raised an alert, and that alert's list position.
    private String mAlertKey = null;
    private int mAlertPosition = -1;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        // Skips the app's own notifications, which keeps its alert notification from triggering
        // another alert.
        if (packageName == null || packageName.equals(getPackageName()))
            return;

        String title = null;
        String text = null;
        // Title and text stay null when they are missing, and the matcher receives them that way.
        Bundle extras = sbn.getNotification().extras;
        if (extras != null) {
            CharSequence cs = extras.getCharSequence(Notification.EXTRA_TITLE);
            if (cs != null) title = cs.toString();
            cs = extras.getCharSequence(Notification.EXTRA_TEXT);
            if (cs != null) text = cs.toString();
        }

        boolean unreadXmsMessageFlag = new Lanvivel2DefaultApp(mContext).isXmsPackage(packageName);
        Log.d(TAG, "onNotificationPosted(): package=" + packageName + ", xms=" + unreadXmsMessageFlag);

        // Reloaded for each notification, so entries saved by ProfileActivity apply at once.
        MainData.load(mContext, TAG);
        int position = L.checkMessageRunDataPosition(mContext, packageName, title, text, sbn.getKey(), unreadXmsMessageFlag);
        // A negative position means no entry matched.
        if (position < 0)
            return;

        String action = null;
        switch (MainData.mList.get(position).mServiceType) {
            case C.SERVICE_TYPE_MISSED_CALL_OR_SMS_ALERT:
                action = C.actionUnreadXmsMessage;
                break;
            case C.SERVICE_TYPE_FIND_MY_PHONE:
                action = C.actionFindMyPhone;
                break;
            case C.SERVICE_TYPE_UNREAD_APP_MESSAGE_ALERT:
                action = C.actionUnreadAppMessage;
                break;
            case C.SERVICE_TYPE_FREE_COLLECT_CALL:
                action = C.actionFreeCollectCall;
                break;
        }
        // A paused row raises nothing, so it leaves the running alert alone.
        if (action == null || MyPrefServicePause.isPaused(mContext, position))
            return;

        // Its removal ends the alert only when the alert is its own: none running, or its row at or above.
        if (MissedCallService.mRunState == 0 || position <= MissedCallService.mSelPosition) {
            mAlertKey = sbn.getKey();
            mAlertPosition = position;
        }
        L.control2RunningMissedCallService(mContext, position, C.actionStop);
        RobotService.missedCallService(mContext, action, String.valueOf(position));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (mAlertKey != null && mAlertKey.equals(sbn.getKey())) {
            Log.d(TAG, "onNotificationRemoved(): alert notification removed");
            mAlertKey = null;
            // Stops only if the same position is still running; an alert from a higher-priority
            // entry that took over is left alone.
            if (MissedCallService.mSelPosition == mAlertPosition) {
                L.controlRunningMissedCallService(mContext, C.actionStop);
            }
        }
    }

    static boolean checkPermission(Context context) {
        // The secure setting lists the enabled listeners as flattened component names separated by
        // colons; a matching package name is enough.
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (listeners == null || listeners.isEmpty())
            return false;

        for (String name : listeners.split(":")) {
            ComponentName componentName = ComponentName.unflattenFromString(name);
            if (componentName != null && context.getPackageName().equals(componentName.getPackageName()))
                return true;
        }
        return false;
    }

    static void startPermission(Activity activity) {
        // Only opens the settings screen; the user has to grant access there.
        activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }
}
