package com.huawei.camera2.api.plugin.core;

/**
 * The class is used to describe the failure of one capture request.
 * @see CameraCaptureProcessCallback
 * */
public class CaptureFailure {
    /**
     * The code is stored as given; no value is checked here.
     */
    private int reason;

    public CaptureFailure(int reason) {
        this.reason = reason;
    }

    /** Get the failed reason. */
    public int getReason() {
        return reason;
    }
}
