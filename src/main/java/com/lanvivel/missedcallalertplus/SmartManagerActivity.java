/*
 * Provides an invisible activity that only logs and closes itself, plus checkAndStart, which
 * launches it when enough time has passed since the last launch. The last launch time is saved
 * through L.Pref under C.prefSmartManagerRunTime and renewed on each launch.
 */
package com.lanvivel.missedcallalertplus;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SmartManagerActivity extends AppCompatActivity {
    private static String TAG = "SmartManagerActivity";
    private Context mContext = this;

    public static void checkAndStart(Context context) {
        long runTime = L.Pref.getLong(context, C.prefSmartManagerRunTime, 0l);
        long nowTime = System.currentTimeMillis();
        long diffTime = nowTime - runTime;

        // Starts after more than 24 hours, or after more than 12 hours with the screen off; 13
        // hours with the screen on waits. With a stored time of 0, the difference is the whole
        // clock value, far over 24 hours, so it starts.
        boolean shouldStart = ((diffTime > 24 * 60 * 60 * 1000) || ((diffTime > 12 * 60 * 60 * 1000) && !L.Util.isScreenOn(context)));
        if (shouldStart) {
            L.Trace.add(context, TAG, "checkAndStart(): start SmartManagerActivity.class");
            L.Util.startActivity(context, SmartManagerActivity.class, null, null, null);
            // Saved after launching, so the next launch waits a full interval from now.
            L.Pref.putLong(context, C.prefSmartManagerRunTime, nowTime);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Zero animations keep the open and the immediate finish from showing any transition.
        overridePendingTransition(0, 0);

        L.Trace.add(mContext, TAG, "onCreate() ...");

        finish();
    }


    @Override
    protected void onDestroy() {
        L.Trace.add(mContext, TAG, "onDestroy() ...");

        super.onDestroy();
    }
}
