/*
 * Runs during a call and turns call-state changes into on-screen, flash and missed-call actions.
 * onCreate loads MainData, creates the flash and the telephony event source, then feeds itself a
 * ringing event, because a ring is what starts it. Each event goes through
 * mTelephonyEvent.onCallStateEvent, which compares the new state with mLastCallState. A ring after
 * idle shows the top view and may start the flash, offhook or idle removes them, and idle straight
 * after ringing counts as a missed call. The static mRunState lets TelephonyReceiver see whether
 * an instance exists.
 */
package com.lanvivel.missedcallalertplus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanvivel.missedcallalertplus.lib.Lanvivel2Flash;
import com.lanvivel.missedcallalertplus.lib.Lanvivel2TelephonyEvent;

public class TelephonyService extends Service {

    private static String TAG = "TelephonyService";
    /**
     * Holds 1 from onCreate to onDestroy and 0 otherwise; TelephonyReceiver reads it so that
     * handling is not started twice.
     */
    public static int mRunState = 0;
    private Context mContext = this;
    /**
     * Set when the user touches outside the top view; a missed call found while it is true is not
     * reported. It is cleared by each new ring that follows idle.
     */
    private boolean mOutSideTouchFlag = false; 
    /**
     * Holds the previous call state. It starts at idle so that the ring injected in onCreate takes
     * the idle-to-ringing branch.
     */
    private int mLastCallState = TelephonyManager.CALL_STATE_IDLE;
    private Lanvivel2Flash mFlash = new Lanvivel2Flash();

    @Override
    public void onCreate() {

        super.onCreate();
        mRunState = 1;

        Log.d(TAG, "onCreate() ...");
        MainData.load(mContext, TAG);
        mFlash.create(mContext, 10, 8, TAG);
        mTelephonyEvent.create(mContext);
        // The service is started when the phone rings, so treat the start as a ringing event
        mTelephonyEvent.onCallStateEvent(TelephonyManager.CALL_STATE_RINGING, null);
    }
    
    @Override
    public void onDestroy() { 
        super.onDestroy();
        Log.d(TAG, "onDestroy() ...");
        mTopView.destroyTopView(mContext);
        mTelephonyEvent.destroy();
        mFlash.destroy();
        mRunState = 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Field initializers run before onCreate, so this view and mTelephonyEvent already exist when
     * onCreate and onDestroy use them.
     */
    private MissedCallTopView mTopView = new MissedCallTopView()
    {
        // Stops the flash and marks the call as seen, so the idle that follows is not reported as
        // missed.
        @Override
        boolean onOutsideTouch()
        {
        	Log.e(TAG, "MissedCallTopView(): outside touch");
            mFlash.stop();
            mOutSideTouchFlag = true;
        	return true;
        }
    };
    
    private Lanvivel2TelephonyEvent mTelephonyEvent = new Lanvivel2TelephonyEvent()
    {
        @Override
        public void onCallStateEvent(int state, String incomingNumber)
        {
        	boolean missedCallFlag = false;

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                	Log.e(TAG, "mTelephonyEvent(): TelephonyManager.CALL_STATE_IDLE");
                    mTopView.destroyTopView(mContext);
                    mFlash.stop();
                	// Idle right after ringing means the call was never answered. RINGING then
                	// IDLE gives a missed call, while RINGING, OFFHOOK, IDLE does not, because the
                	// last state before idle is OFFHOOK.
                	if (mLastCallState == TelephonyManager.CALL_STATE_RINGING)
                	{
                		missedCallFlag = true;
                	}
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.e(TAG, "mTelephonyEvent(): TelephonyManager.CALL_STATE_OFFHOOK");
                    mTopView.destroyTopView(mContext);
                    mFlash.stop();
                    // Offhook straight from idle, with no ring before it, is an outgoing call.
                    if (mLastCallState == TelephonyManager.CALL_STATE_IDLE) L.controlRunningMissedCallService(mContext, C.actionStop);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.e(TAG, "mTelephonyEvent(): TelephonyManager.CALL_STATE_RINGING");
                    // Only a ring that follows idle starts a new alert; a repeated ringing event
                    // leaves the current view and flash alone.
                    if (mLastCallState == TelephonyManager.CALL_STATE_IDLE)
                    {
                        mOutSideTouchFlag = false;
                        mTopView.createTopView(mContext);
                        // The flash starts only when L.checkFlashOnCallRunDataPosition returns 0
                        // or more.
                        if (L.checkFlashOnCallRunDataPosition(mContext) > -1) mFlash.start();
                        L.controlRunningMissedCallService(mContext, C.actionStop);
                    }
                	break;
            }
            
            // Updated after the switch so that each branch above compares against the previous
            // state.
            mLastCallState = state;
            
            if (missedCallFlag == true && mOutSideTouchFlag == false)
            {
            	// A position below 0 means nothing is reported. Otherwise the position goes to
            	// RobotService as a decimal string, so 2 becomes "2".
            	int position = L.checkMissedCallRunDataPosition(mContext);
        		if (position > -1) RobotService.missedCallService(mContext, C.actionMissedIncoming, String.valueOf(position));
            }
        }
    };

}
