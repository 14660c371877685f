/*
 * Registers the super zoom function with the plugin framework when the plugin starts.
 */
package com.huawei.camera2.function.superzoom;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;

/**
 * Plugin registration
 */
public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister context) {

        // Pairs a service class name with a version string, and is passed alongside the function
        // to registerFunction.
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.superzoom.SuperZoomService", "1.0.0");
        // Built with a null bundle context and limited to camera value 2 and the photo and
        // black-and-white modes listed below.
        context.registerFunction(new SuperZoomExtension(null, FunctionConfiguration.newInstance()
                // 设置功能名称
                .name("sigle_capture_superzoom_extension")
                // 设置适用的相机id
                .supportedCamera(2)
                .specificSupportedMode(new String[] {
                    "com.huawei.camera2.mode.photo.PhotoMode",
                    "com.huawei.camera2.mode.whiteblack.WhiteBlackMode"
                })), pluginConfig);
    }
}
