/*
 * Shows one alert screen for the alert the service has picked, over the lock screen and with the
 * screen turned on. It reads its state from MissedCallService's static fields when it is created,
 * fills in the title, the two info lines and the picture, and then blinks the message with a
 * one-second handler loop. The slide strip, the back key and a stop intent all end the screen
 * through startFinishOnlyOnce, which acts on the first call only. Volume down reports to the
 * service and leaves the screen open. onDestroy publishes the instance's end and can relaunch the
 * screen.
 */
package com.lanvivel.missedcallalertplus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvivel.missedcallalertplus.lib.Lanvivel2SlideButton;

import java.util.Locale;

/**
 * Full-screen alert for missed calls and messages, find my phone and app messages, shown over the
 * lock screen. Sliding right opens what the alert is about; sliding left only dismisses it.
 */
public class MissedCallActivity extends AppCompatActivity {

	private final String TAG = "MissedCallActivity";

	private Context mContext = this;
	private AppCompatActivity mActivity = this;

	/**
	 * Set in onCreate and cleared in onDestroy so other code can reach the running instance; the
	 * restart flag makes onDestroy relaunch this screen once.
	 */
	public static AppCompatActivity mExternalActivity = null;
	public static boolean mExternalRestartFlag = false;

	private MainDataStruct mSelData = null;
	private int mSelPosition = -1;
	private int mRepeat = 0;
	private int mCount = 0;
	private int mMissedCallCount = 0;

	private final int MY_REASON_ACTION_BY_USER = 1;
	private final int MY_REASON_STOPPED_BY_ERROR = 3;
	private final int MY_REASON_STOPPED_BY_SIGNAL = 4;

	private Handler mWatchDogHandler = new Handler(Looper.myLooper());
	private int mWatchDogCount = 0;

	private TextView mTextViewMessage = null;
	private Lanvivel2SlideButton mSlideButton = null;

	private boolean mFinishFlag = false;

///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A missing action gives null, and equalsIgnoreCase on C.actionStop returns false for it,
		// so only a stop intent ends the screen; any other action is logged and ignored.
		String action = intent.getStringExtra(C.action);
		Log.e(TAG, "onNewIntent(): action=" + action);
		if (C.actionStop.equalsIgnoreCase(action)) {
			startFinishOnlyOnce(MY_REASON_STOPPED_BY_SIGNAL);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate() ...");
		mExternalActivity = this;
		// Copied from the service once; later changes there are not seen here.
		mSelData = MissedCallService.mSelData;
		mSelPosition = MissedCallService.mSelPosition;
		mRepeat = MissedCallService.mRepeat;
		mCount = MissedCallService.mCount;
		mMissedCallCount = MissedCallService.mMissedCallCount;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.activity_missed_call);

		// arrays[0] is used as the title and first info line, arrays[1] as the second info line.
		String[] arrays = L.getMissedCallInfo(mContext, mSelPosition, mSelData, mMissedCallCount,
				MissedCallService.mXmsMessageCount, MissedCallService.mXmsMessageCount,
				MissedCallService.mAppMessageCount, MissedCallService.mAppMessageCount);
		// For example, count 2 with repeat 3 gives "1. name - 2/3".
		if (mRepeat < C.INFINITE_NUMBER)
			setTitle(String.format(Locale.ENGLISH, "%s - %d/%d", arrays[0], mCount, mRepeat));
		else
			setTitle(String.format(Locale.ENGLISH, "%s - %d (%s)", arrays[0], mCount, L.Util.resourceArrayToString(mContext, R.array.alert_repeat, L.repeatToPosition(mRepeat))));

		mTextViewMessage = findViewById(R.id.missedCallTextViewMessage);

		TextView textViewInfoFirst = findViewById(R.id.missedCallTextViewInfoFirst);
		TextView textViewInfoSecond = findViewById(R.id.missedCallTextViewInfoSecond);
		textViewInfoFirst.setText(arrays[0]);
		textViewInfoSecond.setText(arrays[1]);

		ImageView imageView = findViewById(R.id.missedCallImageView);
		L.setUserPicture(mContext, imageView, mSelData);

		Button button = findViewById(R.id.missedCallButtonSlide);
		// 100 dp is turned into pixels, and the slide has that distance on each side of the start
		// point.
		int distance = (int) L.Util.dp2px(mContext, 100);
		mSlideButton = new Lanvivel2SlideButton(mContext, button, -distance, distance);
		// Touches are taken on the strip that stays put, as the slide measures from where they went down.
		findViewById(R.id.missedCallLinearLayoutSlide).setOnTouchListener(mOnTouchListenerSlide);

		// For example, a duration of 30 gives 40. The first run lowers it to 39 and shows the
		// message, and 38 hides it. The run that reaches 0, about 40 seconds in, clears the window
		// flags and posts no more, but the activity stays open.
		mWatchDogCount = mSelData.mDuration + 10;
		// Blink the message once per second until the watchdog runs out
		mWatchDogHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (--mWatchDogCount > 0) {
					if ((mWatchDogCount % 2) > 0)
						mTextViewMessage.setVisibility(View.VISIBLE);
					else
						mTextViewMessage.setVisibility(View.INVISIBLE);
					mWatchDogHandler.postDelayed(this, 1000);
				} else
					L.clearWindowFlags(mActivity);
			}
		}, 1000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e(TAG, "keyCode=" + keyCode + " event=" + event);

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Volume down only sends actionAlertActivityStopped to the service. The key event
			// still goes on to super either way.
			if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
				L.controlRunningMissedCallService(mContext, C.actionAlertActivityStopped);
			else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				startFinishOnlyOnce(MY_REASON_ACTION_BY_USER);
		}
		return super.onKeyDown(keyCode, event);
	}

	View.OnTouchListener mOnTouchListenerSlide = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Once finishing has begun, touches are consumed and ignored, so a second slide cannot
			// open the target again.
			if (mFinishFlag)
				return true;

			int result = mSlideButton.onTouchEvent(event);
			// A result of 1 opens the target before finishing, -1 only finishes, and any other
			// value leaves the gesture in progress.
			if (result == 1) {
				openAlertTarget();
				startFinishOnlyOnce(MY_REASON_ACTION_BY_USER);
			} else if (result == -1) {
				startFinishOnlyOnce(MY_REASON_ACTION_BY_USER);
			}
			return true;
		}
	};

	private void openAlertTarget() {
		switch (mSelData.mServiceType) {
			case C.SERVICE_TYPE_MISSED_CALL_OR_SMS_ALERT:
				// When there are both missed calls and messages, the call log is opened rather
				// than the message box.
				if (mMissedCallCount > 0)
					L.Util.openCallLog(mContext, L.Dialer.getDefaultDialerPackageName(mContext, C.prefSktFlag));
				else
					L.Util.openXmsBox(mContext);
				break;
			case C.SERVICE_TYPE_UNREAD_APP_MESSAGE_ALERT:
				Intent intent = getPackageManager().getLaunchIntentForPackage(mSelData.mPackageName);
				// null when the app is no longer installed
				if (intent != null)
					startActivity(intent);
				break;
			default: // find my phone has nothing to open
				break;
		}
	}

	@Override
    public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onDestroy() ...");
		mExternalActivity = null;
		// When the screen is already finishing, this call does nothing, so the service gets
		// actionAlertActivityTerminated only for user actions. Otherwise it removes the pending
		// blink runnable so it does not run after destruction.
		startFinishOnlyOnce(MY_REASON_STOPPED_BY_ERROR);

		if (mExternalRestartFlag) {
			// The flag is cleared before the relaunch, so each set of the flag gives one restart.
			mExternalRestartFlag = false;
			L.Util.startActivity(mContext, MissedCallActivity.class, C.actionStart, null, null);
		}
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void startFinishOnlyOnce(int reason) {
		// The slide, the back key, the stop intent and onDestroy can each arrive here, and only
		// the first reason takes effect.
		if (mFinishFlag)
			return;
		mFinishFlag = true;

		Log.e(TAG, "startFinishOnlyOnce(): reason=" + reason);
		mWatchDogHandler.removeCallbacksAndMessages(null);
		// Only user-driven endings notify the service; signal and error endings finish silently.
		if (reason == MY_REASON_ACTION_BY_USER)
			L.controlRunningMissedCallService(mContext, C.actionAlertActivityTerminated);
		finish();
	}

	/**
	 * Leaves the screen open but stops blinking and the screen-on flags, showing the message
	 * steadily.
	 */
	public void ExternalStop() {
		Log.e(TAG, "ExternalStop() ...");
		L.clearWindowFlags(mActivity);
		// The blink runnable and the end-of-count flag clearing both sit on this handler, so after
		// this call the message stays visible and neither runs again.
		mWatchDogHandler.removeCallbacksAndMessages(null);
		mTextViewMessage.setVisibility(View.VISIBLE);
	}
}
