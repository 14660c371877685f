/*
 * Registers two face-detection functions under one plugin config and the same function name. One
 * covers the single-capture and video mode types with the flag true; the other is bound to three
 * named modes with the flag false. The flag becomes mNofacedetection, which processCaptureResult
 * needs to be true before it handles a frame outside a front countdown.
 */
package com.huawei.camera2.function.facedetection;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;

import java.util.EnumSet;

public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister registrar) {
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.facedetection.FaceDetectionService", "1.0.0");
        registrar.registerFunction(new FaceDetectionExtension(null, FunctionConfiguration.newInstance().name("face_detection_extension").supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.VIDEO_CAPTURE)), true), pluginConfig);
        // With false here, these modes only process faces while a countdown reaches its last
        // second.
        registrar.registerFunction(new FaceDetectionExtension(null, FunctionConfiguration.newInstance().name("face_detection_extension").specificSupportedMode(new String[]{"com.huawei.camera2.mode.documentrecognition.DocumentRecognitionMode", "com.huawei.camera2.mode.panorama.back.BackPanoramaMode", "com.huawei.camera2.mode.aperturevideo.ApertureVideoMode"}), false), pluginConfig);
    }
}
