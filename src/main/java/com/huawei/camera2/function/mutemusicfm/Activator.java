/*
 * Registers two functions under one plugin config. The first is the music and FM muting extension
 * for single- and multi-capture modes. The second is a plain base function, named as the absence
 * of that extension, for two specific modes.
 */
package com.huawei.camera2.function.mutemusicfm;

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
        // Both registrations below share this plugin config.
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.smilecapture.MuteMusicFMService",
                "1.0.0");
        // mute music&fm extension
        MuteMusicFMExtension function = new MuteMusicFMExtension(
                null,
                FunctionConfiguration.newInstance()
                        .name("mute_musicfm_extension")
                        .supportedModeTypes(EnumSet.of(
                                ModeType.SINGLE_CAPTURE,
                                ModeType.MULTI_CAPTURE))
                        .alwaysAttach(false));
        // The extension is registered with alwaysAttach(false) and a null bundle context.
        register.registerFunction(function, pluginConfig);
        // without mute music&fm in these specific modes
        FunctionBase noFunction = new FunctionBase(
                null,
                FunctionConfiguration.newInstance()
                        .name("without_mute_musicfm_extension")
                        .specificSupportedMode(new String[]{ "com.huawei.camera2.mode.voicephoto.VoicePhotoMode",
                                "com.huawei.camera2.mode.panorama.back.BackPanoramaMode" }));
        // A FunctionBase with no behaviour of its own, bound only to the voice-photo and
        // back-panorama modes given by class name.
        register.registerFunction(noFunction, pluginConfig);
    }
}
