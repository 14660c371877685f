/*
 * Registers the time-lapse capture mode with the built-in plugin register, keyed by its class name
 * at version 1.0.0, when the plugin starts.
 */
package com.huawei.camera2.mode.timelapse;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;

/**
 * time lapse activator
 */
public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(final BuiltinPluginRegister register) {
        PluginConfig config = new PluginConfig("com.huawei.camera2.mode.timelapse.TimeLapseMode", "1.0.0");
        // The mode is constructed with no bundle context.
        register.registerMode(new TimeLapseMode(null), config);
    }
}
