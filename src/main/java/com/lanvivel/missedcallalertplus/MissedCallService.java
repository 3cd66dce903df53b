/*
 * Drives the alert lifecycle for one entry at a time. onStartCommand handles the stop, silence and
 * user-acted actions; any other action that carries a position goes to onEvent. onEvent picks the
 * entry, counts the event, writes history and posts the notification. mRoundStartRunnable and
 * mRoundEndRunnable then take turns on one main-thread handler through startRound, stopRound and
 * scheduleNextRound. The static fields are shared state that MissedCallActivity and
 * NotificationManagerService read. endAlert is the teardown: it clears the handler, sound,
 * notification and wake lock, and resets the run state.
 */
package com.lanvivel.missedcallalertplus;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lanvivel.missedcallalertplus.lib.Lanvivel2Flash;
import com.lanvivel.missedcallalertplus.lib.Lanvivel2Ringtone;
import com.lanvivel.missedcallalertplus.lib.Lanvivel2Vibrator;
import com.lanvivel.missedcallalertplus.lib.Lanvivel2WakeLock;

/**
 * Runs one alert at a time, reached through RobotService.missedCallService. After the event's
 * delay a round rings, vibrates, flashes and opens the alert screen for mDuration seconds; the
 * next round comes mInterval seconds after a round ends, until mRepeat rounds have begun or the
 * user acts.
 */
public class MissedCallService extends Service {
    private static String TAG = "MissedCallService";

    /**
     * 0 idle, 1 waiting out a delay or an interval, 2 alerting (a round is running).
     */
    public static int mRunState = 0;
    /**
     * Index into MainData.mList of the running entry, or -1 when idle; endAlert resets it.
     */
    public static int mSelPosition = -1;
    /**
     * The running entry; endAlert does not clear it, so the alert screen can still read the last
     * one.
     */
    public static MainDataStruct mSelData = null;
    /**
     * Taken from the entry when a new entry starts; C.INFINITE_NUMBER or above means rounds never
     * run out.
     */
    public static int mRepeat = 0;
    /**
     * Rounds begun, 1 for the first. A round skipped while the phone is busy counts too.
     */
    public static int mCount = 0;

    // Events counted for the running alert, shown by L.getMissedCallInfo.
    public static int mMissedCallCount = 0;
    public static int mXmsMessageCount = 0;
    public static int mAppMessageCount = 0;

    private Context mContext = this;
    /**
     * Bound to the main looper, so all round timing runs on the main thread, and one
     * removeCallbacksAndMessages(null) cancels both pending runnables.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private Lanvivel2Ringtone mRingtone = new Lanvivel2Ringtone();
    private Lanvivel2Vibrator mVibrator = new Lanvivel2Vibrator();
    private Lanvivel2Flash mFlash = new Lanvivel2Flash();
    /**
     * Taken when a new entry starts and released in endAlert, so the CPU keeps running the delayed
     * rounds while the screen is off.
     */
    private Lanvivel2WakeLock mWakeLock = new Lanvivel2WakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MissedCallAlertPlus:MissedCallService");

    /**
     * Written to history. Find my phone and collect call are recorded with the unread message
     * type.
     */
    private int mEventType = C.EVENT_TYPE_MISSED_CALL;
    private String mCallingNumber = "";
    /**
     * The latest start id. stopSelf(mStartId) stops the service only if no newer start request
     * arrived in the meantime.
     */
    private int mStartId = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate() ...");

        // Loads the entries and the history before any start command, because onEvent reads
        // MainData.mList by position.
        MainData.load(mContext, TAG);
        L.History.load(mContext);
        mRingtone.create(mContext);
        mVibrator.create(mContext);
        mFlash.create(mContext, 10, 8, TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() ...");

        // endAlert runs first, so no pending round can start sound on players that are about to be
        // destroyed.
        endAlert();
        mRingtone.destroy();
        mVibrator.destroy();
        mFlash.destroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mStartId = startId;

        String action = intent.getStringExtra(C.action);
        String param1 = intent.getStringExtra(C.param1);
        Log.d(TAG, "onStartCommand(): action=" + action + ", param1=" + param1 + ", mRunState=" + mRunState + ", mSelPosition=" + mSelPosition);

        // A stop ends the whole alert and closes both alert screens.
        if (C.actionStop.equalsIgnoreCase(action)) {
            endAlert();
            L.stopMissedCallACtivity();
            L.stopCollectCallACtivity();
        } else if (C.actionAlertActivityStopped.equalsIgnoreCase(action)) {
            // Only this round is silenced; its end and the later rounds still come.
            stopSound();
        } else if (C.actionAlertActivityTerminated.equalsIgnoreCase(action)) {
            // The user acted. Below a switched-on service-pause row, this entry stays quiet until
            // MainActivity clears the flags.
            int[] pause = L.findServicePause();
            // For example, with a switched-on pause row at 2 and the running entry at 5, position
            // 5 is marked paused; an entry at 1 would stay unpaused.
            if (pause[1] == 1 && mSelPosition > pause[0]) {
                MyPrefServicePause.set(mContext, mSelPosition, true);
            }
            endAlert();
        } else if (param1 != null) {
            // param1 holds the list position as decimal text; text that is not a number throws
            // NumberFormatException.
            onEvent(action, Integer.parseInt(param1));
        }

        // The service lives only while an alert runs.
        if (mRunState == 0) {
            // After a stop or a finished alert mRunState is 0 here; while the service is waiting
            // or alerting it keeps running.
            stopSelf(mStartId);
        }
        return START_NOT_STICKY;
    }

    private void onEvent(String action, int position) {
        if (MyPrefServicePause.isPaused(mContext, position)) {
            Log.d(TAG, "onEvent(): paused position=" + position);
            return;
        }
        // A lower index has priority: a later entry never interrupts the running alert.
        if (mRunState > 0 && position > mSelPosition) {
            Log.d(TAG, "onEvent(): ignored position=" + position);
            return;
        }

        // The position must be valid in MainData.mList as loaded in onCreate.
        MainDataStruct data = MainData.mList.get(position);
        int delay;
        String text;

        if (C.actionMissedIncoming.equalsIgnoreCase(action)) {
            mEventType = C.EVENT_TYPE_MISSED_CALL;
            delay = data.mDelayMissedCall;
            text = getString(R.string.alert_history_missed_call);
        } else if (C.actionUnreadXmsMessage.equalsIgnoreCase(action)) {
            mEventType = C.EVENT_TYPE_UNREAD_XMS_MESSAGE;
            delay = data.mDelayUnreadXms;
            text = getString(R.string.alert_history_unread_xms_message);
        } else if (C.actionUnreadAppMessage.equalsIgnoreCase(action)) {
            mEventType = C.EVENT_TYPE_UNREAD_APP_MESSAGE;
            // App messages reuse the unread message delay.
            delay = data.mDelayUnreadXms;
            text = getString(R.string.alert_history_unread_app_message);
        } else if (C.actionFindMyPhone.equalsIgnoreCase(action)) {
            mEventType = C.EVENT_TYPE_UNREAD_XMS_MESSAGE;
            // Find my phone starts its first round at once.
            delay = 0;
            text = getString(R.string.alert_history_find_my_phone);
        } else if (C.actionFreeCollectCall.equalsIgnoreCase(action)) {
            mEventType = C.EVENT_TYPE_UNREAD_XMS_MESSAGE;
            delay = 0;
            // The number is read from L when the event arrives and kept for the collect call
            // screen.
            mCallingNumber = L.mCallingNumber;
            text = getString(R.string.alert_history_free_collect_call, mCallingNumber);
        } else {
            Log.e(TAG, "onEvent(): unknown action=" + action);
            return;
        }

        // For example, a second missed call for the running entry at 2 keeps its counts, and
        // mMissedCallCount goes from 1 to 2 below.
        if (mRunState > 0 && position == mSelPosition) {
            // The same entry again: keep its counts and begin again from round 1.
            stopRound();
        } else {
            if (mRunState > 0) {
                // An earlier entry replaces the running alert.
                endAlert();
                L.stopMissedCallACtivity();
                L.stopCollectCallACtivity();
            }
            mSelPosition = position;
            mSelData = data;
            mRepeat = data.mRepeat;
            mMissedCallCount = 0;
            mXmsMessageCount = 0;
            mAppMessageCount = 0;
            mWakeLock.acquire(mContext);
        }

        if (C.actionMissedIncoming.equalsIgnoreCase(action))
            mMissedCallCount++;
        else if (C.actionUnreadXmsMessage.equalsIgnoreCase(action))
            mXmsMessageCount++;
        else if (C.actionUnreadAppMessage.equalsIgnoreCase(action))
            mAppMessageCount++;

        // Drops any pending round start or end before the new delay, so only one schedule is live.
        mHandler.removeCallbacksAndMessages(null);
        // Reset to 0 so the increment in startRound makes the first round 1.
        mCount = 0;
        mRunState = 1;

        // Runs after the counting, so history and the notification show the updated counts.
        addHistory(text);
        showNotification();

        // The delay is in seconds; the 1000L keeps the multiplication in long.
        mHandler.postDelayed(mRoundStartRunnable, delay * 1000L);
    }

    private Runnable mRoundStartRunnable = new Runnable() {
        @Override
        public void run() {
            startRound();
        }
    };

    private Runnable mRoundEndRunnable = new Runnable() {
        @Override
        public void run() {
            stopRound();
            scheduleNextRound();
        }
    };

    private void startRound() {
        mCount++;
        Log.d(TAG, "startRound(): mCount=" + mCount + ", mRepeat=" + mRepeat);

        // A busy phone skips this round: no screen, sound or end timer. The next round is
        // scheduled as if this one had run.
        if (L.Util.isPhoneIdle(mContext) == false) {
            addHistory(getString(R.string.alert_history_busy_state));
            scheduleNextRound();
            return;
        }

        mRunState = 2;
        if (mSelData.mDoNotScreenOnFlag == false) {
            if (mSelData.mServiceType == C.SERVICE_TYPE_FREE_COLLECT_CALL)
                L.restartCollectCallActivity(mContext, mCallingNumber);
            else
                L.restartMissedCallACtivity(mContext);
        }
        // play() adds its second value to the minimum, so the first round plays at the minimum
        // and each later round one increase louder, up to the maximum.
        if (mSelData.mRingtoneFlag)
            mRingtone.play(mSelData.mSoundMinimum, mSelData.mSoundIncrease * (mCount - 1), mSelData.mSoundMaximum,
                    mSelData.mRingtoneUriString, mSelData.mServiceType == C.SERVICE_TYPE_FIND_MY_PHONE);
        // The vibration type is passed through as stored by ProfileVibrationActivity.
        if (mSelData.mVibrationFlag)
            mVibrator.play(mSelData.mVibrationType);
        if (mSelData.mFlashFlag)
            mFlash.start();

        // For example, a duration of 30 ends the round 30000 ms later.
        mHandler.postDelayed(mRoundEndRunnable, mSelData.mDuration * 1000L);
    }

    private void scheduleNextRound() {
        // For example, with mRepeat 3, after rounds 1 and 2 mCount is below 3, so another round is
        // posted; after round 3 the alert ends.
        if (mRepeat >= C.INFINITE_NUMBER || mCount < mRepeat) {
            mRunState = 1;
            mHandler.postDelayed(mRoundStartRunnable, mSelData.mInterval * 1000L);
        } else {
            endAlert();
            stopSelf(mStartId);
        }
    }

    private void stopRound() {
        stopSound();
        // Only a running round tells the screens to stop, so a call during a wait just silences.
        if (mRunState == 2) {
            mRunState = 1;
            if (MissedCallActivity.mExternalActivity != null)
                ((MissedCallActivity) MissedCallActivity.mExternalActivity).ExternalStop();
            if (CollectCallActivity.mExternalActivity != null)
                ((CollectCallActivity) CollectCallActivity.mExternalActivity).ExternalStop();
        }
    }

    private void stopSound() {
        mRingtone.stop();
        mVibrator.stop();
        mFlash.stop();
    }

    private void endAlert() {
        // Removes pending rounds first, so nothing restarts the sound after the teardown.
        mHandler.removeCallbacksAndMessages(null);
        stopSound();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(C.NOTIFICATION_ID_MISSED_CALL);

        mWakeLock.release(mContext);
        mRunState = 0;
        // mSelData is left in place; only the position marks the service as idle.
        mSelPosition = -1;
    }

    private String[] getMissedCallInfo() {
        // The XMS and app counts are each passed twice, the same way MissedCallActivity calls it,
        // so both build the same title.
        return L.getMissedCallInfo(mContext, mSelPosition, mSelData, mMissedCallCount, mXmsMessageCount, mXmsMessageCount, mAppMessageCount, mAppMessageCount);
    }

    private void addHistory(String text) {
        String title = mSelData.mTitle;
        // An untitled entry falls back to the first line built by L.getMissedCallInfo.
        if (title == null || title.isEmpty())
            title = getMissedCallInfo()[0];

        L.History.add(mContext, title, text, mEventType);
        // Saved on every entry, so the history outlives the service.
        L.History.save(mContext);
    }

    private void showNotification() {
        String[] info = getMissedCallInfo();

        // The channel is created before notify, as Android 8 and later require a channel.
        L.createNotificationChannel(mContext, C.NOTIFICATION_CHANNEL_ID);

        // setOnlyAlertOnce lets repeated events for the same alert update the text without
        // sounding the notification again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, C.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(info[0])
                .setContentText(info[1])
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOnlyAlertOnce(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(C.NOTIFICATION_ID_MISSED_CALL, builder.build());
    }
}
