/*
 * Registers the super night mode at start, except on lite builds where disaleLiteCameraFeature()
 * returns false; in that case it returns without registering anything.
 */
package com.huawei.camera2.mode.supernight;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.utils.CustomConfigurationUtil;

public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister bundleContext) {
        if (CustomConfigurationUtil.isEmuiLite() && !CustomConfigurationUtil.disaleLiteCameraFeature()) {
            return;
        }
        bundleContext.registerMode(new SuperNightMode(null), new PluginConfig("com.huawei.camera2.mode.supernight.SuperNightMode", "1.0.0"));
    }
}
