/*
 * Registers the horizon level function with the built-in plugin register: start pairs a plugin
 * config naming the service class and version with a function configuration, then registers a new
 * extension under that config.
 */
package com.huawei.camera2.function.horizonlevel;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;

public class Activator implements BuiltinPluginActivator {
        private static final String SPECIFIC_SUPPORTED_MODE_NAME_PROPHOTO = "com.huawei.camera2.mode.prophoto.ProPhotoMode";
        private static final String SPECIFIC_SUPPORTED_MODE_NAME_WHITEBLACK = "com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode";


        /**
         * Plugin activator start.
         *
         * @param register built in plugin register
         */
        @Override
        public void start(BuiltinPluginRegister register) {
                PluginConfig config = new PluginConfig("com.huawei.camera2.function.horizonlevel.HorizonLevelService", "1.0.0");
                // The two mode class names declared above become the function's specific supported
                // modes; the entry type and camera values are passed through as given.
                FunctionConfiguration functionConfiguration = FunctionConfiguration.newInstance()
                        .name("horizon_level_extension")
                        .specificSupportedMode(new String[]{SPECIFIC_SUPPORTED_MODE_NAME_PROPHOTO, SPECIFIC_SUPPORTED_MODE_NAME_WHITEBLACK})
                        .supportedEntryType(48)
                        .supportedCamera(2);

                // The extension is built with a null bundle context.
                register.registerFunction(new HorizonLevelExtension(null, functionConfiguration), config);
        }
}
