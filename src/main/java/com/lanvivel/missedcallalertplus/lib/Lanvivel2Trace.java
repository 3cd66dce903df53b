/*
 * Keeps a small text trace under one key in a private SharedPreferences file. init() replaces the
 * trace with a single timestamped line, add() appends one, and get() returns the whole text, or an
 * empty string when nothing is stored. Each public method opens the preferences on first use with
 * the context it was given.
 */
package com.lanvivel.missedcallalertplus.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SharedPreferences에 간단한 추적 로그를 기록
 *
 * 사용예 :
 * Lanvivel2Trace lanvivel2Trace = new Lanvivel2Trace();
 * lanvivel2Trace.init(context, "remove", "remove:apk_path=" + apk_path);
 * lanvivel2Trace.add(context, "remove", "remove:apk_path=" + apk_path);
 */
public class Lanvivel2Trace {
    private final String TAG = "Deowave2Trace";

    private final String TRACE_FILE_NAME = "TraceFile";

    private final String KEY = "data";
    private final String DEFAULT_VALUE = "";

    /**
     * Example: with 29,990 chars stored, adding a 40-char line makes 30,031, so the truncation
     * marker is appended and saved; every later add sees the text over 30,000 and returns without
     * writing.
     */
    private final int MAX_BUFFER_LEN = 30*1000;

    private SharedPreferences mPrefs = null;

    private String getDate() {
        Date currentTime = new Date(System.currentTimeMillis());
        // Has no year; the English locale fixes how the digits are written.
        SimpleDateFormat sdf = new SimpleDateFormat("[MM-dd HH:mm:ss]", Locale.ENGLISH);
        return sdf.format(currentTime);
    }

    private String getString(String defValue) {
        return this.mPrefs.getString(KEY, defValue);
    }

    private void putString(String value) {

        SharedPreferences.Editor editor = mPrefs.edit();

        editor.putString(KEY, value);

        // commit() writes synchronously on the calling thread.
        editor.commit();

    }

    private void initialize_internal(Context context) {
        if (this.mPrefs != null) return;
        this.mPrefs = context.getSharedPreferences(TRACE_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Overwrites any existing trace, which is how the log is reset.
     */
    public void init(Context context, String tag, String content) {
        this.initialize_internal(context);

        Log.d("Trace.init:"+tag, content);
        String value = this.getDate()+" "+tag+" "+content;
        this.putString(value);
    }

    public void add(Context context, String tag, String content) {
        this.initialize_internal(context);

        Log.d("Trace.add:"+tag, content);
        String value = this.getString(DEFAULT_VALUE);
        if (value.length() > MAX_BUFFER_LEN) return;

        value = value+"\n"+this.getDate()+" "+tag+" "+content;
        if (value.length() > MAX_BUFFER_LEN) value = value+"\ntruncated ..............";
        this.putString(value);
    }

    public String get(Context context) {
        this.initialize_internal(context);
        return this.getString(DEFAULT_VALUE);
    }
}
