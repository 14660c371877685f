/*
 * Creates the long-press setting function when the built-in plugin starts and registers it under
 * the plugin's service name and version. The mode-type set, the camera number and the entry number
 * together limit where the function attaches.
 */
package com.huawei.camera2.function.longpress;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;

import java.util.EnumSet;

/**
 * Registers the long-press shutter setting. Like the burst it chooses, it is for the back camera
 * and the main entry in the single capture modes.
 */
public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister register) {
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.longpress.LongPressService",
                "1.0.0");
        // The name, camera and entry type make the key that CenterButtonArea reads.
        LongPressExtension function = new LongPressExtension(
                null,
                FunctionConfiguration.newInstance()
                        .name("long_press_extension")
                        .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE))
                        .supportedCamera(2)
                        .supportedEntryType(48));
        // The function has no bundle context yet. It does nothing until it is set up through init.
        register.registerFunction(function, pluginConfig);
    }
}
