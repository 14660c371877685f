package com.huawei.camera2.modebase;

/**
 * Listener for recording pause, resume and stop events, registered with a VideoFlow.
 */
public interface RecordStateCallback {

    /**
     * record paused
     */
    void onPaused();

    /**
     * record stopped
     */
    void onStopped();

    /**
     * record resumed
     */
    void onResumed();

    /**
     * on capture when recording
     */
    void onCaptureWhenRecording();
}
