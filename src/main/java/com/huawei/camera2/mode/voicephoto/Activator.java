/*
 * Registers the voice-photo mode with the built-in plugin register, pairing a VoicePhotoMode built
 * with a null bundle context with a config keyed by its class name and version 1.0.0.
 */
package com.huawei.camera2.mode.voicephoto;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;

/**
 * 语音留影拍照. 模块入口.
 * 
 * 
 */
public class Activator implements BuiltinPluginActivator
{
    @Override
    public void start(BuiltinPluginRegister register)
    {
        PluginConfig config = new PluginConfig(VoicePhotoMode.class.getName(), "1.0.0");
        VoicePhotoMode voicePhotoMode = new VoicePhotoMode(null);
        register.registerMode(voicePhotoMode, config);
    }
}
