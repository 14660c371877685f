/*
 * Registers the burst capture mode: start() builds one BurstMode with a null BundleContext and
 * registers it under a PluginConfig naming that class, version 1.0.0.
 */
package com.huawei.camera2.mode.burst;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;

public class Activator implements BuiltinPluginActivator
{
    @Override
    public void start(final BuiltinPluginRegister register)
    {
        PluginConfig config = new PluginConfig("com.huawei.camera2.mode.burst.BurstMode", "1.0.0");

        register.registerMode(new BurstMode(null), config);
    }
}
