package com.huawei.camera2.mode.panorama;

/**
 * Panorama Event Listener
 */
public interface IPanoramaEventListener {
    /**
     * PANORAMA FINISHED
     */
    void onPanoramaFinished();

    /**
     * PANORAMA CANCEL
     */
    void onPanoramaCanceled();

    /**
     * PANORAMA STOP
     */
    void onPanoramaStopped();

    /**
     * PANORAMA AVAILABLE
     */
    void onCaptureAvailable();

}
