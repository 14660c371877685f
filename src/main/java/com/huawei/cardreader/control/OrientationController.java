/*
 * Turns accelerometer readings into a rotation of 0 to 359 degrees and notifies registered
 * listeners only when that rotation changes. A nested sensor listener computes the angle around
 * the Z axis for each event and filters out sudden jumps. It then writes each accepted value into
 * the shared mOrientation field before passing it to the listeners. onResume registers the sensor
 * listener and onPause unregisters it, with mEnabled keeping repeated calls harmless.
 */
package com.huawei.cardreader.control;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class OrientationController {
    private boolean mEnabled = false;
    private List<OrientationChangedLisenter> mLisenters = new ArrayList();
    /**
     * -1 means no orientation yet, which makes isValidAngle accept the first reading.
     */
    private int mOrientation = -1;
    private int mRate;
    private Sensor mSensor;
    private SensorEventListener mSensorEventListener;
    private SensorManager mSensorManager;

    public interface OrientationChangedLisenter {
        void onOrientationChanged(int orientation);
    }

    enum AngleOrientation {
        X,
        Y,
        Z
    }

    private class SensorEventListenerImpl implements SensorEventListener {
        /**
         * Counts rejected jumps; reset when a reading is accepted or the device lies flat.
         */
        private int retryNum;

        private SensorEventListenerImpl() {
            this.retryNum = 0;
        }

        // Returns the rotation in degrees around the given axis, or -1 when the device lies too flat to tell.
        private int calcAngle(AngleOrientation angleOri, float x, float y, float z) {
            float mainVal = 0.0f;
            float minorVal1 = 0.0f;
            float minorVal2 = 0.0f;
            switch (angleOri) {
                case Z:
                    mainVal = z;
                    minorVal1 = x;
                    minorVal2 = y;
                    break;
                case Y:
                    mainVal = y;
                    minorVal1 = x;
                    minorVal2 = z;
                    break;
                case X:
                    mainVal = x;
                    minorVal1 = y;
                    minorVal2 = z;
                    break;
            }
            int rotation = -1;
            // An angle is computed only if the main axis is at most twice the length of the other
            // two combined. Example: x=0, y=9.8, z=1 gives 4*96.04=384.16 >= 1, so an angle is
            // computed; x=0, y=1, z=9.8 gives 4 < 96.04, so -1 is returned.
            if ((4.0f * ((minorVal1 * minorVal1) + (minorVal2 * minorVal2))) >= mainVal * mainVal) {
                // atan2 gives radians, and 57.29578 converts them to degrees. With minor1=0 and
                // minor2=9.8, atan2(-9.8, 0) is -90 degrees, so rotation = 90 - (-90) = 180; the
                // loops then fold any result into 0..359.
                rotation = 90 - Math.round(((float) Math.atan2((double) (-minorVal2), (double) minorVal1)) * 57.29578f);
                while (rotation >= 360) {
                    rotation -= 360;
                }
                while (rotation < 0) {
                    rotation += 360;
                }
            }
            return rotation;
        }

        // Rejects jumps of more than 45 degrees until they have been seen 10 times; the first angle
        // is accepted as is.
        private boolean isValidAngle(int angle, int preAngle) {
            if (this.retryNum >= 10 || preAngle == -1) {
                return true;
            }
            int diff = Math.abs(angle - preAngle);
            // Takes the shorter way round the circle, so 350 against 10 counts as 20 degrees.
            if (diff > 180) {
                diff = 360 - diff;
            }
            if (diff > 45) {
                this.retryNum++;
                return false;
            }
            return true;
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            float ox = -event.values[0];
            float oy = -event.values[1];
            float oz = -event.values[2];
            int rotation = calcAngle(AngleOrientation.Z, ox, oy, oz);
            // A flat reading yields no angle and resets the retry count, so a later jump needs
            // another 10 sightings.
            if (rotation == -1) {
                this.retryNum = 0;
            } else if (rotation != OrientationController.this.mOrientation && isValidAngle(rotation, OrientationController.this.mOrientation)) {
                this.retryNum = 0;
                OrientationController.this.mOrientation = rotation;
                OrientationController.this.onOrientationChanged(OrientationController.this.mOrientation);
            }
        }
    }

    public OrientationController(Context context) {
        this(context, 3);
    }

    public OrientationController(Context context, int rate) {
        this.mSensorManager = (SensorManager) context.getSystemService("sensor");
        this.mRate = rate;
        // Sensor type 1 is the accelerometer; without one, no listener is created and onPause and
        // onResume only log.
        this.mSensor = this.mSensorManager.getDefaultSensor(1);
        if (this.mSensor != null) {
            this.mSensorEventListener = new SensorEventListenerImpl();
        }
    }

    private void onOrientationChanged(int orientation) {
        for (OrientationChangedLisenter lisenter : this.mLisenters) {
            lisenter.onOrientationChanged(orientation);
        }
    }

    public void addOrientationLisenter(OrientationChangedLisenter lisenter) {
        // Duplicates are ignored, so each listener is told once per change.
        if (!this.mLisenters.contains(lisenter)) {
            this.mLisenters.add(lisenter);
        }
    }

    public void onDestroy() {
        this.mSensorManager = null;
        this.mLisenters.clear();
    }

    public void onPause() {
        if (this.mSensor == null) {
            Log.w("OrientationController", "Cannot detect sensors. Invalid disable");
        } else if (this.mEnabled) {
            Log.d("OrientationController", "OrientationEventListener disabled");
            this.mSensorManager.unregisterListener(this.mSensorEventListener);
            this.mEnabled = false;
        }
    }

    public void onResume() {
        if (this.mSensor == null) {
            Log.w("OrientationController", "Cannot detect sensors. Not enabled");
        } else if (!this.mEnabled) {
            Log.d("OrientationController", "OrientationEventListener enabled");
            this.mSensorManager.registerListener(this.mSensorEventListener, this.mSensor, this.mRate);
            this.mEnabled = true;
        }
    }
}
