package com.huawei.camera2.mode.voicephoto.mode;

import android.content.Context;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.internal.BaseMode;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.mode.voicephoto.OnVoicePhotoBeginEndHandler;

/**
 * Gives the capture flow a reference to this mode's voice-photo preview flow. The capture flow
 * uses it to stop and restart preview around each shot and recording.
 */
public class VoicePhotoModeImpl extends BaseMode {
    /**
     * The VoicePhotoModeImpl constructor function.
     * @param context the context
     * @param cameraService the CameraService
     * @param bus the Bus
     * @param storageService the StorageService
     * @param onVoicePhotoBeginEndHandler the OnVoicePhotoBeginEndHandler
     */
    public VoicePhotoModeImpl(Context context,
                              CameraService cameraService,
                              Bus bus,
                              StorageService storageService,
                              OnVoicePhotoBeginEndHandler onVoicePhotoBeginEndHandler) {
        previewFlow = new VoicePhotoPreviewFlowImpl(cameraService, 1);
        captureFlow = new VoicePhotoCaptureFlowImpl(context, previewFlow, cameraService,
                onVoicePhotoBeginEndHandler);
    }
}
