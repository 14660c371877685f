/*
 * Turns accelerometer angles from OrientationEventListener into a device orientation snapped to
 * multiples of 90 and publishes it. When the snapped value changes, it recomputes a static
 * compensation from the orientation and the display rotation, then posts an OrientationChanged
 * event on the bus. The producer also hands the latest value to new subscribers. Every raw angle
 * and each g-sensor sample also go to callbacks added through the bound OrientationAngleService.
 * resume and pause enable and disable the sensor listener, and destory unregisters from the bus
 * and unbinds the service.
 */
package com.huawei.camera2.controller;

import android.content.Context;

import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.OrientationAngleService;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CollectionUtil;
import com.huawei.camera2.utils.Log;
import com.squareup.otto.Produce;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OrientationController {
    /**
     * Static, so getCompensation can be read without an instance; the most recently updated
     * controller sets it.
     */
    private static int mOrientationCompensation = 0;

    private Context mContext;
    private Bus bus;
    private MyOrientationEventListener mOrientationListener;
    private int mOrientation = 0;

    private PlatformService platformService;
    /**
     * Copy-on-write, so adding or removing a callback while a notification loop runs does not
     * disturb that loop.
     */
    private List<OrientationAngleService.OrientationAngleCallback> orientationAngleCallbacks = new CopyOnWriteArrayList<>();

    private OrientationAngleService orientationAngleService = new OrientationAngleService() {
        @Override
        public void addOrientationAngleCallback(OrientationAngleCallback callback) {
            orientationAngleCallbacks.add(callback);
        }

        @Override
        public void removeOrientationAngleCallback(OrientationAngleCallback callback) {
            orientationAngleCallbacks.remove(callback);
        }

    };

    public OrientationController(Context mContext, Bus bus, PlatformService platformService) {
        this.mContext = mContext;
        this.bus = bus;
        mOrientationListener = new MyOrientationEventListener(mContext);
        this.platformService = platformService;
        platformService.bindService(OrientationAngleService.class, orientationAngleService);
        // Registering makes the @Produce method below supply the current orientation to each
        // subscriber that registers later.
        bus.register(this);
    }

    public static int getCompensation() {
        return mOrientationCompensation;
    }

    public void pause() {
        Log.i("OrientationController", "pause");
        mOrientationListener.disable();
    }

    @Produce
    public GlobalChangeEvent.OrientationChanged produceOrientationChanged() {
        return new GlobalChangeEvent.OrientationChanged(mOrientation);
    }

    public void resume() {
        Log.i("OrientationController", "resume");
        mOrientationListener.enable();
    }

    private class MyOrientationEventListener extends OrientationEventListener {
        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation == -1) { // Flat
                return;
            }

            // Snapping compares against the last value, so small tilts around a boundary do not
            // flip the result.
            int newOrientation = roundOrientation(orientation, mOrientation);
            if (mOrientation != newOrientation) {
                Log.d("OrientationController", "onOrientationChanged " + mOrientation + " => " + newOrientation);
                mOrientation = newOrientation;
                updateCompensation();
                bus.post(new GlobalChangeEvent.OrientationChanged(mOrientation));
            }
            if (!CollectionUtil.isEmptyCollection(orientationAngleCallbacks)) {
                for (OrientationAngleService.OrientationAngleCallback callback : orientationAngleCallbacks) {
                    callback.onOrientationAngleChanged(orientation);
                }
            }
        }

        @Override
        protected void onGSensorDataChanged(float x, float y, float z) {
            for (OrientationAngleService.OrientationAngleCallback callback : orientationAngleCallbacks) {
                callback.onGSensorDataChanged(x, y, z);
            }
        }
    }

    /**
     * Keeps preOrientation until the angle is at least 50 degrees away, measured the short way
     * round, then rounds to the nearest multiple of 90. E.g. from 0, an angle of 40 stays 0 and
     * 350 stays 0 (distance 10), while 60 gives (60 + 45) / 90 * 90 = 90. From 90, an angle of 330
     * is 120 away and gives 375 / 90 * 90 = 360, wrapped to 0.
     */
    private static int roundOrientation(int orientation, int preOrientation) {
        boolean flipped;
        if (preOrientation == -1) {
            flipped = true;
        } else {
            int dist = Math.abs(orientation - preOrientation);
            dist = Math.min(dist, 360 - dist);
            flipped = (dist >= 50);
        }

        if (flipped) {
            orientation = (orientation + 45) / 90 * 90;
            orientation = orientation % 360;
        } else {
            orientation = preOrientation;
        }
        return orientation;
    }

    private void updateCompensation() {
        if (mOrientation == -1) {
            return;
        }
        // E.g. orientation 270 with a display rotation value of 180 gives 450 % 360 = 90.
        int newCompensation = (mOrientation + ActivityUtil.getDisplayRotation(mContext)) % 360;
        if (mOrientationCompensation != newCompensation) {
            mOrientationCompensation = newCompensation;
        }
    }

    public void destory() {
        bus.unregister(this);
        if (platformService != null) {
            platformService.unbindService(OrientationAngleService.class);
        }
    }
}
