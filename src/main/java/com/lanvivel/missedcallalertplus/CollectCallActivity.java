/*
 * Full-screen alert for an incoming collect call, shown over the lock screen, which copies its
 * profile data, position, repeat and count from MissedCallService's static fields at creation and
 * takes the caller number from the param1 extra. The user drags across a slide area: a rightward
 * drag past two-thirds of the gap between the answer and cancel icons finishes and later dials the
 * caller, while a leftward drag only finishes; a reject link sends a canned SMS when a default SMS
 * app exists. A handler blinks the message once a second until a countdown of duration plus ten
 * ends. Closing paths funnel through startFinishOnlyOnce, and onDestroy then relaunches the screen
 * if mExternalRestartFlag is set, or goes home and dials if the answer slide was completed.
 */
package com.lanvivel.missedcallalertplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class CollectCallActivity extends AppCompatActivity {

	private final String TAG = "CollectCallActivity";

	private Context mContext = this;
	private AppCompatActivity mActivity = this;

	/**
	 * Set to the running instance in onCreate and cleared in onDestroy, so it is null whenever no
	 * instance is live.
	 */
	public static AppCompatActivity mExternalActivity = null;
	/**
	 * Read and reset to false in onDestroy, where it chooses between relaunching this screen and
	 * going home.
	 */
	public static boolean mExternalRestartFlag = false;

	private MainDataStruct mSelData = null;
	private int mSelPosition = -1;
	private int mRepeat = 0;
	private int mCount = 0;

	/**
	 * Only MY_REASON_ACTION_BY_USER changes behaviour in startFinishOnlyOnce, where it tells the
	 * running service the alert was terminated; the other reasons are only logged.
	 */
	private final int MY_REASON_NONE = 0;
	private final int MY_REASON_ACTION_BY_USER = 1;
	private final int MY_REASON_MAX_TIMER_EXPIRED = 2;
	private final int MY_REASON_STOPPED_BY_ERROR = 3;
	private final int MY_REASON_STOPPED_BY_SIGNAL = 4;

	private Handler mWatchDogHandler = new Handler(Looper.myLooper());
	private int mWatchDogCount = 0;

	private TextView mTextViewCallingNumber = null;
	private TextView mTextViewDisplayName = null;
	private TextView mTextViewMessage = null;
	private String mCallingNumber = "";
	private String mDisplayName = "";
	private boolean mStartCallFlag = false;

	private ImageView mImageViewAnswer = null;
	private ImageView mImageViewCancel = null;
	private RelativeLayout mRelativeLayoutSlide = null;
	private float mStartX = 0;
	/**
	 * mStep is 0 until the drag passes 10 dp either way, 1 while the chosen icon follows the
	 * finger, and 2 once the threshold is crossed; mSelectAnswerFlag is true for a rightward,
	 * answering drag.
	 */
	private int mStep = 0;
	private boolean mSelectAnswerFlag = false;
	private int mDistance = 0;
	/**
	 * Original margins are captured once, on the first touch, so every offset is applied from the
	 * layout's starting margins rather than piling up.
	 */
	private boolean mImageViewPositionInitFlag = false;
	private int mImageViewAnswerMargin = 0;
	private int mImageViewCancelMargin = 0;

	/**
	 * Once set, finishing is never repeated and touch events are swallowed.
	 */
	private boolean mFinishFlag = false;

///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		String action = intent.getStringExtra(C.action);
		Log.e(TAG, "onNewIntent(): action=" + action);
		// A stop signal arriving as a new intent closes the screen through the same single-finish
		// path.
		if (action.equalsIgnoreCase(C.actionStop)) {
			startFinishOnlyOnce(MY_REASON_STOPPED_BY_SIGNAL);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate() ...");
		// Values are copied once here, so later changes to MissedCallService's fields do not reach
		// this instance.
		mExternalActivity = this;
		mSelData = MissedCallService.mSelData;
		mSelPosition = MissedCallService.mSelPosition;
		mRepeat = MissedCallService.mRepeat;
		mCount = MissedCallService.mCount;

		// These flags show the window over the keyguard and wake and hold the screen; the
		// watchdog's last tick and ExternalStop both call L.clearWindowFlags.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.activity_collect_call);

		String[] arrays = L.getMissedCallInfo(mContext, mSelPosition, mSelData, 0,0, 0,0,0);
		int repeat = mSelData.mRepeat;
		// With repeat 3 and count 2 the title reads "name - 2/3".
		if (repeat < C.INFINITE_NUMBER)
			setTitle(String.format(Locale.ENGLISH, "%s - %d/%d", arrays[0], mCount, repeat));
		else
			setTitle(String.format(Locale.ENGLISH, "%s - %d (%s)", arrays[0], mCount, L.Util.resourceArrayToString(mContext, R.array.alert_repeat, L.repeatToPosition(repeat))));

		mTextViewMessage = findViewById(R.id.collectCallTextViewMessage);
		// The first alert, with count 1 or less, reads as incoming; repeats read as missed.
		if (mCount <= 1)
			mTextViewMessage.setText(R.string.title_incoming_collect_call);
		else
			mTextViewMessage.setText(R.string.title_missed_collect_call);

		mTextViewCallingNumber = findViewById(R.id.collectCallTextViewCallerNumber);
		mTextViewDisplayName = findViewById(R.id.collectCallTextViewCallerName);

		mImageViewAnswer = findViewById(R.id.imageViewIncomingAnswer);
		mImageViewCancel = findViewById(R.id.imageViewIncomingCancel);
		mImageViewAnswer.bringToFront();
		mImageViewCancel.bringToFront();

		mRelativeLayoutSlide = findViewById(R.id.collectCallRelativeLayoutSlide);
		mRelativeLayoutSlide.setOnTouchListener(mOnTouchListenerSlide);

		Bundle extras = getIntent().getExtras();
		mCallingNumber = extras.getString(C.param1);
		Log.d(TAG, "onCreate(): mCallingNumber=" + mCallingNumber);

		final TextView textView = findViewById(R.id.collectCallTextViewReject);
		String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(mContext);
		// The reject link sends an SMS, so it is hidden when no default SMS app is set.
		if (defaultSmsPackageName == null || defaultSmsPackageName.isEmpty()) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.VISIBLE);
			controlRejectAndReminderTextView(textView);
		}

		mTextViewCallingNumber.setText(mCallingNumber);
		mTextViewDisplayName.setText(mDisplayName);

		ImageView imageView = findViewById(R.id.collectCallImageView);
		L.Util.adjustImageViewToDefaultDisplay(mActivity, imageView, 6, 4, true);
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		imageView.setImageResource(R.drawable.im_person);

		int duration = mSelData.mDuration;
		// With a duration of 20 the count starts at 30; ticks 29 down to 1 show the message on odd
		// values and hide it on even ones, and the tick that reaches 0 clears the window flags and
		// stops reposting, about 30 seconds after creation.
		mWatchDogCount = duration + 10;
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

	private void controlRejectAndReminderTextView(TextView view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The service is signalled before the dialog opens; cancelling the dialog leaves
				// the screen open.
				L.controlRunningMissedCallService(mContext, C.actionAlertActivityStopped);

				final String[] finalRejectMessage = getResources().getStringArray(R.array.reject_messages);
				new AlertDialog.Builder(mContext)
						.setTitle(getString(R.string.title_reject_message))
						.setIcon(R.drawable.ic_button_xms_line)
						.setItems(finalRejectMessage, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The tapped index picks the matching reject_messages entry, which
								// is texted to the caller before closing.
								L.Util.sendSmsMessage(mContext, mCallingNumber, finalRejectMessage[id]);
								startFinishOnlyOnce(MY_REASON_ACTION_BY_USER);
							}
						})
						.setNegativeButton(R.string.button_cancel, null)
						.show();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e(TAG, "keyCode=" + keyCode + " event=" + event);

		// Volume-down only signals the service and keeps the screen; back closes it. The super
		// call still runs the default key handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
				L.controlRunningMissedCallService(mContext, C.actionAlertActivityStopped);
			else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				startFinishOnlyOnce(MY_REASON_ACTION_BY_USER);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initImageViewLayout() {
		if (!mImageViewPositionInitFlag) {
			mImageViewPositionInitFlag = true;

			RelativeLayout.LayoutParams layoutParamsAnswer = (RelativeLayout.LayoutParams) mImageViewAnswer.getLayoutParams();
			mImageViewAnswerMargin = layoutParamsAnswer.leftMargin;

			RelativeLayout.LayoutParams layoutParamsCancel = (RelativeLayout.LayoutParams) mImageViewCancel.getLayoutParams();
			mImageViewCancelMargin = layoutParamsCancel.rightMargin;
		}
	}

	private void changeImageViewAnswerLayout(int value) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mImageViewAnswer.getLayoutParams();
		layoutParams.leftMargin = mImageViewAnswerMargin + value;
		mImageViewAnswer.setLayoutParams(layoutParams);
	}

	private void changeImageViewCancelLayout(int value) {
		RelativeLayout.LayoutParams layoutParams =  (RelativeLayout.LayoutParams) mImageViewCancel.getLayoutParams();
		layoutParams.rightMargin = mImageViewCancelMargin + value;
		mImageViewCancel.setLayoutParams(layoutParams);
	}

	View.OnTouchListener mOnTouchListenerSlide = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (mFinishFlag)
				return true;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.d(TAG, "onTouchEvent(): ACTION_DOWN");
					initImageViewLayout();
					mStartX = event.getX();
					// The completion threshold is two-thirds of the horizontal gap between the
					// icons: answer right edge 200 and cancel left edge 800 give 400 px.
					mDistance = (mImageViewCancel.getLeft() - mImageViewAnswer.getRight()) * 2 / 3;
					mStep = 0;
					break;
				case MotionEvent.ACTION_UP:
					Log.d(TAG, "onTouchEvent(): ACTION_UP");
					// Releasing before completion snaps both icons back to their original margins.
					if (mStep < 2) {
						changeImageViewAnswerLayout(0);
						changeImageViewCancelLayout(0);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					Log.d(TAG, "onTouchEvent(): ACTION_MOVE");
					float x = event.getX();
					int distance = (int) (x - mStartX);
					Log.e(TAG, "step=" + mStep + ", distance=" + distance);

					if (mStep == 0) {
						// The 10 dp dead zone fixes the drag direction once per gesture.
						int gap = (int) L.Util.dp2px(mContext, 10);
						if (distance > gap) {
							mStep++;
							mSelectAnswerFlag = true;
						} else if (distance < -gap) {
							mStep++;
							mSelectAnswerFlag = false;
						}
					} else if (mStep == 1) {
						if (mSelectAnswerFlag) {
							// Leftward motion is clamped so the answer icon never moves left of
							// its start.
							if (distance < 0)
								distance = 0;
							if (distance > mDistance) {
								mStep++;
								L.Toast.show(mContext, getString(R.string.toast_start_call_to_caller), Toast.LENGTH_LONG, Gravity.CENTER);
								startFinishOnlyOnce(MY_REASON_ACTION_BY_USER);
								// finish() only schedules destruction, so this flag is set before
								// onDestroy reads it to place the call.
								mStartCallFlag = true;
							} else {
								changeImageViewAnswerLayout(distance);
							}
						} else {
							// The cancel side mirrors the answer side: rightward motion is
							// clamped, and the negative distance is negated into extra right
							// margin, moving the icon left.
							if (distance > 0)
								distance = 0;
							if (distance < -mDistance) {
								mStep++;
								startFinishOnlyOnce(MY_REASON_ACTION_BY_USER);
							} else {
								changeImageViewCancelLayout(-distance);
							}
						}
					}
					break;
				default:
					break;
			}
			return true;
		}
	};

	@Override
    public void onResume() {
		super.onResume();

        Log.d(TAG, "onResume() ...");
    }

	@Override
	public void onPause() {
		super.onPause();

		Log.d(TAG, "onPause() ...");
	}

	@Override
    public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onDestroy() ...");
		mExternalActivity = null;
		// Covers destruction by other means: watchdog callbacks are removed without notifying the
		// service, and it does nothing if finishing already ran.
		startFinishOnlyOnce(MY_REASON_STOPPED_BY_ERROR);

		if (mExternalRestartFlag) {
			mExternalRestartFlag = false;
			// The relaunched screen receives the same caller number.
			L.Util.startActivity(mContext, CollectCallActivity.class, C.actionStart, mCallingNumber, null);
		} else {
			L.Util.startHomeButton(mContext);
			if (mStartCallFlag)
				L.Util.startCall(mContext, mCallingNumber);
		}
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void startFinishOnlyOnce(int reason) {
		// Guards against a second finish from touch, keys, new intents or onDestroy.
		if (mFinishFlag)
			return;
		mFinishFlag = true;

		Log.e(TAG, "startFinishOnlyOnce(): reason=" + reason);
		mWatchDogHandler.removeCallbacksAndMessages(null);
		if (reason == MY_REASON_ACTION_BY_USER)
			L.controlRunningMissedCallService(mContext, C.actionAlertActivityTerminated);
		finish();
	}

	/**
	 * Keeps the screen open but stops the blinking, clears the window flags and shows the
	 * missed-call text steadily; mFinishFlag stays false, so the slide still works.
	 */
	public void ExternalStop() {
		Log.e(TAG, "ExternalStop() ...");
		L.clearWindowFlags(mActivity);
		mWatchDogHandler.removeCallbacksAndMessages(null);
		mTextViewMessage.setText(R.string.title_missed_collect_call);
		mTextViewMessage.setVisibility(View.VISIBLE);
	}
}
