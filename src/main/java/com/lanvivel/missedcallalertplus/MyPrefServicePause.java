package com.lanvivel.missedcallalertplus;

import android.content.Context;

/**
 * One paused flag per list position, kept in L.Pref under "prefServicePause" + position. A paused
 * position raises no alert until the flags are cleared.
 */
public class MyPrefServicePause {
    private static final String prefServicePause = "prefServicePause";

    public static void set(Context context, int position, boolean pause) {
        L.Pref.putBoolean(context, prefServicePause + position, pause);
    }

    public static boolean isPaused(Context context, int position) {
        return L.Pref.getBoolean(context, prefServicePause + position, false);
    }

    public static void clearAll(Context context, int size) {
        for (int i = 0; i < size; i++) {
            set(context, i, false);
        }
    }
}
