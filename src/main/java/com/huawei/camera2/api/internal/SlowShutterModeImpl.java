/*
 * Builds the slow-shutter mode by pairing a SlowShutterFlowImpl for capture with a PreviewFlowImpl
 * created with flow type 1.
 */
package com.huawei.camera2.api.internal;

import android.content.Context;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.platform.CameraEnvironment;

public class SlowShutterModeImpl extends BaseMode {
    public SlowShutterModeImpl(Context context, CameraService cameraService, CameraEnvironment environment) {
        this.captureFlow = new SlowShutterFlowImpl(context, cameraService, environment);
        this.previewFlow = new PreviewFlowImpl(cameraService, 1);
    }
}
