/*
 * Registers the beauty video mode: start() builds one BeautyVideoMode with a null BundleContext
 * and registers it under a PluginConfig named BeautyVideoMode, version 1.0.0.
 */
package com.huawei.camera2.mode.beautyvideo;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;

public class Activator implements BuiltinPluginActivator
{
    @Override
    public void start(final BuiltinPluginRegister register)
    {
        final PluginConfig config = new PluginConfig("BeautyVideoMode", "1.0.0");

        // beauty video mode
        register.registerMode(new BeautyVideoMode(null), config);
    }
}
