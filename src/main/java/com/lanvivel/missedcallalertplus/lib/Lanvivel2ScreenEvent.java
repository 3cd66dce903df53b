package com.lanvivel.missedcallalertplus.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Turns screen-on, screen-off and user-present broadcasts into three callbacks. Subclasses
 * implement the callbacks; start() and stop() register and unregister the receiver.
 */
public abstract class Lanvivel2ScreenEvent {
    private String TAG = "1#Lanvivel2ScreenEvent";
    private String SUBTAG = "";
    private Context mContext = null;

    private Lanvivel2Util mUtil = new Lanvivel2Util();

    // BroadcastReceiver start/stop flag
    private boolean mStartFlag = false;

    // 이벤트 발생 이전에 이미 키가드가 걸려있었는지 여부
    private boolean mBeforeScreenOffScreenLockedFlag = false;

    /**
     * Receiver 메소드.
     * - Screen On/Off, User Present 이벤트를 받아 키가드 상태에 따라 콜백을 호출함
     */
    private BroadcastReceiver mScreenEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, SUBTAG + "onReceive(): " + "intent=" + intent);
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // SCREEN_ON 시점에 이미 키가드가 걸려 있는지 여부 확인
                mBeforeScreenOffScreenLockedFlag = mUtil.isScreenLocked(mContext);

                onScreenOn();
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {

                // 현재 키가드가 걸려 있는지 여부 확인
                boolean screenLockedFlag = mUtil.isScreenLocked(mContext);

                // 이전에 잠겨 있지 않았는데 screen off 후 잠겼다면, 파워키를 눌렀다고 가정함
                if (mBeforeScreenOffScreenLockedFlag == false && screenLockedFlag == true) {
                    // The off is taken as a power-key press only when the keyguard was not locked
                    // before and is locked now. Every other combination reports false.
                    Log.d(TAG, SUBTAG + "onReceive(): " + "powerKey pressed");
                    onScreenOff(true);
                } else {
                    Log.d(TAG, SUBTAG + "onReceive(): " + "powerKey not pressed, just screen off");
                    onScreenOff(false);
                }
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                // unlock 여부 확인을 위한 현재 키가드 여부 확인
                mBeforeScreenOffScreenLockedFlag = mUtil.isScreenLocked(mContext);
                // The unlock callback fires only on a secure device. On an insecure one,
                // user-present only refreshes the lock snapshot.
                if (mUtil.isDeviceSecure(mContext) == true)
                    onUnlockScreen();
            }
        }
    };

    /**
     * Calling start twice does nothing. The lock state is captured before registering, so the
     * first SCREEN_OFF already has a baseline to compare against.
     */
    public void start() {
        if (mStartFlag == true) return;
        mStartFlag = true;
        Log.d(TAG, SUBTAG + "start() ...");

        // 리시버 등록 전에 키가드 잠겨 있는지 저장함
        mBeforeScreenOffScreenLockedFlag = mUtil.isScreenLocked(mContext);

        // 리시버 등록
        mContext.registerReceiver(mScreenEventReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        // One receiver object is registered three times, so the single unregisterReceiver in
        // stop() removes all three.
        mContext.registerReceiver(mScreenEventReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        mContext.registerReceiver(mScreenEventReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
    }

    public void stop() {
        if (mStartFlag == false) return;
        mStartFlag = false;
        Log.d(TAG, SUBTAG + "stop() ...");

        mContext.unregisterReceiver(mScreenEventReceiver);
    }

    public abstract void onScreenOn();

    public abstract void onScreenOff(boolean powerButtonWasPressedFlag);

    public abstract void onUnlockScreen();

    /**
     * The context is kept for both registering and unregistering. A ":" is appended to sSubTag to
     * form the log prefix.
     */
    public Lanvivel2ScreenEvent(Context context, String sSubTag) {
        mContext = context;
        SUBTAG = sSubTag + ":";
    }
}
