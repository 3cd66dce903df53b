/*
 * Stores strings, ints, longs and booleans in one named SharedPreferences file, "DefaultFileDB"
 * unless the constructor gives another name. The file is opened on the first call using that
 * call's context and kept for the instance's life. Each write commits synchronously, so the value
 * is on disk before the call returns.
 */
package com.lanvivel.missedcallalertplus.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Lanvivel2FileDB {

    private String TAG = "Deowave2FileDB";
    
    private String FILE_DB_NAME = "DefaultFileDB";
    private SharedPreferences mPrefs = null;
    
    public Lanvivel2FileDB() {
    }
    
    public Lanvivel2FileDB(String fileDBName) {
        FILE_DB_NAME = fileDBName;
    }
    
    /**
     * Later contexts are ignored once mPrefs is set, so the file the instance uses cannot change
     * after the first access.
     */
    private void initialize(Context context) {
        
        if (mPrefs != null) return;
        
        Log.e(TAG, "initialize(): FILE_DB_NAME=" + FILE_DB_NAME);
        mPrefs = context.getSharedPreferences(
                FILE_DB_NAME
                , Context.MODE_PRIVATE);
    }
    
    public String getString(Context context, String key, String defValue) {
        
        initialize(context);
        
        return mPrefs.getString(key, defValue);
    }
    
    public void putString(Context context, String key, String value) {
        
        initialize(context);
        
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
    
    /**
     * Writes only when the key has no string value yet, so an existing value, even an empty one,
     * is kept.
     */
    public void initString(Context context, String key, String value) {

        String result = getString(context, key, null);
        
        if (result != null) return ;
        
        putString(context, key, value);
    }
    
    /**
     * As with any SharedPreferences read, a key stored under a different type throws
     * ClassCastException here and in the other getters.
     */
    public int getInt(Context context, String key, int defValue) {
        
        initialize(context);
        
        return mPrefs.getInt(key, defValue);
    }
    
    public void putInt(Context context, String key, int value) {
        
        initialize(context);
        
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }
    
    /**
     * A missing key counts as 0. With no stored value, addInt of 5 stores and returns 5, and a
     * following addInt of 3 gives 8.
     */
    public int addInt(Context context, String key, int value) {
        
        initialize(context);
        
        int result = mPrefs.getInt(key, 0) + value;
        
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(key, result);
        editor.commit();
        
        return result;
    }
    
    public long getLong(Context context, String key, long defValue) {
        
        initialize(context);
        
        return mPrefs.getLong(key, defValue);
    }
    
    public void putLong(Context context, String key, long value) {
        
        initialize(context);
        
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }
    
    public boolean getBoolean(Context context, String key, boolean defValue) {
        
        initialize(context);
        
        return mPrefs.getBoolean(key, defValue);
    }
    
    public void putBoolean(Context context, String key, boolean value) {
        
        initialize(context);
        
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

}
