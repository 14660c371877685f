/*
 * Registers the white-black photo mode unconditionally, with a null bundle context and version
 * 1.0.0, whenever the built-in plugin register starts this activator.
 */
package com.huawei.camera2.mode.whiteblack;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;

public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister register) {
        final PluginConfig config = new PluginConfig(WhiteBlackMode.class.getName(), "1.0.0");
        register.registerMode(new WhiteBlackMode(null), config);
    }
}
