/*
 * Registers the wide-aperture black-and-white mode as a builtin plugin: start keys a PluginConfig
 * by the mode's class name at version 1.0.0 and registers a mode instance built with a null
 * BundleContext.
 */
package com.huawei.camera2.mode.aperturewhiteblack;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;

/**
 * 参见{@link BuiltinPluginActivator}
 */
public class Activator implements BuiltinPluginActivator {


    @Override
    public void start(BuiltinPluginRegister register) {
        PluginConfig config = new PluginConfig(ApertureWhiteBlackMode.class.getName(), "1.0.0");
        register.registerMode(new ApertureWhiteBlackMode(null), config);
    }

}
