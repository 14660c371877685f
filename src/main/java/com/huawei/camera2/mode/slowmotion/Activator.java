/*
 * Registers the slow-motion mode with the built-in plugin register when started, building it with
 * a null bundle context and a config naming its class at version 1.0.0.
 */
package com.huawei.camera2.mode.slowmotion;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;

public class Activator implements BuiltinPluginActivator{

    public Activator() {

    }

    @Override
    public void start(BuiltinPluginRegister bundleContext) {
        PluginConfig config = new PluginConfig(SlowMotionMode.class.getName(), "1.0.0");
        bundleContext.registerMode(new SlowMotionMode(null), config);
    }
}
