/*
 * Builds the location function when the built-in plugin starts and registers it under the plugin's
 * service name and version. The mode-type set is the only limit placed on where the function
 * attaches.
 */
package com.huawei.camera2.function.location;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;

import java.util.EnumSet;

/**
 * Registers the GPS tag function for every camera and entry, in the photo, burst and video modes.
 */
public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister register) {
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.location.LocationService",
                "1.0.0");
        // No bundle context is given here, so the function is set up later, when init is called
        // with the camera environment.
        LocationExtension function = new LocationExtension(
                null,
                FunctionConfiguration.newInstance()
                        .name("location_extension")
                        .supportedModeTypes(EnumSet.of(
                                ModeType.SINGLE_CAPTURE,
                                ModeType.MULTI_CAPTURE,
                                ModeType.VIDEO_CAPTURE)));
        register.registerFunction(function, pluginConfig);
    }
}
