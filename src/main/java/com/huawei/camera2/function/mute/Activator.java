/*
 * Registers one mute function with the plugin register at startup, enabled for single-capture,
 * multi-capture and video-capture modes.
 */
package com.huawei.camera2.function.mute;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;

import java.util.EnumSet;

/**
 * Registers the mute plugin.
 */
public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister register) {
        // The function below is built with a null bundle context and the name "mute_extension";
        // this service name and version identify the plugin config it is registered under.
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.mute.MuteService",
                "1.0.0");

        // mute extension
        MuteExtension function = new MuteExtension(
                null,
                FunctionConfiguration.newInstance()
                        .name("mute_extension")
                        .supportedModeTypes(EnumSet.of(
                                ModeType.SINGLE_CAPTURE,
                                ModeType.MULTI_CAPTURE,
                                ModeType.VIDEO_CAPTURE)));
        register.registerFunction(function, pluginConfig);
    }
}
