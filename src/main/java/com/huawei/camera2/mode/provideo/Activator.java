/*
 * Registers the professional video mode as a built-in plugin: start pairs a new ProVideoMode,
 * built with a null binding, with a plugin config naming its class and version.
 */
package com.huawei.camera2.mode.provideo;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;

/**
 * Activator.
 */
public class Activator implements BuiltinPluginActivator {
    public Activator() {
    }

    @Override
    public void start(BuiltinPluginRegister register) {
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.mode.provideo.ProVideoMode", "1.0.0");
        register.registerMode(new ProVideoMode(null), pluginConfig);
    }
}
