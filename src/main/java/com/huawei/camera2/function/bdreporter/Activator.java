/*
 * Registers the reporter function when the plugin starts: it is enabled in single, multi and video
 * capture modes, never persisted, and bound to a service class through its plugin configuration.
 */
package com.huawei.camera2.function.bdreporter;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;

import java.util.EnumSet;

public class Activator implements BuiltinPluginActivator {
    public void start(BuiltinPluginRegister register) {
        register.registerFunction(new ReporterExtension(null, FunctionConfiguration.newInstance().name("bdreporter_extension").supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE, ModeType.VIDEO_CAPTURE)).persistType("persist_never")), new PluginConfig("com.huawei.camera2.function.bdreporter.BDReporterService", "1.0.0"));
    }
}
