/*
 * Wraps CameraManager.openCamera in a bounded loop. Each attempt that throws is logged and
 * remembered, and the thread sleeps RETRY_INTERVAL before the next one. The first call that
 * returns normally ends the loop. If every attempt throws, the last exception goes to
 * openCallback.onFailure.
 */
package com.huawei.camera2.cameraservice;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.SystemClock;

import com.huawei.camera2.utils.Log;

/**
 * Opens a camera device, trying again when the open call itself fails, for example while another
 * client is still releasing the camera. Only when every attempt has failed is the failure handed
 * to the caller. Failures reported later through the device callback are not retried.
 */
public class CameraRetryOpener {
    private static final String TAG = "osgi NCAM_" + CameraRetryOpener.class.getSimpleName();

    /**
     * Pause before the next attempt, in milliseconds.
     */
    private static final long RETRY_INTERVAL = 100;

    private final CameraManager cameraManager;
    private final int maxAttempts;

    /**
     * @param cameraManager the system camera manager
     * @param maxAttempts how many times the open is tried in all
     */
    public CameraRetryOpener(CameraManager cameraManager, int maxAttempts) {
        this.cameraManager = cameraManager;
        this.maxAttempts = maxAttempts;
    }

    /**
     * Runs on the caller's thread, which waits between attempts.
     */
    void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler,
            CameraServiceInternal.OpenCallback openCallback) {
        // Stays null when maxAttempts is 0 or less: the loop never runs, and onFailure receives
        // null without any attempt.
        Exception lastException = null;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                cameraManager.openCamera(cameraId, callback, handler);
                // A normal return only means the request was accepted; the open result arrives
                // later through callback on handler.
                return;
            } catch (Exception e) {
                lastException = e;
                Log.w(TAG, "open camera " + cameraId + " failed, attempt " + attempt + " of " + maxAttempts
                        + ": " + e.getMessage());
            }
            // There is no sleep after the final attempt. With maxAttempts 3 and three failures,
            // the caller waits 2 × 100 ms in all before onFailure.
            if (attempt < maxAttempts) {
                SystemClock.sleep(RETRY_INTERVAL);
            }
        }
        openCallback.onFailure(lastException);
    }
}
