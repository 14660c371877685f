/*
 * Declares a camera's lifecycle calls (open, prepare, switch, close, destroy) and the callbacks it
 * gets as its display surface appears, resizes, updates or goes away.
 */
package com.huawei.camera2.api.cameraservice;

import android.os.ConditionVariable;

public interface CameraController {

    boolean openCamera();

    void closeCamera(ConditionVariable closeConditionVariable);

    void onSurfaceAvailable(Object surface);

    void onSurfaceChanged(int width, int height);

    void onSurfaceUpdated();

    void onSurfaceDestroyed();

    void onDestroy();

    boolean switchCamera();

    boolean prepareCamera();

    boolean isSurfaceFirstAvailable();

}
