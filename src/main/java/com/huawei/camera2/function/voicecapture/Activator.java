/*
 * Registers the voice capture plugin's two functions with the builtin plugin register, both under
 * the same PluginConfig.
 */
package com.huawei.camera2.function.voicecapture;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.functionbase.FunctionBase;

import java.util.EnumSet;

public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister register) {
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.voicecapture.VoiceCaptureService", "1.0.0");
        // Named voice_capture_extension, supported in the single capture mode type and not marked
        // to attach always.
        VoiceCaptureExtension voiceCaptureExtension = new VoiceCaptureExtension(null, FunctionConfiguration.newInstance().name("voice_capture_extension")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE)) // Indicates that the voice shooting function runs only in single capture mode.
                .alwaysAttach(false));
        register.registerFunction(voiceCaptureExtension, pluginConfig);

        // A plain FunctionBase with no behaviour of its own, named without_voice_capture_extension
        // and limited to the two listed mode classes.
        FunctionBase voiceCaptureWithoutExtension = new FunctionBase(null, FunctionConfiguration.newInstance().name("without_voice_capture_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.voicephoto.VoicePhotoMode",
                        "com.huawei.camera2.mode.panorama.back.BackPanoramaMode"}));
        register.registerFunction(voiceCaptureWithoutExtension, pluginConfig);
    }
}
