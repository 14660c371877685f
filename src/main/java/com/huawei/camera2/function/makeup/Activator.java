/*
 * Builds the makeup function when the built-in plugin starts and registers it under the plugin's
 * service name and version.
 */
package com.huawei.camera2.function.makeup;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;

/**
 * Registers the makeup function for the makeup mode, which is front camera, main entry only.
 */
public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister register) {
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.makeup.MakeUpService",
                "1.0.0");
        // specificSupportedMode names the one mode class the function attaches to, instead of a
        // set of mode types. The camera and entry numbers narrow this further.
        MakeUpExtension function = new MakeUpExtension(
                null,
                FunctionConfiguration.newInstance()
                        .name("makeup_extension")
                        .specificSupportedMode(new String[]{"com.huawei.camera2.mode.makeup.MakeUpMode"})
                        .supportedCamera(1)
                        .supportedEntryType(48));
        register.registerFunction(function, pluginConfig);
    }
}
