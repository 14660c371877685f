/*
 * Registers the watermark function with the built-in plugin host when the plugin starts. It builds
 * a service descriptor naming the watermark service class and version, and a function
 * configuration limited to the watermark mode. It wraps the configuration in a new extension and
 * passes the extension and descriptor together to the register.
 */
package com.huawei.camera2.function.watermark;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;

public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister register) {
        PluginConfig serviceParam = new PluginConfig("com.huawei.camera2.function.watermark.WaterMarkService", "1.0.0");
        FunctionConfiguration configuration = FunctionConfiguration.newInstance()
                .name("water_mark_extension_service")
                .persistType("persist_on_awhile")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.watermark.WaterMarkMode"})
                .supportedEntryType(48);
        WaterMarkExtension extension = new WaterMarkExtension(null, configuration);
        register.registerFunction(extension, serviceParam);
    }
}
