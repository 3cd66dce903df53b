/*
 * Runs a repeating vibration pattern until it is stopped. create() must be called first to fetch
 * the system Vibrator. play() then starts one of two looping patterns, and stop() or destroy()
 * cancels it. mPlayFlag makes repeated play() or stop() calls do nothing until the opposite call
 * has been made.
 */
package com.lanvivel.missedcallalertplus.lib;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import com.lanvivel.missedcallalertplus.C;

public class Lanvivel2Vibrator {
    private String TAG = "Deowave2Vibrator";
    private boolean mPlayFlag = false;
    private Vibrator mVibrator = null;
    private Context mContext = null;

    public void create(Context context) {
        mContext = context;
        mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void destroy() {
        stop();
    }

    public void play(int vibratorType) {
        if (mPlayFlag) {
            return;
        }
        mPlayFlag = true;
        Log.d(TAG, "play():...");
        // 200ms 진동후 50ms 쉬고 200ms 진동후 10초간 쉬고 무한반복
	    switch (vibratorType) {
            case C.VIBRATOR_TYPE_SHORT:
                long[] pattern = {0, 200, 50, 200, 10000}; // OFF/ON/OFF/ON/OFF/
                // Repeat index 1 loops from the first on-step: 200 ms on, 50 ms off, 200 ms on,
                // then 10 s off, until cancelled.
                mVibrator.vibrate(pattern, 1);
                break;
            case C.VIBRATOR_TYPE_LONG:
                // Repeat index 1 restarts at the 2000 ms on-step, giving 2 s on and 2 s off.
                pattern = new long[]{0, 2000, 2000}; 	// 2 초 진동후 2 초 쉬고 무한 반복
                mVibrator.vibrate(pattern, 1);
                break;
            default:
                Log.e(TAG, "play(): unknown vibratorType");
                break;
        }
    }

    public void stop() {
        if (mPlayFlag == false) {
            return;
        }
        mPlayFlag = false;
        // The null check covers stop() being reached through destroy() when create() was never
        // called.
        if (mVibrator != null) {
            mVibrator.cancel();
        }
    }

    public boolean isPlaying() {
        return mPlayFlag;
    }
}
