/*
 * Registers the built-in ISO plugin. It adds an ISO setting extension limited to single-capture
 * modes on camera 1. It also adds a function named without_iso_extension that is bound only to the
 * front panorama mode class. Both are registered under the same ISO service plugin config.
 */
package com.huawei.camera2.function.iso;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.functionbase.FunctionBase;

import java.util.EnumSet;

public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister registry) {
        // Both registrations below share this config, so both are tied to the same service name
        // and version string.
        PluginConfig config = new PluginConfig("com.huawei.camera2.function.iso.ISOService", "1.0.0");

        FunctionConfiguration isoConfiguration = FunctionConfiguration.newInstance()
                .name("iso_extension")
                .persistType("persist_on_awhile")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE))
                .supportedCamera(1);

        registry.registerFunction(new ISOBaseExtension(null, isoConfiguration), config);

        // This is registered as a bare FunctionBase rather than an ISOBaseExtension, so none of
        // the ISO option or request logic is used for this mode.
        FunctionConfiguration withoutIsoConfiguration = FunctionConfiguration.newInstance()
                .name("without_iso_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.panorama.front.FrontPanoramaMode"});

        registry.registerFunction(new FunctionBase(null, withoutIsoConfiguration), config);
    }
}
