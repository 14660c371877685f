/*
 * Registers a BackPanoramaMode, built with a null argument, as a built-in mode whenever the plugin
 * host calls start.
 */
package com.huawei.camera2.mode.panorama.back;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;

/**
 * This class serves as Activator
 */

public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister builtinPluginRegister) {
        // The config pairs the mode's fully qualified class name with a version string and is
        // passed to registerMode with the new mode.
        PluginConfig backPluginConfig = new PluginConfig("com.huawei.camera2.mode.panorama.back.BackPanoramaMode", "1.0.0");
        builtinPluginRegister.registerMode(new BackPanoramaMode(null), backPluginConfig);
    }
}
