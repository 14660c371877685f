/*
 * Builds the video mode from a VideoPreviewFlowImpl with flow type 3 and a VideoFlow. The
 * VideoFlow receives that preview flow together with the bus, the device service and the
 * resolution flag.
 */
package com.huawei.camera2.api.internal;

import android.content.Context;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.service.CameraDeviceService;

public class VideoModeImpl extends BaseMode {
    public VideoModeImpl(Context context, CameraService cameraService, Bus bus, CameraDeviceService deviceService, boolean isHighResolution) {
        initFlow(context, cameraService, bus, deviceService, isHighResolution);
    }

    /**
     * The preview flow must exist before VideoFlow is built, since VideoFlow takes it as an
     * argument. This method runs from the constructor, and subclasses may override it.
     */
    protected void initFlow(Context context, CameraService cameraService, Bus bus, CameraDeviceService deviceService, boolean isHighResolution) {
        this.previewFlow = new VideoPreviewFlowImpl(cameraService, 3);
        this.captureFlow = new VideoFlow(context, this.previewFlow, cameraService, bus, deviceService, isHighResolution);
    }
}
