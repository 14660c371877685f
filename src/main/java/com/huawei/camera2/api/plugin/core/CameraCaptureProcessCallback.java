package com.huawei.camera2.api.plugin.core;

import android.hardware.camera2.TotalCaptureResult;

/**
 * The class is used to receive notification of capturing
 *  when call Mode.CaptureFlow.addCaptureProcessCallback.
 * The class can also be added to the Capture callback as an external interface.
 * @see CaptureParameter
 */
public class CameraCaptureProcessCallback implements Mode.CaptureFlow.CaptureProcessCallback {
    /**
     * Every callback here is empty, so a listener can extend this class and override only the
     * events it needs.
     */
    @Override
    public void onCaptureProcessStarted(Mode.UserEventType type) {

    }

    @Override
    public void onCaptureProcessPrepare() {

    }

    @Override
    public void onCaptureProcessPrepareFailed() {

    }

    @Override
    public void onCaptureProcessCompleted(CaptureParameter captureParameter, TotalCaptureResult captureResult) {

    }

    @Override
    public void onCaptureProcessCanceled() {

    }

    @Override
    public void onCaptureProcessFailed(CaptureFailure captureFailure) {

    }

    @Override
    public void onCapturePostProcessCompleted() {

    }

    @Override
    public void onCapturePostProcessCanceled() {

    }
}
