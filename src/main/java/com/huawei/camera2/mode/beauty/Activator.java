/*
 * Plugs the beauty photo mode into the builtin plugin register: start() builds one BeautyMode with
 * a null BundleContext and registers it under a PluginConfig naming that class, version 1.0.0.
 */
package com.huawei.camera2.mode.beauty;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;

public class Activator implements BuiltinPluginActivator
{
    @Override
    public void start(final BuiltinPluginRegister register)
    {
        PluginConfig config = new PluginConfig("com.huawei.camera2.mode.beauty.BeautyMode", "1.0.0");

        // beauty photo mode
        register.registerMode(new BeautyMode(null), config);
    }
}
