/*
 * Registers the standard photo mode as a built-in plugin, pairing a new PhotoMode with a plugin
 * config keyed by its class name and version.
 */
package com.huawei.camera2.mode.photo;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;

public class Activator implements BuiltinPluginActivator {
    public Activator() {
    }

    @Override
    public void start(BuiltinPluginRegister pluginRegister) {
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.mode.photo.PhotoMode", "1.0.0");
        pluginRegister.registerMode(new PhotoMode(null), pluginConfig);
    }
}
