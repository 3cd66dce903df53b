/*
 * Plays one ringtone at a time on the ring stream and can set the stream volume as a percentage of
 * its maximum, restoring it on stop. Each public method fetches the AudioManager from the passed
 * Context if it is missing, so the no-argument constructor also works. mPlayFlag blocks a second
 * play() until stop(). mRingtoneSaveVolume keeps the volume from before play, with -1 meaning
 * there is nothing to restore.
 */
package com.lanvivel.missedcallalertplus.lib;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class Lanvivel2RingtoneManager {

	private AudioManager mAudioManager = null;
	private Ringtone mRingtone = null;
	private int mRingtoneMaxVolume = 0; //max, min is zero
	private int mRingtoneSaveVolume = -1; //-1: none changed, changed: value

	private boolean mPlayFlag = false; //if going play(), true

	public Lanvivel2RingtoneManager()
	{
	}

	public Lanvivel2RingtoneManager(Context contextParam)
	{
		internal_initialize(contextParam);
	}

	void internal_initialize(Context contextParam)
	{
		mAudioManager = (AudioManager) contextParam.getSystemService(Context.AUDIO_SERVICE);
		mRingtoneMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
	}

	//@Return: 0(already play before), 1(ok)
	public int play(Context contextParam, int intVolume, String strRingtoneUripath)
	{
		if (mAudioManager == null)
		{
			internal_initialize(contextParam);
		}

		if (mPlayFlag == true)
		{
			return 0;
		}

		// The flag is set even if getRingtone returns null, so stop() is still needed before
		// another play() can proceed.
		mPlayFlag = true;

		if (intVolume > 0)
		{
			saveRingtoneVolume();
			setVolume(contextParam, intVolume);
		}

		if (strRingtoneUripath == null)
		{
			// A null path plays the default ringtone; any other string is parsed as a Uri.
			mRingtone = RingtoneManager.getRingtone(contextParam, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		}
		else
		{
			mRingtone = RingtoneManager.getRingtone(contextParam, Uri.parse(strRingtoneUripath));
		}

		if (mRingtone != null)
		{
			mRingtone.play();
		}

		return 1;
	}

	//@Return: 0(already), 1(ok)
	public int stop(Context contextParam, boolean isRestoreVolume)
	{
		if (mAudioManager == null)
		{
			internal_initialize(contextParam);
		}

		if (mPlayFlag == false)
		{
			return 0;
		}

		mPlayFlag = false;

		if (mRingtone != null)
		{
			mRingtone.stop();
		}

		if (isRestoreVolume == true)
		{
			restoreRingtoneVolume();
		}

		return 1;
	}

	//@param intVolume: 0~100 percent of max volume
	//@Return: new stream volume
	public int setVolume(Context contextParam, int intVolume)
	{
		if (mAudioManager == null)
		{
			internal_initialize(contextParam);
		}

		// The result is rounded half up: with max 7 and intVolume 50, 7 × 0.5 + 0.5 = 4.0 gives 4.
		// A direct call saves nothing, so stop() restores only a volume that play() saved.
		int newVolume =	(int) (mRingtoneMaxVolume * (intVolume / 100.0) + 0.5);
		mAudioManager.setStreamVolume(AudioManager.STREAM_RING, newVolume, 0); //applyVolumeControl

		return newVolume;
	}

	//@Return: mPlayFlag
	public boolean isPlaying(Context contextParam)
	{
		if (mAudioManager == null)
		{
			internal_initialize(contextParam);
		}

		return mPlayFlag;
	}

	//saves only once until restoreRingtoneVolume()
	private void saveRingtoneVolume()
	{
		// Keeping the first saved value means the original level survives repeated saves until
		// restoreRingtoneVolume() resets it to -1.
		if (mRingtoneSaveVolume != -1)
		{
			return;
		}

		//audio current saved volume
		mRingtoneSaveVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
	}

	private void restoreRingtoneVolume()
	{
		if (mRingtoneSaveVolume == -1)
		{
			return;
		}

		mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mRingtoneSaveVolume, 0); //applyVolumeControl
		mRingtoneSaveVolume = -1;
	}
}
