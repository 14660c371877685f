/*
 * Registers the two rapid-capture functions with the builtin plugin register, but only when the
 * custom configuration reports rapid capture support; otherwise start does nothing. The settings
 * extension is scoped to the single photo mode class, while the toast extension is scoped by mode
 * type to single, multi and video capture. Each function is paired with its own PluginConfig
 * naming a service and version.
 */
package com.huawei.camera2.function.rapidsupport;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.utils.CustomConfigurationUtil;

import java.util.EnumSet;

public class Activator implements BuiltinPluginActivator {

    @Override
    public void start(BuiltinPluginRegister register) {
        PluginConfig rapidSettingExtensionConfig = new PluginConfig("com.huawei.camera2.function.rapidsupport.RapidSettingService", "1.0.0");
        PluginConfig rapidToastExtensionConfig = new PluginConfig("com.huawei.camera2.function.rapidsupport.RapidToastService", "1.0.0");
        if (CustomConfigurationUtil.isSupportedRapidCapture()) {
            // Scope is set by one concrete mode class here, not by mode types as in the toast
            // configuration below.
            FunctionConfiguration rapidSettingConfiguration = FunctionConfiguration.newInstance().name("rapid_setting_extension")
                    .specificSupportedMode(new String[]{"com.huawei.camera2.mode.photo.PhotoMode"})
                    .supportedEntryType(48)
                    .supportedCamera(2);
            register.registerFunction(new RapidSettingExtension(null, rapidSettingConfiguration), rapidSettingExtensionConfig);
            FunctionConfiguration rapidToastConfiguration = FunctionConfiguration.newInstance().name("rapid_toast_extension")
                    .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE, ModeType.VIDEO_CAPTURE));
            // Registered after the settings function; both are constructed with a null bundle
            // context.
            register.registerFunction(new RapidToastExtension(null, rapidToastConfiguration), rapidToastExtensionConfig);
        }
    }
}
