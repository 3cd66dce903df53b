package com.lanvivel.missedcallalertplus.lib;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

/**
 * Plays one ringtone, raising the ring volume and ringer mode if needed. stop() restores both.
 */
public class Lanvivel2Ringtone {
	
	private String TAG = "1#Lanvivel2Ringtone";
	private boolean mPlayFlag = false; //true while playing
	private AudioManager mAudioManager = null;
	private Ringtone mRingtone = null;
    private int mRingtoneMaxVolume = 0; //max, min is zero
    private int mSavedRingtoneVolume = 0; //saved volume
	private int mSavedRingerMode = 0; //before change saved mode
	private Context mContext = null;

	public void create(Context context)
	{
        mContext = context;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mRingtoneMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
	}
	
	public void destroy()
	{
		stop();
	}
	
	//newRingtoneUriString: e.g. content://media/internal/audio/media/160?title=Catastrophe&canonical=1, empty: default ringtone
	public void play(int minPercent, int increasePercent, int maxPercent, String newRingtoneUriString, boolean isPlayIfSilent)
	{
		// mPlayFlag is set before the early returns below. After a silent-mode or null-ringtone
		// return, play() keeps returning here until stop() is called.
		if (mPlayFlag == true)
		{
			return;
		}
		
        mPlayFlag = true;

		Log.d(TAG, "play(): nMinPercent=" + minPercent + ", nIncreasePercent=" + increasePercent + ", nMaxPercent=" + maxPercent);
		
		//audio current saved volume
		mSavedRingtoneVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
		
		//8 Step. check MUTE 
		mSavedRingerMode = mAudioManager.getRingerMode();
		if (mSavedRingerMode == AudioManager.RINGER_MODE_SILENT && isPlayIfSilent == false)
		{
			//already MUTE, don't play
		    return;
		}
		
		//8 Step. going play, get ringtone
		Uri newRingtoneUri = null;
		if (newRingtoneUriString.isEmpty() == true)
		{
		    newRingtoneUri = Settings.System.DEFAULT_RINGTONE_URI;
			Log.d(TAG, "play(): Settings.System.DEFAULT_RINGTONE_URI=" + newRingtoneUri);
		}
		else
		{
			newRingtoneUri = Uri.parse(newRingtoneUriString);
			Log.d(TAG, "play(): newRingtoneUriString=" + newRingtoneUri);
		}

		mRingtone = RingtoneManager.getRingtone(mContext, newRingtoneUri);
		if (mRingtone == null)
		{
			return; //already error
		}

		//8 Step. check changed
		if (minPercent > 0 || increasePercent > 0) //both zero: keep current volume
		{
		    int nRet = setVolume(minPercent, increasePercent, maxPercent);
		    if (nRet > 0)
			{
	        	//may change, change to AudioManager.RINGER_MODE_NORMAL
	    	    mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
	        }
		}

        mRingtone.play();
	}

	public void stop()
	{
	 	if (mPlayFlag == false)
		{
			return;
		}
			
		mPlayFlag = false;

		Log.d(TAG, "stop() ...");
		
		if (mRingtone != null)
		{
        	//AAAA stop play
	        mRingtone.stop();
		}

		restoreVolume();
	}

    //Step. only raises the volume above the saved one, never lowers it
    //@Return: 0(can not increase), new volume
    private int setVolume(int minPercent, int increasePercent, int maxPercent)
    {
    	// E.g. with a max volume of 7, min 40, increase 20 and max 80: req = (int)(4.2+0.5) = 4
    	// and maxVolume = (int)(5.6+0.5) = 6.
    	int reqVolume = (int) (mRingtoneMaxVolume * ((minPercent + increasePercent) / 100.0) + 0.5);
    	int maxVolume = (int) (mRingtoneMaxVolume * (maxPercent / 100.0) + 0.5);

	    Log.e(TAG, "setVolume():" + " reqVolume=" + reqVolume + ", maxVolume=" + maxVolume + ", mSavedRingtoneVolume=" + mSavedRingtoneVolume);
    	
    	// Returns 0 unless the request is above the saved volume, so the volume is never lowered.
    	if (reqVolume > mSavedRingtoneVolume)
        {
    		//can increase
    	}
    	else
    	{
    		return 0;
    	}

        if (reqVolume > maxVolume)
        {
        	reqVolume = maxVolume;
        }

        if (reqVolume <= mSavedRingtoneVolume)
        {
        	//cannot increase, need not set
        	return 0;
        }
        
        mAudioManager.setStreamVolume(AudioManager.STREAM_RING, reqVolume, 0); //applyVolumeControl
        Log.e(TAG, "setVolume():setStreamVolume(): reqVolume=" + reqVolume);
        
        return reqVolume;
    }
	
	//call from stop(): restore saved volume and ringer mode
	private void restoreVolume()
	{
		// Volume and mode are written only when they differ from the saved values.
		if (mSavedRingtoneVolume != mAudioManager.getStreamVolume(AudioManager.STREAM_RING))
		{
	        mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mSavedRingtoneVolume, 0);
	        Log.e(TAG, "restoreVolume():setStreamVolume(): mSavedRingtoneVolume=" + mSavedRingtoneVolume);
	    }
		
		if (mSavedRingerMode != mAudioManager.getRingerMode())
		{
			mAudioManager.setRingerMode(mSavedRingerMode);
		}
	}
}
