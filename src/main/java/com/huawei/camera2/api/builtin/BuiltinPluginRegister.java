package com.huawei.camera2.api.builtin;

import com.huawei.camera2.api.plugin.FunctionPlugin;
import com.huawei.camera2.api.plugin.ModePlugin;

/**
 * Built-in plugins come in two kinds, modes and functions, and each is registered with its own
 * PluginConfig.
 */
public interface BuiltinPluginRegister {
    /**
     * register a mode plugin
     * @param plugin mode plugin which to be registered
     * @param config plugin config
     */
    void registerMode(ModePlugin plugin, PluginConfig config);
    
    /**
     * register a function plugin
     * @param plugin function plugin which to be registered
     * @param config plugin config
     */
    void registerFunction(FunctionPlugin plugin, PluginConfig config);
}
