/*
 * Registers the More mode with the built-in plugin register, using a MoreMode built with a null
 * bundle context and a config named after the mode's class.
 */
package com.huawei.camera2.mode.more;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;

/**
 * Register MoreMode.
 */
public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister register) {
        PluginConfig moreMode = new PluginConfig("com.huawei.camera2.mode.more.MoreMode",
                "1.0.1");
        register.registerMode(new MoreMode(null), moreMode);
    }
}
