/*
 * Builds a time-lapse mode from a video preview flow and a TimeLapseFlowImpl capture flow that
 * draws frames from that same preview flow, and forwards destroy to the capture flow so its
 * encoder is released.
 */
package com.huawei.camera2.mode.timelapse.mode;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.internal.BaseMode;
import com.huawei.camera2.api.internal.VideoPreviewFlowImpl;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.StorageService;

public class TimeLapseModeImpl extends BaseMode {
    public TimeLapseModeImpl(CameraService cameraService, Bus bus, StorageService storageService) {
        this.previewFlow = new VideoPreviewFlowImpl(cameraService, 3);
        this.captureFlow = new TimeLapseFlowImpl(this.previewFlow, cameraService, bus, storageService);
    }

    public void destroy() {
        if (this.captureFlow != null) {
            ((TimeLapseFlowImpl) this.captureFlow).destroy();
        }
    }
}
