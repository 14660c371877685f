/*
 * Registers one wide-aperture function with the built-in plugin registry when the plugin starts.
 * The function is limited to three named aperture modes and is set never to persist.
 */
package com.huawei.camera2.function.aperture;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;

public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister registery) {
        {
            // This id and version pair is handed to registerFunction below together with the
            // function.
            PluginConfig data = new PluginConfig("com.huawei.camera2.function.wideaperture", "1.0.0");

            // The bundle context is passed as null; only the function configuration describes the
            // registration.
            ApertureExtension function = new ApertureExtension(null,
                    FunctionConfiguration.newInstance()
                    .name("wide_aperture_function")
                    .specificSupportedMode(new String[]{"com.huawei.camera2.mode.aperturephoto.AperturePhotoMode",
                                            "com.huawei.camera2.mode.aperturewhiteblack.ApertureWhiteBlackMode", "com.huawei.camera2.mode.aperturevideo.ApertureVideoMode"})
                    .persistType("persist_never")
            );
            registery.registerFunction(function, data);
        }
    }
}
