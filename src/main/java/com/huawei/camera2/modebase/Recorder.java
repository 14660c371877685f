package com.huawei.camera2.modebase;

import android.media.ImageReader;

import com.huawei.camera2.api.plugin.core.CaptureParameter;

/**
 * Video recorder
 */
public interface Recorder {
    /**
     * Available action
     *
     * @return true is allowed take picture
     */
    boolean isAllowTakePicture();

    /**
     * Supporting pause and resume
     *
     * @return true is supporting
     */
    boolean isPauseResumeSupported();

    /**
     * Add record state callback
     *
     * @param callback The callback
     */
    void addRecordStateCallback(RecordStateCallback callback);

    /**
     * Take picture while recording video
     *
     * @param imageListener The listener of image
     * @return true is successful
     */
    boolean takePicture(ImageReader.OnImageAvailableListener imageListener);

    /**
     * Start record
     *
     * @param parameter The CaptureParameter
     * @return true is successful
     */
    boolean start(CaptureParameter parameter);

    /**
     * Pause record
     */
    void pause();

    /**
     * Resume record
     */
    void resume();

    /**
     * Stop record
     *
     * @return true is successful
     */
    boolean stop();
}
