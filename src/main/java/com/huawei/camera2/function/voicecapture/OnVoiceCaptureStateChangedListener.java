/*
 * Callbacks for recording start, failure to start, and stop.
 */
package com.huawei.camera2.function.voicecapture;

public interface OnVoiceCaptureStateChangedListener {

    void onVoiceCaptureStart();

    void onVoiceCaptureStartFailure();

    void onVoiceCaptureStop();
}
