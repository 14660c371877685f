/*
 * Builds the document recognition mode from a plain PreviewFlowImpl and the document-specific
 * capture flow, both driven by the same CameraService.
 */
package com.huawei.camera2.mode.documentrecognition.mode;

import android.content.Context;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.internal.BaseMode;
import com.huawei.camera2.api.internal.PreviewFlowImpl;

public class DocumentRecognitionModeImp extends BaseMode {
    public DocumentRecognitionModeImp(Context context, CameraService camservice) {
        this.previewFlow = new PreviewFlowImpl(camservice, 1);
        this.captureFlow = new DocumentRecognitionCaptureFlowImpl(context, camservice);
    }
}
