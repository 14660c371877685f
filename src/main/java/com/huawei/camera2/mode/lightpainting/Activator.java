/*
 * Registers a light painting mode, built with a null argument, with the built-in plugin register
 * at start, keyed by the mode's class name.
 */
package com.huawei.camera2.mode.lightpainting;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;

public class Activator implements BuiltinPluginActivator {

    @Override
    public void start(final BuiltinPluginRegister register) {
        final PluginConfig config = new PluginConfig(LightPaintingMode.class.getName(), "1.0.0");
        register.registerMode(new LightPaintingMode(null), config);
    }
}
