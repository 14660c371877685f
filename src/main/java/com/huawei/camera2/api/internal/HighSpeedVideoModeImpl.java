/*
 * Video mode whose two flows are the high speed pair: a preview flow that sets the fixed frame
 * rate, and a capture flow wrapping it.
 */
package com.huawei.camera2.api.internal;

import android.content.Context;
import android.hardware.camera2.CameraDevice;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.service.CameraDeviceService;

public class HighSpeedVideoModeImpl extends VideoModeImpl {

    public HighSpeedVideoModeImpl(Context context, CameraService manager, Bus bus, CameraDeviceService deviceService, boolean distinguishMode) {
        super(context, manager, bus, deviceService, distinguishMode);
    }

    @Override
    protected void initFlow(Context context, CameraService manager, Bus bus, CameraDeviceService deviceService, boolean distinguishMode) {
        // The preview flow is created first because the capture flow takes it as a constructor
        // argument. The record template is used in place of a preview template.
        previewFlow = new HighSpeedVideoPreviewFlowImpl(manager, CameraDevice.TEMPLATE_RECORD);
        captureFlow = new HighSpeedVideoFlow(context, previewFlow, manager, bus, deviceService, distinguishMode);
    }
}
