/*
 * Holds one PowerManager wake lock built from the level flags and tag given to the constructor.
 * The lock is created lazily by the first acquire or release call, using that call's Context;
 * contexts passed to later calls are ignored. mWakeLockFlag makes the lock be held at most once: a
 * second acquire, or a release without a prior acquire, logs and returns without touching the
 * lock.
 */
package com.lanvivel.missedcallalertplus.lib;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class Lanvivel2WakeLock {
    private String TAG = "Deowave2WakeLock";
    private Context mContext = null;
    private int mLevelAndFlag = 0;
    private String mTag = null;
    private PowerManager.WakeLock mWakeLock = null;
    private boolean mWakeLockFlag = false;

    public Lanvivel2WakeLock(int levelAndFlag, String tag) {
        mLevelAndFlag = levelAndFlag;
        mTag = tag;
    }

    private void internal_initialize(Context context) {
        // Once a context is stored the lock already exists, so later calls skip creating a new
        // one.
        if (mContext != null) {
            return;
        }
        mContext = context;
        PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(mLevelAndFlag, mTag);
    }

    public boolean acquire(Context context) {
        internal_initialize(context);
        if (mWakeLockFlag == true) {
            Log.e(TAG, "acquire(): already used");
            return false;
        }
        mWakeLockFlag = true;
        // Acquired with no timeout, so the lock stays held until release() runs.
        mWakeLock.acquire();
        Log.e(TAG, "acquire(): now acquired");
        return true;
    }

    public void release(Context context) {
        internal_initialize(context);
        if (mWakeLockFlag == false) {
            Log.e(TAG, "release(): already released");
            return;
        }
        mWakeLockFlag = false;
        mWakeLock.release();
        Log.e(TAG, "release(): now released");
    }
}
