package com.huawei.camera2.api.internal;

import android.content.Context;
import android.hardware.camera2.CameraDevice;

import com.huawei.camera2.api.cameraservice.CameraService;

/**
 * A mode built from a {@link CaptureFlowImpl} and a {@link PreviewFlowImpl}.
 *
 */

public class ModeImpl extends BaseMode {
    /**
     * The basic mode uses a generic capture flow and a preview built with TEMPLATE_PREVIEW.
     */
    public ModeImpl(Context context, CameraService manager) {
        captureFlow = new CaptureFlowImpl(context, manager);
        previewFlow = new PreviewFlowImpl(manager, CameraDevice.TEMPLATE_PREVIEW);
    }
}
