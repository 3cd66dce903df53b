/*
 * Holds the settings of one alert entry as public fields that MainData reads, writes and copies
 * directly. The constructor fills every field with defaults chosen by service type: find-my-phone,
 * free-collect-call, unread-app-message and service-pause types get their own flag, timing, sound
 * and filter-string values. Other types keep the general values.
 */
package com.lanvivel.missedcallalertplus;

import android.content.Context;

public class MainDataStruct {
    /**
     * These initial values are all replaced by the constructor, which is the only way to create an
     * instance.
     */
    public int mServiceType = 0;
    public String mTitle = "";
    public int mWeek = 0;
    public int[] mTime = {0, 0, 0, 0};
    public boolean mSwitch = false;

    public String mPackageName = "";

    public boolean mMissedCallFlag = false;
    public boolean mUnreadXmsMessageFlag = false;
    public boolean mRingtoneFlag = false;
    public boolean mVibrationFlag = false;
    public boolean mFlashFlag = false;
    public boolean mDoNotScreenOnFlag = false;

    public String mRingtoneUriString = "";
    public int mVibrationType = 0;

    public int mDelayMissedCall = 0;
    public int mDelayUnreadXms = 0;

    public int mDuration = 0;
    public int mInterval = 0;
    public int mRepeat = 0;

    public int mSoundMinimum = 0;
    public int mSoundIncrease = 0;
    public int mSoundMaximum = 0;

    public String mExcludeString = "";
    public String mIncludeString = "";
    public boolean mExcludeFlag = false;
    public boolean mIncludeFlag = false;

    public String mUserPictureFileName = "";


    /**
     * Sets the general defaults first, then overwrites some of them per service type in the blocks
     * below. The context is used only to read default filter strings from resources.
     */
    public MainDataStruct(Context c, int serviceType) {
        mServiceType = serviceType;
        mTitle = "";
        mWeek = C.WEEK_EVERYDAY;
        mTime = new int[]{8, 0, 22, 0};
        mSwitch = true;

        mPackageName = "";

        mMissedCallFlag = true;
        mUnreadXmsMessageFlag = false;
        mRingtoneFlag = true;
        mVibrationFlag = false;
        mFlashFlag = false;
        // Find-my-phone turns on ringtone, vibration and flash, while free-collect-call turns on
        // ringtone and vibration only; any other type keeps ringtone on and the other two off.
        if (serviceType == C.SERVICE_TYPE_FIND_MY_PHONE) {
            mRingtoneFlag = true;
            mVibrationFlag = true;
            mFlashFlag = true;
        } else if (serviceType == C.SERVICE_TYPE_FREE_COLLECT_CALL) {
            mRingtoneFlag = true;
            mVibrationFlag = true;
            mFlashFlag = false;
        }
        mDoNotScreenOnFlag = false;

        mRingtoneUriString = "";
        mVibrationType = C.VIBRATOR_TYPE_LONG;
        mDelayMissedCall = 30;
        mDelayUnreadXms = 0;
        mDuration = 60;
        mInterval = 60;
        mRepeat = 3;

        // The two special types both repeat once. Find-my-phone lasts 120 instead of 60, and all
        // types keep an interval of 60.
        if (serviceType == C.SERVICE_TYPE_FIND_MY_PHONE) {
            mDuration = 120;
            mInterval = 60;
            mRepeat = 1;
        } else if (serviceType == C.SERVICE_TYPE_FREE_COLLECT_CALL) {
            mDuration = 60;
            mInterval = 60;
            mRepeat = 1;
        }

        mSoundMinimum = 50;
        mSoundIncrease = 10;
        mSoundMaximum = 100;
        // Find-my-phone starts at the maximum (100, 10, 100), while free-collect-call starts at 0
        // and rises by 30 toward 100.
        if (serviceType == C.SERVICE_TYPE_FIND_MY_PHONE) {
            mSoundMinimum = 100;
            mSoundIncrease = 10;
            mSoundMaximum = 100;
        } else if (serviceType == C.SERVICE_TYPE_FREE_COLLECT_CALL) {
            mSoundMinimum = 0;
            mSoundIncrease = 30;
            mSoundMaximum = 100;
        }

        // The exclude flag follows the resource, on only when the resource string is non-empty.
        mExcludeString = c.getString(R.string.default_xms_excluding_sender_ids);
        if (mExcludeString.isEmpty()) {
            mExcludeFlag = false;
        } else {
            mExcludeFlag = true;
        }
        // Unread-app-message entries always start with no exclude filter, whatever the resource
        // holds.
        if (mServiceType == C.SERVICE_TYPE_UNREAD_APP_MESSAGE_ALERT) {
            mExcludeString = "";
            mExcludeFlag = false;
        }

        mIncludeString = "";
        mIncludeFlag = false;
        // Only these three types get a default include string with the flag set; every other type
        // starts with an empty string and the flag off.
        if (mServiceType == C.SERVICE_TYPE_FIND_MY_PHONE) {
            mIncludeString = c.getString(R.string.default_find_my_phone_string);
            mIncludeFlag = true;
        } else if (mServiceType == C.SERVICE_TYPE_FREE_COLLECT_CALL) {
            mIncludeString = c.getString(R.string.default_free_collect_call_string);
            mIncludeFlag = true;
        } else if (mServiceType == C.SERVICE_TYPE_SERVICE_PAUSE) {
            mIncludeString = c.getString(R.string.default_service_pause);
            mIncludeFlag = true;
        }

        mUserPictureFileName = "";
    }

}
