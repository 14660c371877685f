/*
 * Lifecycle contract for a voice capture service: initialize, swap shutter action, pause and
 * destroy.
 */
package com.huawei.camera2.function.voicecapture;

import android.app.Activity;

public interface IVoiceCaptureService {

    void destroy();

    void initialize(OnVoiceCaptureStateChangedListener listener, Activity activity, ShutterButtonAction shutterButtonAction);

    void onPause();

    void setShutterButtonAction(ShutterButtonAction shutterButtonAction);
}
