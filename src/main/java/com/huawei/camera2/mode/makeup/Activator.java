/*
 * Registers the makeup photo mode with the built-in plugin register, pairing a MakeUpMode built
 * with a null bundle context with a config whose name matches the modeName that init sets.
 */
package com.huawei.camera2.mode.makeup;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;

/**
 * Register MakeUpMode.
 */
public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister register) {
        PluginConfig makeupConfig = new PluginConfig("com.huawei.camera2.mode.makeup.MakeUpMode",
                "1.0.0");
        register.registerMode(new MakeUpMode(null), makeupConfig);
    }
}
