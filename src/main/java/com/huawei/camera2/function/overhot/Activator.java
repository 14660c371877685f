/*
 * Registers one over-hot function when the builtin plugin starts, limited to the single photo mode
 * listed and paired with the service config built on the first line of start.
 */
package com.huawei.camera2.function.overhot;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;

/**
 * Register for OverHotExtension
 */
public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister register) {
        PluginConfig defaultServiceConfig = new PluginConfig("com.huawei.camera2.function.overhot.OverHotService", "1.0.0");
        /* register OverHotExtension */
        String[] photoSupportedMode = {
                "com.huawei.camera2.mode.photo.PhotoMode"
        };
        // The extension gets a null bundle context and a configuration chained from name, the one
        // supported mode and supportedCamera(2), and it is registered together with
        // defaultServiceConfig.
        register.registerFunction(
                new OverHotExtension(null,
                        FunctionConfiguration.newInstance().name("over_hot_extension")
                        .specificSupportedMode(photoSupportedMode)
                        .supportedCamera(2)),
                defaultServiceConfig);
    }
}
