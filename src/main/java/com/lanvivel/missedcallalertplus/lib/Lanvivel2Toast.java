/*
 * Shows a message in an overlay window centred on the screen, above other apps and the lock
 * screen, and falls back to a platform Toast when overlay permission is missing. show() first
 * removes any current overlay, so one instance shows at most one overlay at a time. The overlay
 * goes away after 3 or 5 seconds, on a touch outside it, or on destroy(). destroyTopView cancels
 * the hide timer and drops the window manager and view references, so the next show builds them
 * again.
 */
package com.lanvivel.missedcallalertplus.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvivel.missedcallalertplus.L;
import com.lanvivel.missedcallalertplus.R;

/**
 * 주의 : 오버레이 표시를 위해 AndroidManifest.xml에 아랫줄 추가해야함
 * "android.permission.SYSTEM_ALERT_WINDOW"
 *
 * 사용예 :
 * Lanvivel2Toast toast = new Lanvivel2Toast();
 * toast.show(this, "toast msg", 0, 1);
 */
public class Lanvivel2Toast {
    private String TAG = "Deowave2Toast";

    private WindowManager mWindowManager = null;
    private TextView mTextView = null;
    private Handler mShowHandler = null;

    /**
     * duration 0 gives a 3-second overlay and any other value 5 seconds; in the fallback it is
     * passed straight to Toast.makeText, where LENGTH_SHORT is 0 and LENGTH_LONG is 1.
     */
    public void show(Context context, String toastMessage, int duration, int icon) {
        Log.e(TAG, "show() ...");

        // "draw over other apps" 권한이 없으면, 그냥 기존 toast 사용
        if (!Settings.canDrawOverlays(context)) {
            this.SystemToast(context, toastMessage, duration);
            return;
        }

        // 기존 뷰를 제거한 뒤 새로 생성
        this.destroyTopView(context);
        this.createTopView(context, toastMessage, duration);
    }

    public void destroy(Context context) {
        this.destroyTopView(context);
    }

    private void SystemToast(Context context, String toastMessage, int duration) {
        // Below Android 11 the fallback toast is centred.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Toast toast = Toast.makeText(context, toastMessage, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        else {
            // Android 11 (API 30) 이상에서는 텍스트 toast에 setGravity를 적용하지 않음
            Toast.makeText(context, toastMessage, duration).show();
        }
    }

    private void createTopView(Context context, String toastMessage, int duration) {
        if (this.mShowHandler == null) {
            this.mShowHandler = new Handler(Looper.myLooper());
        }

        if (this.mWindowManager == null) {
            // Taken from the application context rather than the caller's context.
            this.mWindowManager = (WindowManager) (context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        }

        // show() clears mTextView through destroyTopView first, so this branch rebuilds the view
        // on every show.
        if (this.mTextView == null) {
            this.mTextView = new TextView(context);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            this.mTextView.setLayoutParams(layoutParams);
            // 글자 여백
            final int imgMargin = (int) L.Util.dp2px(context, 10);
            this.mTextView.setPadding(imgMargin, imgMargin, imgMargin, imgMargin);
            this.mTextView.setBackgroundResource(R.drawable.bg_toast_whiteline) ;
            this.mTextView.setTextColor(Color.parseColor("#000000")) ;
            this.mTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_launcher, 0, 0, 0);
            this.mTextView.setCompoundDrawablePadding((int) L.Util.dp2px(context, 10));
        }

        Log.d(TAG, "createTopView(): start");

        this.mTextView.setText(toastMessage);

        // Example: duration 1 gives 5000 ms.
        long toastHideTime = 3 * 1000;
        if (duration != 0) {
            toastHideTime = 5 * 1000;
        }

        // TYPE_PHONE is used below Android 8.0; from 8.0 on, app overlays must use
        // TYPE_APPLICATION_OVERLAY.
        int type = WindowManager.LayoutParams.TYPE_PHONE;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                type,
                0
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH // 바깥 터치 시 ACTION_OUTSIDE 이벤트를 받도록
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                , PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.CENTER;

        // If addView fails, the references are cleared and no hide timer is posted, so later there
        // is nothing to remove.
        try {
            this.mWindowManager.addView(this.mTextView, params);
        } catch(Exception e) {
            Log.e(TAG, "createTopView(): Exception e="+e.getMessage());
            this.mWindowManager = null;
            this.mTextView = null;
            return;
        }

        // 바깥 영역 터치(ACTION_OUTSIDE) 시 토스트를 닫는다.
        this.mTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                Log.e(TAG, "createTopView(): motionEvent=" + motionEvent);
                if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    destroyTopView(context);
                }
                // Returning false leaves touches inside the text unconsumed.
                return false;
            }
        });

        // destroyTopView cancels this timer, so a hide left over from an earlier toast cannot
        // remove a newer one.
        this.mShowHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                destroyTopView(context);
            }
        }, toastHideTime);
    }

    /**
     * Any step is skipped when its reference is null, so this can run when nothing is shown;
     * references are cleared even if removeView throws.
     */
    private void destroyTopView(Context context) {
        if (this.mShowHandler != null) {
            this.mShowHandler.removeCallbacksAndMessages(null);
        }

        if (this.mWindowManager != null && this.mTextView != null) {
            Log.d(TAG, "destroyTopView(): start");
            try {
                this.mWindowManager.removeView(this.mTextView);
            } catch(Exception e) {
                Log.e(TAG, "destroyTopView(): Exception e="+e.getMessage());
            }
        }
        this.mWindowManager = null;
        this.mTextView = null;
    }
}
