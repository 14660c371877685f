/*
 * Tracks the device angle through an OrientationEventListener and turns it into a compensation
 * angle that any caller can read through the static getCompensation. Raw sensor angles are snapped
 * to multiples of 90 with hysteresis in roundOrientation, and the display rotation is then added
 * in updateCompensation. Angles arrive only between resume and pause, so while paused the
 * compensation keeps its last value.
 */
package com.huawei.rapidcapture;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.huawei.camera2.utils.Log;

/**
 * This class calculate the camera orientation degree
 *
 */
public class RapidOrientation {
    private static final String TAG = "RapidCaptureService";

    /**
     * Static, so every instance shares it and it survives pause; it stays 0 until the first known
     * angle arrives.
     */
    private static int mOrientationCompensation = 0;
    private Context mContext;
    /**
     * Last snapped angle (0, 90, 180 or 270). It stays ORIENTATION_UNKNOWN until the first
     * reading, so roundOrientation accepts that reading without the distance test.
     */
    private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    private MyOrientationEventListener mOrientationListener;

    public RapidOrientation(Context context) {
        this.mContext = context;
        mOrientationListener = new MyOrientationEventListener(mContext);
    }
    
    public static int getCompensation() {
        return mOrientationCompensation;
    }

    public static int getDisplayRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: return 0;
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
        }
        return 0;
    }

    private static int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation = false;
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            int dist = Math.abs(orientation - orientationHistory);
            // Takes the shorter way round the circle: 355 against a history of 0 gives 5, not 355.
            // A turn of at least 50 degrees is needed to switch, which keeps the value from
            // flickering near the 45-degree borders.
            dist = Math.min(dist, 360 - dist);
            changeOrientation = (dist >= 50);
        }
        if (changeOrientation) {
            // Rounds to the nearest multiple of 90: 300 gives 345 / 90 = 3, so 270; 320 gives 365
            // / 90 = 4, so 360, which the modulo maps to 0.
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }

    private void updateCompensation(){
        if (mOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        // Example: a snapped angle of 270 on a display rotated 90 gives 360 % 360 = 0.
        int orientation = (mOrientation + getDisplayRotation(mContext)) % 360;
        if (mOrientationCompensation != orientation) {
            mOrientationCompensation = orientation;
        }
    }

    public void pause() {
        Log.i(TAG, "pause");
        mOrientationListener.disable();
    }

    public void resume() {
        Log.i(TAG, "resume");
        mOrientationListener.enable();
    }

    private class MyOrientationEventListener extends OrientationEventListener {
        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation == ORIENTATION_UNKNOWN) {
                return;
            }
            mOrientation = roundOrientation(orientation, mOrientation);
            updateCompensation();
        }
    }

}
