/*
 * Tracks how the device has rotated relative to a reference orientation, for the front panorama
 * detect step. resetSensor arms a two-step handshake: the next rotation-vector event records the
 * reference matrix, and every later event computes three angles in degrees against it.
 * registerSensor starts the listener, which does nothing unless a rotation-vector sensor was found
 * when the object was built. unRegisterSensor stops it and clears the received flag.
 */
package com.huawei.camera2.mode.panorama.algo.front;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.utils.Log;

import java.util.List;

/*
 * SensorProcessor is class defined to get sensor data.
 * In front panorama, sensor data is used by detect algorithm.
 *
 */
public class SensorProcessor {
    private static final String TAG = "osgi NCAM_" + SensorProcessor.class.getSimpleName();
    private SensorManager mSensorManager;

    /**
     * 4x4 row-major matrices filled by getRotationMatrixFromVector; mInitMatrix is the reference
     * orientation captured after resetSensor.
     */
    private final float[] mRotationMatrix = new float[16];
    private final float[] mInitMatrix = new float[16];

    private boolean mSensorHasRegister = false;

    private Sensor mRotationVectorSensor;

    /**
     * These angles, in degrees, are written on every event while registered and stay 0 until a
     * reference has been captured.
     */
    private float mAngleRotateY = 0.0F;
    private float mAngleBetweenX2Y = 0.0F;
    private float mAngleBetweenZ2Y = 0.0F;

    /**
     * Set by each event handled while registered, including events that produce zero angles.
     * unRegisterSensor clears it.
     */
    private boolean mHasSensorGetMessage = false;

    private boolean mHasRotatSensor = false;

    private IPanoramaModeContext mContext;

    // This is for reset sensor data
    private int mSensorReset;
    /**
     * Becomes 1 once the reference matrix is captured; resetSensor sets it back to 0 and sets
     * mSensorReset to 1.
     */
    private int mSensorInit;

    final SensorEventListener myRotationListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            // Events that arrive after unRegisterSensor are ignored.
            if (!mSensorHasRegister) {
                return;
            }

            double theaY = 0;
            double theaXYAngel = 0;
            double theaZYAngel = 0;

            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                // The first event after a reset only records the reference, so it reports all
                // three angles as 0.
                if (mSensorReset == 1) {
                    mSensorReset = 0;
                    mSensorInit = 1;
                    SensorManager.getRotationMatrixFromVector(mInitMatrix, event.values);
                } else if (mSensorInit == 1) {
                    SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);

                    //theaY is angle between current Y axis and orginal Y axis
                    double y1 = (double) mRotationMatrix[2] * mInitMatrix[0] + (double) mRotationMatrix[6] * mInitMatrix[4] + (double) mRotationMatrix[10] * mInitMatrix[8];
                    // y1 and y2 are dot products of the current third column (indices 2, 6, 10)
                    // with the reference first and third columns. s is the length of that
                    // projection.
                    double y2 = (double) mRotationMatrix[2] * mInitMatrix[2] + (double) mRotationMatrix[6] * mInitMatrix[6]  + (double) mRotationMatrix[10] * mInitMatrix[10];
                    double s = Math.sqrt(y1 * y1 + y2 * y2);
                    // Signed angle of the projection. For example, y1=0 and y2=1 give 0; y1=1 and
                    // y2=0 give 90; y1=-1 and y2=0 give -90. A projection length of 0.2 or less
                    // reports 0.
                    if (s > 0.2) {
                        theaY = Math.acos(y2 / s) * 180.0 / Math.PI;
                        if (y1 < 0) {
                            theaY = -theaY;
                        }
                    } else {
                        theaY = 0;
                    }

                    // Current first column dotted with the reference second column; acos turns the
                    // result into an angle from 0 to 180 degrees.
                    y1 = (double) mRotationMatrix[0] * mInitMatrix[1] + (double) mRotationMatrix[4] * mInitMatrix[5] + (double) mRotationMatrix[8] * mInitMatrix[9];
                    s = Math.acos(y1);
                    theaXYAngel = 180.0 * s / Math.PI;

                    // Current third column dotted with the reference second column, also converted
                    // to degrees.
                    y1 = (double) mRotationMatrix[2] * mInitMatrix[1] + (double) mRotationMatrix[6] * mInitMatrix[5] + (double) mRotationMatrix[10] * mInitMatrix[9];
                    s = Math.acos(y1);
                    theaZYAngel = 180.0 * s / Math.PI;
                }
            }

            // For non-rotation events, or before a reference exists, zeros are stored.
            mAngleRotateY = (float)theaY;
            mAngleBetweenX2Y = (float)theaXYAngel;
            mAngleBetweenZ2Y = (float)theaZYAngel;
            mHasSensorGetMessage = true;
        }
    };

    public float getAngleRotateY() {
        return mAngleRotateY;
    }

    public float getAngleBetweenX2Y() {
        return mAngleBetweenX2Y;
    }

    public float getAngleBetweenZ2Y() {
        return mAngleBetweenZ2Y;
    }

    public boolean hasGetSensorMessage() {
        return mHasSensorGetMessage;
    }

    public boolean hasRegistered() {
        return mSensorHasRegister;
    }

    public boolean hasSensor() {
        return mHasRotatSensor;
    }

    /**
     * SensorProcessor constructor
     *
     * @param context mode context
     */
    public SensorProcessor(IPanoramaModeContext context) {
        mContext = context;
        // A true result also means mSensorManager is non-null, which registerSensor relies on.
        mHasRotatSensor = getSensorValid();
    }


    public void resetSensor() {
        // The next event will capture a new reference; until then the angles stay zero.
        mSensorReset = 1;
        mSensorInit = 0;
    }

    public void registerSensor() {
        if (!mHasRotatSensor) {
            return;
        }

        // The sensor is looked up once and then cached.
        if (null == mRotationVectorSensor) {
            mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        // Sampling period of 10000 microseconds, which is 10 ms.
        mSensorManager.registerListener(myRotationListener, mRotationVectorSensor, 10000);
        mSensorHasRegister = true;
    }

    public void unRegisterSensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(myRotationListener);
        }

        mSensorHasRegister = false;
        mHasSensorGetMessage = false;
    }

    private boolean getSensorValid() {
        // Without a plugin context no SensorManager is obtained, the check returns false, and
        // registerSensor does nothing.
        if (null == mSensorManager && null != mContext.getPluginContext()) {
            mSensorManager = (SensorManager)mContext.getPluginContext().getSystemService(Context.SENSOR_SERVICE);
        }

        List<Sensor> deviceSensors = null;
        if (null != mSensorManager) {
            deviceSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        }

        boolean bValid = false;
        if (null != deviceSensors) {
            // Stops at the first rotation-vector sensor; an empty list yields false.
            for (int i = 0; i < deviceSensors.size(); i++) {
                if (deviceSensors.get(i).getType() == Sensor.TYPE_ROTATION_VECTOR) {
                    bValid = true;
                    break;
                }
            }
        }

        Log.d(TAG, "getSensorValid ret == " + bValid);

        return bValid;
    }

}
