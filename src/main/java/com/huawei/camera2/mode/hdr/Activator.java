/*
 * Registers an HDRMode, built with a null BundleContext, under its class name and version 1.0.0
 * when the builtin plugin starts.
 */
package com.huawei.camera2.mode.hdr;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;

public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister pluginRegister) {
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.mode.hdr.HDRMode", "1.0.0");
        pluginRegister.registerMode(new HDRMode(null), pluginConfig);
    }
}
