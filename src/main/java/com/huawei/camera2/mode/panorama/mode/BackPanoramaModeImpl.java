/*
 * Builds the back panorama mode by pairing a standard preview flow with the back panorama capture
 * flow. Both flows share the same camera service, and the mode context goes only to the capture
 * flow.
 */
package com.huawei.camera2.mode.panorama.mode;

import android.content.Context;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.internal.BaseMode;
import com.huawei.camera2.api.internal.PreviewFlowImpl;
import com.huawei.camera2.mode.panorama.IPanoramaModeContext;

/**
 * Back panorama mode.
 */
public class BackPanoramaModeImpl extends BaseMode {
    public BackPanoramaModeImpl(Context context, IPanoramaModeContext modeContext, CameraService cameraServiceParam) {
        previewFlow = new PreviewFlowImpl(cameraServiceParam, 1);
        captureFlow = new BackPanoramaCaptureFlowImpl(context, modeContext, cameraServiceParam);
    }
}
