package com.huawei.camera2.ui.element;

/**
 * Each start call carries its own callback, which is notified when that exposure ends.
 */
public interface SlowShutterCaptureDrawableElement{
    /**
     * Callback notified when the slow shutter exposure ends
     */
     interface SlowShutterExposureCallback {
         /**
          * On exposure end
          */
        void onExposureEnd();
    }

    /**
     * Start slow shutter capturing
     * @param callback Callback to be run when exposure end
     */
    void start(SlowShutterExposureCallback callback);

    /**
     * Stop slow shutter capturing
     */
    void stop();
}
