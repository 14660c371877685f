/*
 * Registers the watermark photo mode with the built-in plugin register, but only when the
 * watermark delegate reports support; otherwise start does nothing and the mode is never
 * registered.
 */
package com.huawei.camera2.mode.watermark;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.watermark.WatermarkDelegate;

public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister register) {
        if (WatermarkDelegate.isWatermarkSupport())
        {
            final PluginConfig config = new PluginConfig(WaterMarkMode.class.getName(), "1.0.0");
            register.registerMode(new WaterMarkMode(null), config);
        }
    }
}
