/*
 * At plugin start, registers one radar function together with a PluginConfig that names the radar
 * service. The function is built with a null bundle context, is named radar_extension, is enabled
 * for single capture, multi capture and video capture modes, and uses the persist_never persist
 * type.
 */
package com.huawei.camera2.function.radar;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;

import java.util.EnumSet;

/**
 * Create the radar Extension Bundle.
 */
public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister register) {

        // register radar extension
        PluginConfig config = new PluginConfig("com.huawei.camera2.function.radar.radarService", "1.0.0");
        register.registerFunction(new RadarExtension(null,
                FunctionConfiguration.newInstance().name("radar_extension")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE, ModeType.VIDEO_CAPTURE))
                .persistType("persist_never")), config);
    }
}
