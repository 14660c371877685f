/*
 * Registers one HighVideoFpsExtension for the video and pro video modes under its own plugin
 * config, with supported camera 2 and persist type "persist_never".
 */
package com.huawei.camera2.function.highvideofps;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;

public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister register) {
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.highvideofps.HighVideoFpsService", "1.0.0");

        // A single instance serves both modes; its resolution callback picks 30 or 60 fps from the
        // selected size key.
        register.registerFunction(new HighVideoFpsExtension(null,
                FunctionConfiguration.newInstance().name("high_video_fps_extension")
                        .specificSupportedMode(new String[]{"com.huawei.camera2.mode.video.VideoMode",
                                "com.huawei.camera2.mode.provideo.ProVideoMode"})
                        .supportedCamera(2)
                        .persistType("persist_never")), pluginConfig);
    }
}
