/*
 * Registers the dual camera status function when the plugin starts. It names the service and
 * version, limits the function to the photo, aperture photo, aperture white-black and aperture
 * video modes, and also passes 2 to supportedCamera. The extension is built with a null bundle
 * context.
 */
package com.huawei.camera2.function.dualcamerastatus;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;

/**
 * Activator of the plugin
 *
 */
public class Activator implements BuiltinPluginActivator {

    @Override
    public void start(BuiltinPluginRegister register) {
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.dualcamerastatus.DualCameraStatusService", "1.0.0");

        FunctionConfiguration config = FunctionConfiguration.newInstance()
                .name("dual_camera_status_extension")
                .specificSupportedMode(new String[]{
                "com.huawei.camera2.mode.photo.PhotoMode",
                "com.huawei.camera2.mode.aperturephoto.AperturePhotoMode",
                "com.huawei.camera2.mode.aperturewhiteblack.ApertureWhiteBlackMode",
                "com.huawei.camera2.mode.aperturevideo.ApertureVideoMode"})
                .supportedCamera(2);
        // start has no effect other than this registration.
        register.registerFunction(new DualCameraStatusExtension(null, config), pluginConfig);
    }

}
