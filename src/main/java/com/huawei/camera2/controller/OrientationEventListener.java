package com.huawei.camera2.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.huawei.camera2.utils.Log;

/**
 * Turns accelerometer readings into a device angle in [0, 360). It ignores readings whose
 * magnitude falls outside a band, readings taken while nearly flat, and single large jumps.
 */
public abstract class OrientationEventListener {
    /** True if this listener is enabled. */
    private boolean mEnabled = false;

    /** Rate for the sensor manager. */
    private int mRate;

    /** The sensor we're using. */
    private Sensor mSensor;

    /** The SensorEventListener that listens to events from the sensor. */
    private SensorEventListener mSensorEventListener;

    private SensorManager mSensorManager;

    private int mOrientation = -1;

    private static final int RETRY_COUNT = 10;

    /**
     * Creates a new OrientationListener with a default sensor rate.
     *
     * @param context for the OrientationListener.
     */
    public OrientationEventListener(Context context) {
        this(context, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Creates a new OrientationListener.
     *
     * @param context for the OrientationEventListener.
     * @param rate at which sensor events are processed (see also
     * {@link SensorManager SensorManager}).
     *
     * @see SensorManager
     * @see SensorEvent
     * @see Sensor
     */
    public OrientationEventListener(Context context, int rate) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mRate = rate;
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (mSensor != null) {
            mSensorEventListener = new SensorEventListenerImpl();
        }
    }

    protected void onGSensorDataChanged(float x, float y, float z){}

    enum AngleOrientation {
        X, Y, Z
    }

    private class SensorEventListenerImpl implements SensorEventListener {
        private int lastOutPutAngle = 0;
        private int retryNum = 0;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Sign-flipped axis values; the angle formula below depends on this orientation.
            float x = -event.values[SensorManager.DATA_X];
            float y = -event.values[SensorManager.DATA_Y];
            float z = -event.values[SensorManager.DATA_Z];

            // Forwarded before the stability check, so subscribers see every sample, unstable ones
            // included.
            onGSensorDataChanged(x, y, z);

            double absSensor = Math.sqrt(x * x + y * y + z * z);

            // An unstable or flat sample resets the retry count, so only unbroken runs of rejected
            // jumps add up.
            if (!isStable(absSensor)) {
                retryNum = 0;
                return;
            }

            int angleZ = calcAngle(AngleOrientation.Z, x, y, z);

            // Used only for logging. It logs when the angle has moved more than 45° from the last
            // logged one.
            if (checkOutPutCurrentAngle(angleZ)) {
                Log.d("OrientationEventListener", (new StringBuilder("onSensorChanged X:")).append(x).append(" Y:").append(y)
                        .append(" Z:").append(z).append(" angleZ:").append(angleZ).append(" mOrientation:")
                        .append(mOrientation).toString());
            }

            if (angleZ == -1) {
                retryNum = 0;
                return;
            }

            // The angle is stored and reported only when it differs from the last one and passes
            // the jump filter. The callback therefore never receives -1 from here.
            if (angleZ != mOrientation && isValidAngle(angleZ, mOrientation)) {
                retryNum = 0;
                mOrientation = angleZ;
                onOrientationChanged(mOrientation);
            }
        }

        private int calcAngle(AngleOrientation rotate, float x, float y, float z) {
            float temp;
            float validSquare;
            float validPart1;
            float validPart2;

            // Rotates the axes so that the angle is taken around the requested axis. Z, the only
            // one used, keeps them unchanged.
            switch (rotate) {
                case X:
                    temp = x;
                    x = y;
                    y = z;
                    z = temp;
                    break;

                case Y:
                    temp = y;
                    y = z;
                    z = temp;
                    break;

                default:
                    break;
            }
            validPart1 = x * x + y * y;
            validSquare = z * z;
            validPart2 = 4 * validPart1;

            // The device counts as flat when z² exceeds 4(x² + y²). For example, x = 1, y = 0, z =
            // 3 gives 4 < 9, so it returns -1.
            if (validPart2 < validSquare) {
                return -1;
            }

            // Scales the atan2 result from radians to degrees. For example, x = 9.8 and y = 0
            // gives 90 - 0 = 90.
            int angle = 90 - Math.round((float) Math.atan2(-y, x) * 57.29578f);
            // normalize into [0, 360)
            while (angle >= 360) {
                angle -= 360;
            }
            while (angle < 0) {
                angle += 360;
            }
            return angle;
        }

        /**
         * Samples whose acceleration magnitude lies outside this closed band are treated as
         * unstable.
         */
        private boolean isStable(double absSensor) {
            if (absSensor >= 4.903325080871582
                    && absSensor <= 14.709975242614746) {
                return true;
            }
            return false;
        }

        private boolean isValidAngle(int newAngle, int preAngle) {
            // After RETRY_COUNT rejections in a row, the next jump is accepted, so a real large
            // turn still gets through.
            // With no earlier angle, the first one is accepted as is.
            if (retryNum >= RETRY_COUNT || preAngle == -1) {
                return true;
            }
            int diffSigned = newAngle - preAngle;
            int diffUnsigned = Math.abs(diffSigned);
            // Shortest distance around the circle. For example, 350 against 10 gives 340, which
            // becomes 20 and is accepted.
            if (diffUnsigned > 180) {
                diffUnsigned = 360 - diffUnsigned;
            }

            if (diffUnsigned > 45) {
                retryNum++;
                return false;
            }

            return true;
        }

        private boolean checkOutPutCurrentAngle (int currentAngle) {
            int diffAngle = Math.abs(lastOutPutAngle - currentAngle);
            if (diffAngle > 180 ) {
                diffAngle = 360 - diffAngle;
            }
            if (diffAngle > 45) {
                lastOutPutAngle = currentAngle;
                return true;
            }
            return false;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /**
     * Enables the OrientationListener so it will monitor the sensor and call
     * {@link #onOrientationChanged} when the device orientation changes.
     */
    public void enable() {
        if (mSensor == null) {
            Log.w("OrientationEventListener", "Cannot detect sensors. Not enabled");
            return;
        }
        // Idempotent: repeated calls register the listener only once. The same holds for disable.
        if (!mEnabled) {
            Log.d("OrientationEventListener", "OrientationEventListener enabled");
            mSensorManager.registerListener(mSensorEventListener, mSensor, mRate);
            mEnabled = true;
        }
    }

    /**
     * Disables the OrientationListener.
     */
    public void disable() {
        if (mSensor == null) {
            Log.w("OrientationEventListener", "Cannot detect sensors. Invalid disable");
            return;
        }
        if (mEnabled) {
            Log.d("OrientationEventListener", "OrientationEventListener disabled");
            mSensorManager.unregisterListener(mSensorEventListener);
            mEnabled = false;
        }
    }

    /**
     * Subclasses should override this method to be notified of changes in device
     * orientation.
     *
     * @param orientation New device orientation angle in [0, 360).
     */
    abstract public void onOrientationChanged(int orientation);
}
