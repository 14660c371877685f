/*
 * Registers the SD card error extension as a built-in function for single capture and video
 * capture modes only.
 */
package com.huawei.camera2.function.abnormalsdcarddetect;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;

import java.util.EnumSet;

public class Activator implements BuiltinPluginActivator {
    public void start(BuiltinPluginRegister registry) {
        PluginConfig config = new PluginConfig("com.huawei.camera2.function.abnormalsdcardsetect.AbnormalSDCardDetectService", "1.0.0");
        // The extension is built with a null bundle context and registered under the config's
        // service name and version.
        registry.registerFunction(new AbnormalSDCardDetectExtension(null, FunctionConfiguration.newInstance().name("sdcard_error_detect_extension").supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.VIDEO_CAPTURE))), config);
    }
}
