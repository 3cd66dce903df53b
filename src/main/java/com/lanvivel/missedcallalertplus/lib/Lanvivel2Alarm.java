/*
 * Schedules, cancels and checks one wake-up broadcast aimed at the class given to the constructor.
 * Every method first builds the AlarmManager and the target intent, once, with the action set to
 * TAG. The pending broadcast for that intent with request code 0 is the only state: its existence
 * is what isSet reports, so instances built with the same class share one alarm.
 */
package com.lanvivel.missedcallalertplus.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Lanvivel2Alarm {

    private String TAG = "Deowave2Alarm";
    private String mCallerTAG = "";

	private Context mContext = null;
	private Class<?> mClass = null;
	
	private AlarmManager mAlarmManager = null;
	private Intent mIntent = null;
	
	public Lanvivel2Alarm(Context context, Class<?> cls, String callerTAG) {
		
		mContext = context;
		mClass = cls;
		mCallerTAG = callerTAG + ">";
	}
	
	private void internal_initialize() {
		
		if (mAlarmManager == null) {
			
			mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			mIntent = new Intent(mContext, mClass);
			mIntent.setAction(TAG);
		}
	}
	
	/**
	 * Returns 0 without changing anything if an alarm is already pending, otherwise 1. For
	 * example, set(60000) fires about one minute later by wall-clock time and may fire while the
	 * device is idle.
	 */
	public int set(long millis) {
		
		internal_initialize();

		if (isSet() == true) {
			Log.e(TAG, mCallerTAG + "set(): already set");
			return 0;
		}
		
		Log.e(TAG, mCallerTAG + "set(): millis=" + millis);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, mIntent, 0);
		
		mAlarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis, pendingIntent);
		
		return 1;
	}
	
	/**
	 * Cancels both the alarm and the pending broadcast itself, so isSet returns false afterwards.
	 */
	public void cancel() {
		
		internal_initialize();

		if (isSet() == false) {
			Log.e(TAG, mCallerTAG + "cancel(): already canceled");
			return;
		}
		
		Log.e(TAG, mCallerTAG + "cancel() ...");

		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, mIntent, 0);
		mAlarmManager.cancel(pendingIntent);
		pendingIntent.cancel();
	}
	
	public boolean isSet() {

		internal_initialize();

		// FLAG_NO_CREATE only looks up a matching pending broadcast and returns null when none
		// exists, so this check never creates one.
		return PendingIntent.getBroadcast(mContext, 0, mIntent, PendingIntent.FLAG_NO_CREATE) != null;
	}

}
