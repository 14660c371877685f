package com.huawei.camera2.mode.panorama.mode;

import android.content.Context;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.internal.BaseMode;
import com.huawei.camera2.api.internal.PreviewFlowImpl;
import com.huawei.camera2.mode.panorama.IPanoramaModeContext;

/**
 * The mode that pairs the standard preview flow with the front panorama capture flow.
 */
public class FrontPanoramaModeImp extends BaseMode {
    /**
     * Constructor.
     * @param context the context for the application
     * @param iPanoramaModeContext the panorama mode context
     * @param cameraApi the camera service
     */
    public FrontPanoramaModeImp(Context context, IPanoramaModeContext iPanoramaModeContext, CameraService cameraApi) {
        previewFlow = new PreviewFlowImpl(cameraApi, 1);
        captureFlow = new FrontPanoramaCaptureFlowImpl(context, iPanoramaModeContext, cameraApi);
    }
}
