/*
 * Wraps one private SharedPreferences file named by PREFERENCES_NAME with typed getters and
 * setters keyed by plain strings. Every write opens its own editor and calls commit(), which
 * writes synchronously, so each call is stored before it returns. Every read returns the caller's
 * default when the key is absent.
 */
package com.lanvivel.missedcallalertplus;

import android.content.Context;
import android.content.SharedPreferences;

public class MainDataPreferences {
    /**
     * MainData's indexed keys live in this file, and clear wipes all of them at once.
     */
    public static final String PREFERENCES_NAME = "main_data_preferences";

    /**
     * Called fresh on every get and set; Context.getSharedPreferences returns the same shared
     * instance for a given name within the process.
     */
    private static SharedPreferences getPreferences(Context c) {
        return c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }


    /**
     * commit() blocks until the value is written and reports success in a boolean, which is
     * ignored here.
     */
    public static void setString(Context c, String keyString, String value) {
        SharedPreferences.Editor editor = getPreferences(c).edit();
        editor.putString(keyString, value);
        editor.commit();
    }

    public static void setInt(Context c, String keyString, int value) {
        SharedPreferences.Editor editor = getPreferences(c).edit();
        editor.putInt(keyString, value);
        editor.commit();
    }

    public static void setLong(Context c, String keyString, long value) {
        SharedPreferences.Editor editor = getPreferences(c).edit();
        editor.putLong(keyString, value);
        editor.commit();
    }

    public static void setFloat(Context c, String keyString, float value) {
        SharedPreferences.Editor editor = getPreferences(c).edit();
        editor.putFloat(keyString, value);
        editor.commit();
    }

    public static void setBoolean(Context c, String keyString, boolean value) {
        SharedPreferences.Editor editor = getPreferences(c).edit();
        editor.putBoolean(keyString, value);
        editor.commit();
    }


    /**
     * Returns defaultValue only when the key is absent; a stored value, even an empty string, is
     * returned as is.
     */
    public static String getString(Context c, String keyString, String defaultValue) {
        SharedPreferences pref = getPreferences(c);
        return pref.getString(keyString, defaultValue);
    }

    public static int getInt(Context c, String keyString, int defaultValue) {
        SharedPreferences pref = getPreferences(c);
        return pref.getInt(keyString, defaultValue);
    }

    public static long getLong(Context c, String keyString, long defaultValue) {
        SharedPreferences pref = getPreferences(c);
        return pref.getLong(keyString, defaultValue);
    }

    public static float getFloat(Context c, String keyString, float defaultValue) {
        SharedPreferences pref = getPreferences(c);
        return pref.getFloat(keyString, defaultValue);
    }

    public static boolean getBoolean(Context c, String keyString, boolean defaultValue) {
        SharedPreferences pref = getPreferences(c);
        return pref.getBoolean(keyString, defaultValue);
    }


    public static void remove(Context c, String keyString) {
        SharedPreferences.Editor editor = getPreferences(c).edit();
        editor.remove(keyString);
        editor.commit();
    }

    /**
     * Removes every key in this file, including MainData's count key, so a load after this but
     * before any rewrite sees zero entries.
     */
    public static void clear(Context c) {
        SharedPreferences.Editor editor = getPreferences(c).edit();
        editor.clear();
        editor.commit();
    }

}
