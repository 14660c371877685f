/*
 * Registers the front panorama mode with the built-in plugin register when the plugin starts. The
 * mode is created with a null argument and a config that names its class.
 */
package com.huawei.camera2.mode.panorama.front;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;

public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister pluginRegister) {
        pluginRegister.registerMode(new FrontPanoramaMode(null), new PluginConfig("com.huawei.camera2.mode.panorama.front.FrontPanoramaMode", "1.0.0"));
    }
}
