/*
 * Blinks the back camera's torch in a repeating on/off pattern, driven by a Handler tick every 100
 * ms. create() picks a back-facing camera that has a flash and registers torch and availability
 * callbacks. Those callbacks fill the flags that start() checks before it schedules the blink
 * runnable. stop() cancels the pending retry and the blink runnable and turns the torch off.
 * destroy() calls stop() and then unregisters the callbacks. The callbacks and the Handler
 * runnables share all state through plain fields, with no locking.
 */
package com.lanvivel.missedcallalertplus.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.util.Log;

public class Lanvivel2Flash {
	
	private final String TAG = "Deowave2Flash";
	private CameraManager mCameraManager = null;
	private String mCameraId = null;
	/**
	 * Both Handlers use the no-arg constructor, so they bind to the Looper of the thread that
	 * constructs this object, and their runnables run on that thread.
	 */
	private Handler mHandlerBlink = new Handler();
	private Handler mHandlerInitialize = new Handler();
	private Context mContext = null;
	private boolean mRunFlag = false;
	private int mFlashMaxNumber = 0; //Flash On/Off keep mFlashMaxNumber cycle 
	private int mFlashOnNumber = 0; //Flash On ticks in each mFlashMaxNumber cycle
	private int mTick = 0; //tick number every INTERVAL_MILLI_SEC
	private final long INTERVAL_MILLI_SEC = 100; //100milli sec
	private boolean mInitializeFlashOnFlag = false; //TorchCallback is init after create
	private boolean mInitializeAvailabilityFlag = false; //AvailabilityCallback is init after create
	private boolean mCurrentFlashOnFlag  = false; //TorchCallback flag
	private boolean mCurrentAvailabilityFlag  = false; //AvailabilityCallback flag
	private String mSubTag = ""; //tag for log
	private CameraManager.TorchCallback mTorchCallback = null;
	private CameraManager.AvailabilityCallback mAvailabilityCallBack = null;

	//call at oncreate()
	public void create(Context context, int flashOnNumber, int flashOffNumber, String subTag)
	{
		// Only the first call stores the context, pattern counts and tag. Later calls keep those
		// values and only redo the camera lookup and callback registration.
		if (mContext == null)
		{
			mContext = context;
			// flashOnNumber + flashOffNumber must be positive, because the blink runnable takes
			// mTick modulo this sum.
			mFlashMaxNumber = flashOnNumber + flashOffNumber;
			mFlashOnNumber = flashOnNumber;
			mSubTag = "<" + subTag + "> ";
		}
		
		if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) == false)
		{
			return;
		}

		mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
		if (mCameraManager == null)
		{
			return;
		}

		try {
			// The first camera that has a flash and a back-facing lens wins. If none qualifies or
			// the lookup throws, mCameraId is not set here and start() returns -1 while it is
			// null.
			for (String cameraId : mCameraManager.getCameraIdList())
			{
				CameraCharacteristics cameraCharacteristics = mCameraManager.getCameraCharacteristics(cameraId);
				Boolean flashAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
				Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
				if (flashAvailable != null && flashAvailable && lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK)
				{
					mCameraId = cameraId;
					break;
				}
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}

		if (mCameraId == null)
		{
			return;
		}

		// A repeated create() replaces the callbacks, so the earlier pair is unregistered first.
		if (mTorchCallback != null)
		{
			// A repeated create() would otherwise leave the old callbacks registered beside the
			// new ones.
			mCameraManager.unregisterTorchCallback(mTorchCallback);
		}
		if (mAvailabilityCallBack != null)
		{
			mCameraManager.unregisterAvailabilityCallback(mAvailabilityCallBack);
		}

		//FlashOn
		mTorchCallback = new CameraManager.TorchCallback()
		{
			@Override
			public void onTorchModeChanged(String cameraId, boolean enabledFlag)
			{
				super.onTorchModeChanged(cameraId, enabledFlag);
				// Registering with a null Handler delivers callbacks on the registering thread's
				// Looper. The service reports the current torch state on registration, which sets
				// this flag before start() can pass.
				mInitializeFlashOnFlag = true; //OK
				mCurrentFlashOnFlag = enabledFlag;
			}
		};
		
		//Availability
		mAvailabilityCallBack = new CameraManager.AvailabilityCallback()
		{
			@Override
			public void onCameraAvailable(String cameraId)
			{
				super.onCameraAvailable(cameraId);
				// Any camera's report marks availability as initialised, but only a report for
				// mCameraId changes mCurrentAvailabilityFlag.
				mInitializeAvailabilityFlag = true; //OK
				if (mCameraId != null)
				{
					if (mCameraId.equalsIgnoreCase(cameraId))
					{
						mCurrentAvailabilityFlag = true; //Available
					}
				}
			
				Log.d(TAG, mSubTag + "onCameraAvailable() ...");
			}
			
			@Override
			public void onCameraUnavailable(String cameraId)
			{
				super.onCameraUnavailable(cameraId);
				mInitializeAvailabilityFlag = true; //OK
				if (mCameraId != null)
				{
					if (mCameraId.equalsIgnoreCase(cameraId))
					{
						mCurrentAvailabilityFlag = false;//Unavailable
					}
				}

				Log.d(TAG, mSubTag + "onCameraUnavailable() ...");
			}
		};

		//TorchCallback
		mCameraManager.registerTorchCallback(mTorchCallback, null);

		//AvailabilityCallback
		mCameraManager.registerAvailabilityCallback(mAvailabilityCallBack, null);
		
		Log.d(TAG, mSubTag + "created() ...");
	}

	//call at ondestroy()
	public void destroy()
	{
		// stop() runs first, so the torch is off and no runnable is pending. A null mCameraManager
		// means create() returned before fetching the camera service, so there is nothing to
		// unregister.
		stop();

		if (mCameraManager == null)
		{
			return;
		}
		
		if (mTorchCallback != null)
		{
			//FlashOn
			mCameraManager.unregisterTorchCallback(mTorchCallback);
		}
		
		if (mAvailabilityCallBack != null)
		{
			//Availability
			mCameraManager.unregisterAvailabilityCallback(mAvailabilityCallBack);
		}

		Log.d(TAG, mSubTag + "destroyed() ...");
	}

	private void blinkFlash(boolean onFlag)
	{
		if (mCameraId == null)
		{
			return;
		}
		
		try {
			// Called on every tick even when the state does not change. A CameraAccessException is
			// printed and the ticking carries on.
			mCameraManager.setTorchMode(mCameraId, onFlag);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}
	
	//@return -1: error, stop(), 0: already, 1: start()
	public int start()
	{
		if (mCameraId == null)
		{
			return -1;
		}
		
		// Until both callbacks have reported, a retry of start() is queued 1000 ms later, and any
		// earlier queued retry is removed so only one is pending. Execution still falls through,
		// so this call returns -1 if availability has not been reported yet.
		if (mInitializeAvailabilityFlag == false || mInitializeFlashOnFlag == false) 
		{
			//callbacks not reported yet
			mHandlerInitialize.removeCallbacksAndMessages(null);
			mHandlerInitialize.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					//reentrant
					Lanvivel2Flash.this.start();
				}
			}, 1000); //retry call start()
		}
		
		// Returns -1 when the torch is already reported on, or when the chosen camera has not been
		// reported available.
		if (mCurrentFlashOnFlag == true)
		{
			return -1;
		}
		
		if (mCurrentAvailabilityFlag == false)
		{
			return -1; //Flash is Unavailable
		}
		
		// mRunFlag keeps a second blink runnable from being scheduled; 0 means one is already
		// running.
		if (mRunFlag == true)
		{
			return 0;
		}
		
		mRunFlag = true;
		// The runnable reposts itself after each tick, so it ends only when stop() removes the
		// Handler's callbacks.
		mHandlerBlink.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				//1 ticks every INTERVAL_MILLI_SEC
				//AAAA on at even ticks only
				boolean flag1 = (mTick % 2 == 0);
				//AAAA Flash ON/OFF: ratio every FLASH_MAX_NUMBER(mod) 
				boolean flag2 = ((mTick % mFlashMaxNumber) < mFlashOnNumber);
				// Worked example with on=3 and off=7, so the cycle is 10. Ticks 0 and 2 of each 10
				// are on; ticks 1 and 3–9 are off. The torch therefore flashes twice per second,
				// 100 ms each time.
				boolean flashOnFlag = (flag1 && flag2);
				
				blinkFlash(flashOnFlag);
				// mTick is never reset, so a restart continues from the old phase of the cycle.
				mTick++;

				//reperform
				mHandlerBlink.postDelayed(this, INTERVAL_MILLI_SEC);
			}
		}, INTERVAL_MILLI_SEC); //100 milli sec
		
		Log.d(TAG, mSubTag + "started() ...");
		
		return 1;
	}

	public void stop()
	{
		if (mHandlerInitialize != null)
		{
			//AAAA If call within 1000ms after start(), Handler retry forever. Need to stop handler
			mHandlerInitialize.removeCallbacksAndMessages(null);
		}
		
        if (mRunFlag == false)
        {
        	Log.e(TAG, "stop(): already mRunFlag is false");
        }
        else
        {
		    mRunFlag = false;
			Log.d(TAG, mSubTag + "stopped() ...");
        }
		
		if (mHandlerBlink != null)
		{
		    mHandlerBlink.removeCallbacksAndMessages(null);
		}
	    
		// The torch is forced off even when nothing was running, which also covers a tick that
		// left it on.
		blinkFlash(false);
	}
}
