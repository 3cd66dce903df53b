/*
 * Detects ring-volume changes by polling: start() records the current ring volume as a baseline
 * and schedules a check every second, and onChanged fires with the new level whenever that level
 * differs from the last one seen. The subclass supplies onChanged. stop() removes every pending
 * callback on the handler, which ends the loop.
 */
package com.lanvivel.missedcallalertplus.lib;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

public abstract class Lanvivel2VolumeEvent {
    private Context mContext = null;

    private int         mPreviousVolume = -1;
    private AudioManager mAudioManager = null;
    /**
     * The handler is bound to the looper of the thread that constructs the object, so that thread
     * needs a looper, and the checks and onChanged run on it.
     */
    private Handler     mPollingHandler = new Handler(Looper.myLooper());

    public Lanvivel2VolumeEvent(Context context) {
        mContext = context;
    }

    public void start() {
        // polls the ring volume once a second
        if (mAudioManager == null) {
            mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        mPreviousVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
                // Example: if the baseline is 3 and the user raises the volume to 5, onChanged(5)
                // is called once and 5 becomes the new baseline.
                if (mPreviousVolume != currentVolume) {
                    onChanged(currentVolume);
                    mPreviousVolume = currentVolume;
                }
                // The runnable reposts itself after each check, so polling continues until stop()
                // clears the queue.
                mPollingHandler.postDelayed(this, 1000);
            }
        };
        mPollingHandler.postDelayed(runnable, 1000);
    }

    public void stop() {
        mPollingHandler.removeCallbacksAndMessages(null);
    }

    public abstract void onChanged(int volume);
}
