/*
 * Registers the 3D panorama mode as a built-in plugin: start pairs a new Panorama3DMode, built
 * with a null binding, with a plugin config naming its class and version.
 */
package com.huawei.camera2.mode.panorama3d;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;

public class Activator implements BuiltinPluginActivator {

    public Activator() {
    }

    @Override
    public void start(BuiltinPluginRegister register) {
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.mode.Panorama3DMode", "1.0.0");
        register.registerMode(new Panorama3DMode(null), pluginConfig);
    }
}
