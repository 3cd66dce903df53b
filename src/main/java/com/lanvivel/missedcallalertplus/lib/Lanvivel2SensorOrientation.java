/*
 * Reports device orientation as azimuth, pitch and roll in degrees, derived from paired
 * accelerometer and magnetometer readings, but only after a warm-up delay. start() lazily sets up
 * the sensors, posts a delayed task that either opens the reporting gate or reports failure, then
 * registers one listener on both sensors. The listener pairs one reading from each sensor into a
 * rotation matrix, counts it, and once the gate is open hands the angles to the subclass's
 * onChanged. With the stop flag set, it stops itself after the first reported reading. stop()
 * cancels the pending task and unregisters.
 */
package com.lanvivel.missedcallalertplus.lib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;

import java.util.List;

public abstract class Lanvivel2SensorOrientation {
    private String TAG = "Deowave2SensorOrientation";

    private Context mContext = null;

    private SensorManager mSensorManager = null;
    private Sensor mAccelerometer = null;
    private Sensor mMagnetometer = null;

    private boolean mRegisterListenerFlag = false;

    /**
     * Passed to registerListener as the sampling rate; the constructor always overwrites this
     * default.
     */
    private int mRateUs = SensorManager.SENSOR_DELAY_UI;

    private SensorEventListener mListener = null;

    /**
     * Latest reading from each sensor; both are cleared after every successful matrix, so each
     * result uses a fresh pair.
     */
    private float[] mGravity = null;
    private float[] mGeomagnetic = null;

    private boolean mIsAvaliable = false;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the timeout task runs
     * on that thread.
     */
    private Handler mInQueue = new Handler();

    // timeout 이후에 받은 센서 값만 전달하기 위한 플래그
    private boolean mTimeoutFlag = false;
    /**
     * Counts successful rotation matrices since start(); the timeout task uses it to tell whether
     * the sensors delivered anything.
     */
    private int mSensorCount = 0;

    private boolean mStopFlag = false;

    public Lanvivel2SensorOrientation(int rateUs) {
        this.mRateUs = rateUs;
    }

    /**
     * Needs at least one sensor of each type; either list being empty makes the whole class
     * unavailable.
     */
    private boolean checkAvailable(Context context, SensorManager sensorManager) {
        List<Sensor> arAccelerometer = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        Log.e(TAG, "isAvailable(TYPE_ACCELEROMETER): arAccelerometer.size=" + arAccelerometer.size() + ", arAccelerometer=" + arAccelerometer);
        if (arAccelerometer.size() < 1) return false;

        List<Sensor> arMagnetometer = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
        Log.e(TAG, "isAvailable(TYPE_MAGNETIC_FIELD): arMagnetometer.size=" + arMagnetometer.size() + ", arMagnetometer=" + arMagnetometer);
        if (arMagnetometer.size() < 1) return false;
        return true;
    }

    /**
     * Runs its body only once: the first context passed to any public method is kept, and later
     * contexts are ignored.
     */
    private void internal_initialize(Context context) {
        if (this.mContext != null) return;
        this.mContext = context;

        this.mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.mAccelerometer = this.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.mMagnetometer = this.mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        this.mIsAvaliable = checkAvailable(context, this.mSensorManager);

        this.mListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                    mGravity = event.values;
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                    mGeomagnetic = event.values;

                if (mGravity != null && mGeomagnetic != null) {
                    float[] R = new float[9];
                    float[] I = new float[9];
                    // When getRotationMatrix returns false, the stored readings are kept and the
                    // next event retries with them.
                    if (SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic)) {
                        mSensorCount++;

                        // Readings before the gate opens only raise mSensorCount and are then
                        // discarded.
                        if (mTimeoutFlag == true) {
                            float[] orientation = new float[3];
                            SensorManager.getOrientation(R, orientation);
                            // Orientation contains: azimuth, pitch and roll
                            float azimuth = (float) Math.toDegrees(orientation[0]);
                            float pitch = (float) Math.toDegrees(orientation[1]);
                            float roll = (float) Math.toDegrees(orientation[2]);

                            onChanged(true, azimuth, pitch, roll);

                            // stop() clears the registered flag, so a later start() can run again.
                            if (mStopFlag == true) {
                                stop(context);
                            }
                        }

                        mGravity = null;
                        mGeomagnetic = null;
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };
    }

    public boolean isAvailable(Context context) {
        this.internal_initialize(context);
        return this.mIsAvaliable;
    }

    /**
     * duration is the delay in milliseconds before readings are reported; a second call while
     * registered is ignored.
     */
    public void start(Context context, long duration, boolean stopFlag) {
        this.internal_initialize(context);

        if (this.mRegisterListenerFlag == true) {
            Log.e(TAG, "start(): already registered !!");
            return;
        }
        this.mRegisterListenerFlag = true;

        this.mStopFlag = stopFlag;
        // Each run waits out its own delay and counts its own readings.
        this.mTimeoutFlag = false;
        this.mSensorCount = 0;

        Log.d(TAG, "start() ...");

        // timeout 이후에 받은 값만 사용하도록 한다.
        this.mInQueue.postDelayed(() -> {
            // Example: with duration 0 the check fails, so onChanged(false, 0, 0, 0) is sent even
            // when both sensors exist.
            if (this.mIsAvaliable == true && duration > 0 && this.mSensorCount > 0) {
                this.mTimeoutFlag = true;
            }
            else {
                this.onChanged(false, 0.0f, 0.0f, 0.0f);
            }
        }, duration);
        // Without sensors only the failure report is scheduled, yet the registered flag stays set,
        // so stop() is needed before another start().
        if (this.mIsAvaliable == false) return;

        this.mSensorManager.registerListener(this.mListener, this.mAccelerometer, this.mRateUs);
        this.mSensorManager.registerListener(this.mListener, this.mMagnetometer, this.mRateUs);
    }

    public void stop(Context context) {
        this.internal_initialize(context);

        if (this.mRegisterListenerFlag == false) {
            Log.e(TAG, "stop(): already unregistered !!");
            return;
        }
        this.mRegisterListenerFlag = false;

        Log.d(TAG, "stop() ...");

        // Dropping the pending timeout keeps a failure report from arriving after stop.
        this.mInQueue.removeCallbacksAndMessages(null);
        if (this.mIsAvaliable == false) return;
        this.mSensorManager.unregisterListener(this.mListener);
    }

    /**
     * When succFlag is false the three angles are zero.
     */
    public abstract void onChanged(boolean succFlag, float azimuth, float pitch, float roll);
}
