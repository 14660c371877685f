/*
 * Plugin activator that registers a RefocusMode, built with a null bundle context, under the name
 * com.huawei.camera2.mode.RefocusMode at version 1.0.0; this name matches the modeName RefocusMode
 * sets in init.
 */
package com.huawei.camera2.mode.refocus;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;

/**
 * refocus photo mode plug-in
 */
public class Activator implements BuiltinPluginActivator {
    /**
     * Register mode
     * @param helper help register
     */
    @Override
    public void start(BuiltinPluginRegister helper) {
        PluginConfig config = new PluginConfig("com.huawei.camera2.mode.RefocusMode", "1.0.0");
        helper.registerMode(new RefocusMode(null), config);
    }
}
