package com.huawei.camera2.api.platform.service;

/**
 * Service interface for smile face detection, the service wrapped in this interface is used to provide notification
 * when a smile face is detected.
 *
 */
public interface SmileFaceService {

    /**
     * The callback carries no face data, only the detection event. Add and remove it with the same
     * instance.
     */
    interface SmileFaceCallback {
        /**
         * Called when a smile face is detected.
         */
        void onSmileFaceDetected();
    }

    /**
     * Add callback to monitor smile face detection
     *
     * @param callback smile face callback.
     */
    void addSmileFaceCallback(SmileFaceCallback callback);

    /**
     * Remove callback to stop monitor smile face detection
     *
     * @param callback smile face callback.
     */
    void removeSmileFaceCallback(SmileFaceCallback callback);
}
