/*
 * Adds a text view with the app name as an overlay window at the top of the screen through the
 * WindowManager, and removes it again; the manager and the view are its only state. createTopView
 * does nothing if a view already exists or the overlay permission is missing, and it resets both
 * fields if adding fails, so destroyTopView can always be called. checkPermission opens the
 * overlay settings screen with a request code, and onActivityResult reports whether the permission
 * was granted once that screen returns.
 */
package com.lanvivel.missedcallalertplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Small overlay shown while the phone rings. A touch outside it calls onOutsideTouch().
 * Needs "android.permission.SYSTEM_ALERT_WINDOW".
 */
public class MissedCallTopView {
    private static String TAG = "MissedCallTopView";

    private WindowManager mWindowManager = null;
    private TextView mTextView = null;

    /**
     * Returns false, so outside touches are not consumed.
     */
    boolean onOutsideTouch() {
        return false;
    }

    public void createTopView(Context context) {
        if (mTextView != null)
            return;

        if (!Settings.canDrawOverlays(context)) {
            Log.e(TAG, "createTopView(): no overlay permission");
            return;
        }

        // Uses the application context, so the window manager is not tied to the caller's
        // activity.
        mWindowManager = (WindowManager) (context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));

        mTextView = new TextView(context);
        final int padding = (int) L.Util.dp2px(context, 10);
        mTextView.setPadding(padding, padding, padding, padding);
        mTextView.setBackgroundResource(R.drawable.bg_toast_whiteline);
        mTextView.setTextColor(Color.parseColor("#000000"));
        mTextView.setText(context.getString(R.string.app_name));

        // Not focusable, so key input stays with the app below; watching outside touches makes the
        // view receive ACTION_OUTSIDE for touches elsewhere on the screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;

        mTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    return onOutsideTouch();
                }
                return false;
            }
        });

        try {
            mWindowManager.addView(mTextView, params);
        } catch (Exception e) {
            Log.e(TAG, "createTopView(): Exception e=" + e.getMessage());
            // Both fields are cleared, so a later createTopView tries again.
            mWindowManager = null;
            mTextView = null;
        }
    }

    public void destroyTopView(Context context) {
        if (mWindowManager != null && mTextView != null) {
            try {
                mWindowManager.removeView(mTextView);
            } catch (Exception e) {
                Log.e(TAG, "destroyTopView(): Exception e=" + e.getMessage());
            }
        }
        // Cleared even when the removal threw.
        mWindowManager = null;
        mTextView = null;
    }

    static void checkPermission(Activity activity) {
        if (!Settings.canDrawOverlays(activity)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, C.REQUEST_CODE_OVERLAY_PERMISSION);
        }
    }

    static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == C.REQUEST_CODE_OVERLAY_PERMISSION) {
            // The settings screen's result code is ignored; only the current permission state
            // counts.
            return Settings.canDrawOverlays(activity);
        }
        return false;
    }
}
