package com.huawei.camera2.mode.panorama;

import android.media.ImageReader;

/**
 * Define Panorama interface
 */
public interface IPanoramaInterface {

    /**
     * Panorama capture
     * @return true if capture success; otherwise false.
     */
    boolean onCapture();

    /**
     * OnInterrupt
     */
    void onInterrupt();

    /**
     * OnOrientationChanged
     * @param orientationDeg orientation in degrees
     */
    void onOrientationChanged(int orientationDeg);
    /**
     * Panorama capture frame handler
     * @param output single frame data
     */
    void captureFrameHandle(byte[] output);


    /**
     * Panorama deactive
     */
    void deactive();

    /**
     * Panorama destroy
     */
    void destroy();

    /**
     * @return panorama image callback interface
     */
    ImageReader.OnImageAvailableListener getImageAvailableListener();

    /**
     * Panorama close algorithm
     */
    void closeAlgo();

}
