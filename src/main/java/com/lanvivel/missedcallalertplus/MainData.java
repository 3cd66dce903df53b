/*
 * Holds the app's list of alert entries in memory and moves it to and from one SharedPreferences
 * file through MainDataPreferences. load fills the shared static mList once from indexed keys,
 * add, delete and replaceListByProfileList change it and raise mModifiedFlag, and save writes the
 * whole list back only when that flag is set or an initial save is forced. createProfileList
 * builds mProfileList as a field-by-field copy of mList, which replaceListByProfileList can later
 * install as the live list. load must run before add, delete, save or createProfileList do any
 * work, because they all read mList.
 */
package com.lanvivel.missedcallalertplus;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class MainData {
    private static final String TAG = "MainData";

    /**
     * Stores the entry count under this bare key with no index, so load knows how many indexed
     * groups to read.
     */
    private static final String keySize = "keySize";

    private static final String keyServiceType = "keyServiceType";

    private static final String keyTitle = "keyTitle";
    private static final String keyWeek = "keyWeek";
    private static final String keyTime = "keyTime";
    private static final String keySwitch = "keySwitch";

    private static final String keyPackageName = "keyPackageName";

    private static final String keyMissedCallFlag = "keyMissedCallFlag";
    private static final String keyUnreadXmsMessageFlag = "keyUnreadXmsMessageFlag";
    private static final String keyRingtoneFlag = "keyRingtoneFlag";
    private static final String keyVibrationFlag = "keyVibrationFlag";
    private static final String keyFlashFlag = "keyFlashFlag";
    private static final String keyDoNotScreenOnFlag = "keyDoNotScreenOnFlag";

    private static final String keyRingtoneUriString = "keyRingtoneUriString";
    private static final String keyVibrationType = "keyVibrationType";
    private static final String keyDelayMissedCall = "keyDelayMissedCall";
    private static final String keyDelayUnreadXms = "keyDelayUnreadXms";
    private static final String keyDuration = "keyDuration";
    private static final String keyInterval = "keyInterval";
    private static final String keyRepeat = "keyRepeat";
    private static final String keySoundMinumum = "keySoundMinumum";
    private static final String keySoundIncrease = "keySoundIncrease";
    private static final String keySoundMaximum = "keySoundMaximum";

    private static final String keyExcludeString = "keyExcludeString";
    private static final String keyIncludeString = "keyIncludeString";

    private static final String keyExcludeFlag = "keyExcludeFlag";
    private static final String keyIncludeFlag = "keyIncludeFlag";

    private static final String keyUserPictureFileName = "keyUserPictureFileName";


    /**
     * Null until load runs; save treats null as nothing to write, while add, delete and
     * createProfileList dereference it directly.
     */
    public static ArrayList<MainDataStruct> mList = null;

    /**
     * Set by every change method and cleared by load and save, so save can skip writing when
     * nothing changed since the last load or save.
     */
    public static boolean mModifiedFlag = false;


    /**
     * Runs only once per process while mList stays non-null, so later calls from other screens
     * reuse the same list instead of reading storage again.
     */
    static void load(Context c, String callerName) {
        if (mList != null) {
            Log.d(TAG, callerName + ">load(): already done");
            return;
        }
        Log.d(TAG, callerName + ">load(): ...");

        // A fresh load starts unmodified, so a following non-initial save writes nothing until
        // something changes.
        mList = new ArrayList<MainDataStruct>();
        setModifiedFlag(false, "load");

        // With no stored data the count defaults to 0 and mList stays empty.
        int size = MainDataPreferences.getInt(c, keySize, 0);
        for (int i = 0; i < size; i++) {
            int loadedServiceType = MainDataPreferences.getInt(c, getKeyString(keyServiceType, i), 0);
            // The constructor sets type-based defaults, and nearly every field is then overwritten
            // below from storage.
            MainDataStruct ms = new MainDataStruct(c, loadedServiceType);

            ms.mSwitch = MainDataPreferences.getBoolean(c, getKeyString(keySwitch, i), false);

            String defaultTime = "08;00;22;00";
            String loadedTimeString = MainDataPreferences.getString(c, getKeyString(keyTime, i), defaultTime);
            // Integer.valueOf parses each part into mTime in order, so the stored string must
            // split into at most mTime.length parts (four from the constructor); save writes
            // exactly that many.
            String[] stringArray = loadedTimeString.split(C.separator);
            for (int j = 0; j < stringArray.length; j++) {
                ms.mTime[j] = Integer.valueOf(stringArray[j]);
            }
            ms.mWeek = MainDataPreferences.getInt(c, getKeyString(keyWeek, i), 0);
            ms.mTitle = MainDataPreferences.getString(c, getKeyString(keyTitle, i), "");

            ms.mPackageName = MainDataPreferences.getString(c, getKeyString(keyPackageName, i), "");

            ms.mMissedCallFlag = MainDataPreferences.getBoolean(c, getKeyString(keyMissedCallFlag, i), false);
            ms.mUnreadXmsMessageFlag = MainDataPreferences.getBoolean(c, getKeyString(keyUnreadXmsMessageFlag, i), false);
            // Keys missing from storage take the defaults given here, not the constructor's; for
            // example, a missing delay key below gives 0 even though a new entry starts with 30.
            ms.mRingtoneFlag = MainDataPreferences.getBoolean(c, getKeyString(keyRingtoneFlag, i), true);
            ms.mVibrationFlag = MainDataPreferences.getBoolean(c, getKeyString(keyVibrationFlag, i), false);
            ms.mFlashFlag = MainDataPreferences.getBoolean(c, getKeyString(keyFlashFlag, i), false);
            ms.mDoNotScreenOnFlag = MainDataPreferences.getBoolean(c, getKeyString(keyDoNotScreenOnFlag, i), false);

            // Looked up for every entry, even when a stored ringtone string exists and the default
            // goes unused.
            String defaultRingtone = L.getDefaultRingtone(c);
            ms.mRingtoneUriString = MainDataPreferences.getString(c, getKeyString(keyRingtoneUriString, i), defaultRingtone);
            ms.mVibrationType = MainDataPreferences.getInt(c, getKeyString(keyVibrationType, i), C.VIBRATOR_TYPE_LONG);
            ms.mDelayMissedCall = MainDataPreferences.getInt(c, getKeyString(keyDelayMissedCall, i), 0);
            ms.mDelayUnreadXms = MainDataPreferences.getInt(c, getKeyString(keyDelayUnreadXms, i), 0);
            ms.mDuration = MainDataPreferences.getInt(c, getKeyString(keyDuration, i), 60);
            ms.mInterval = MainDataPreferences.getInt(c, getKeyString(keyInterval, i), 60);
            ms.mRepeat = MainDataPreferences.getInt(c, getKeyString(keyRepeat, i), 3);
            ms.mSoundMinimum = MainDataPreferences.getInt(c, getKeyString(keySoundMinumum, i), 50);
            ms.mSoundIncrease = MainDataPreferences.getInt(c, getKeyString(keySoundIncrease, i), 10);
            ms.mSoundMaximum = MainDataPreferences.getInt(c, getKeyString(keySoundMaximum, i), 100);

            ms.mExcludeString = MainDataPreferences.getString(c, getKeyString(keyExcludeString, i), "");
            ms.mExcludeFlag = MainDataPreferences.getBoolean(c, getKeyString(keyExcludeFlag, i), false);
            ms.mIncludeString = MainDataPreferences.getString(c, getKeyString(keyIncludeString, i), "");
            ms.mIncludeFlag = MainDataPreferences.getBoolean(c, getKeyString(keyIncludeFlag, i), false);

            ms.mUserPictureFileName = MainDataPreferences.getString(c, getKeyString(keyUserPictureFileName, i), "");

            // Entries are appended in index order, so position i in mList matches key suffix i in
            // storage.
            mList.add(ms);
        }
    }


    /**
     * Appends the index to the base key, for example ("keyTitle", 2) gives "keyTitle2"; none of
     * the base keys ends in a digit, so indexes 1 and 10 can't produce the same key.
     */
    private static String getKeyString(String keyString, int i) {
        return keyString + String.valueOf(i);
    }


    /**
     * initialSave forces a write even when mModifiedFlag is false; a null mList returns without
     * touching storage.
     */
    static void save(Context c, String callerName, boolean initialSave) {
        if (mList == null) {
            return;
        }
        if (initialSave != true && mModifiedFlag != true) {
            Log.d(TAG, callerName + ">save(): mModifiedFlag=" + mModifiedFlag);
            return;
        }
        // The flag is cleared before writing, so a change made during the write would not be saved
        // by the next call unless it raises the flag again.
        setModifiedFlag(false, "save()");

        Log.d(TAG, callerName + ">save(): mList.size()=" + mList.size());

        // Clearing first removes every key in this preferences file, so groups left over from a
        // longer earlier list disappear. Any other key stored in the same file is lost as well.
        MainDataPreferences.clear(c);

        // Each set call commits on its own, so one save performs about 27 separate commits per
        // entry.
        MainDataPreferences.setInt(c, keySize, mList.size());

        for (int i = 0; i < mList.size(); i++) {
            MainDataStruct ms = mList.get(i);

            MainDataPreferences.setInt(c, getKeyString(keyServiceType, i), ms.mServiceType);

            MainDataPreferences.setBoolean(c, getKeyString(keySwitch, i), ms.mSwitch);

            // Builds the form load reads back, for example {8, 0, 22, 0} becomes "8", "0", "22"
            // and "0" joined by C.separator. It reads mTime[0] directly, so the array must not be
            // empty.
            String timeString = String.valueOf(ms.mTime[0]);
            for (int j = 1; j < ms.mTime.length; j++) {
                timeString += C.separator + ms.mTime[j];
            }
            MainDataPreferences.setString(c, getKeyString(keyTime, i), timeString);
            MainDataPreferences.setInt(c, getKeyString(keyWeek, i), ms.mWeek);
            MainDataPreferences.setString(c, getKeyString(keyTitle, i), ms.mTitle);

            MainDataPreferences.setString(c, getKeyString(keyPackageName, i), ms.mPackageName);

            MainDataPreferences.setBoolean(c, getKeyString(keyMissedCallFlag, i), ms.mMissedCallFlag);
            MainDataPreferences.setBoolean(c, getKeyString(keyUnreadXmsMessageFlag, i), ms.mUnreadXmsMessageFlag);
            MainDataPreferences.setBoolean(c, getKeyString(keyRingtoneFlag, i), ms.mRingtoneFlag);
            MainDataPreferences.setBoolean(c, getKeyString(keyVibrationFlag, i), ms.mVibrationFlag);
            MainDataPreferences.setBoolean(c, getKeyString(keyFlashFlag, i), ms.mFlashFlag);
            MainDataPreferences.setBoolean(c, getKeyString(keyDoNotScreenOnFlag, i), ms.mDoNotScreenOnFlag);

            MainDataPreferences.setString(c, getKeyString(keyRingtoneUriString, i), ms.mRingtoneUriString);
            MainDataPreferences.setInt(c, getKeyString(keyVibrationType, i), ms.mVibrationType);
            MainDataPreferences.setInt(c, getKeyString(keyDelayMissedCall, i), ms.mDelayMissedCall);
            MainDataPreferences.setInt(c, getKeyString(keyDelayUnreadXms, i), ms.mDelayUnreadXms);
            MainDataPreferences.setInt(c, getKeyString(keyDuration, i), ms.mDuration);
            MainDataPreferences.setInt(c, getKeyString(keyInterval, i), ms.mInterval);
            MainDataPreferences.setInt(c, getKeyString(keyRepeat, i), ms.mRepeat);
            MainDataPreferences.setInt(c, getKeyString(keySoundMinumum, i), ms.mSoundMinimum);
            MainDataPreferences.setInt(c, getKeyString(keySoundIncrease, i), ms.mSoundIncrease);
            MainDataPreferences.setInt(c, getKeyString(keySoundMaximum, i), ms.mSoundMaximum);

            MainDataPreferences.setString(c, getKeyString(keyExcludeString, i), ms.mExcludeString);
            MainDataPreferences.setString(c, getKeyString(keyIncludeString, i), ms.mIncludeString);
            MainDataPreferences.setBoolean(c, getKeyString(keyExcludeFlag, i), ms.mExcludeFlag);
            MainDataPreferences.setBoolean(c, getKeyString(keyIncludeFlag, i), ms.mIncludeFlag);

            MainDataPreferences.setString(c, getKeyString(keyUserPictureFileName, i), ms.mUserPictureFileName);
        }
    }


    /**
     * Needs a loaded mList. The entry is stored by reference, so later edits to ms change the list
     * too.
     */
    static void add(MainDataStruct ms) {
        mList.add(ms);
        setModifiedFlag(true, "add");
    }


    /**
     * An index at or past the end is ignored and leaves the flag unchanged. A negative index is
     * not checked, so ArrayList.remove throws.
     */
    static void delete(int i) {
        if (i >= mList.size()) {
            return;
        }
        mList.remove(i);
        setModifiedFlag(true, "delete");
    }


    /**
     * mList then refers to the same list object as mProfileList, so later changes through either
     * name affect both. createProfileList must have run first, or mList.size() fails on null.
     */
    static void replaceListByProfileList(String callerName) {
        mList = mProfileList;
        Log.d(TAG, callerName + ">replaceListByProfileList(): mList.size()=" + mList.size());

        setModifiedFlag(true, "replaceList");
    }


    /**
     * The name argument only labels the log line and has no effect on the stored value.
     */
    static void setModifiedFlag(boolean b, String name) {
        Log.d(TAG, name + ">setModifiedFlag(): modifiedFlag=" + b);
        mModifiedFlag = b;
    }



    ///// for profiles /////
    public static ArrayList<MainDataStruct> mProfileList;


    /**
     * Makes a new entry for every item in mList and copies every stored field. Strings are shared,
     * since they are immutable, but mTime gets its own array, so editing a profile's times leaves
     * mList's arrays untouched.
     */
    static void createProfileList(Context c) {
        mProfileList = new ArrayList<MainDataStruct>();

        for (int i = 0; i < mList.size(); i++) {
            int loadedServiceType = mList.get(i).mServiceType;
            MainDataStruct ms = new MainDataStruct(c, loadedServiceType);

            ms.mSwitch = mList.get(i).mSwitch;

            // Copies as many values as the new entry's four-element array holds, taken from the
            // same positions in the source array.
            for (int j = 0; j < ms.mTime.length; j++) {
                ms.mTime[j] = mList.get(i).mTime[j];
            }
            ms.mWeek = mList.get(i).mWeek;
            ms.mTitle = mList.get(i).mTitle;

            ms.mPackageName = mList.get(i).mPackageName;

            ms.mMissedCallFlag = mList.get(i).mMissedCallFlag;
            ms.mUnreadXmsMessageFlag = mList.get(i).mUnreadXmsMessageFlag;
            ms.mRingtoneFlag = mList.get(i).mRingtoneFlag;
            ms.mVibrationFlag = mList.get(i).mVibrationFlag;
            ms.mFlashFlag = mList.get(i).mFlashFlag;
            ms.mDoNotScreenOnFlag = mList.get(i).mDoNotScreenOnFlag;

            ms.mRingtoneUriString = mList.get(i).mRingtoneUriString;
            ms.mVibrationType = mList.get(i).mVibrationType;
            ms.mDelayMissedCall = mList.get(i).mDelayMissedCall;
            ms.mDelayUnreadXms = mList.get(i).mDelayUnreadXms;
            ms.mDuration = mList.get(i).mDuration;
            ms.mInterval = mList.get(i).mInterval;
            ms.mRepeat = mList.get(i).mRepeat;
            ms.mSoundMinimum = mList.get(i).mSoundMinimum;
            ms.mSoundIncrease = mList.get(i).mSoundIncrease;
            ms.mSoundMaximum = mList.get(i).mSoundMaximum;

            ms.mExcludeString = mList.get(i).mExcludeString;
            ms.mIncludeString = mList.get(i).mIncludeString;
            ms.mExcludeFlag = mList.get(i).mExcludeFlag;
            ms.mIncludeFlag = mList.get(i).mIncludeFlag;

            ms.mUserPictureFileName = mList.get(i).mUserPictureFileName;

            mProfileList.add(ms);
        }
    }

}
