/*
 * Registers the raw-photo functions unless the custom configuration reports EMUI Lite. A
 * RawPhotoExtension is scoped to the pro photo mode class, and a ResetRawMenuOptionExtension is
 * scoped to single, multi and video capture mode types. Both share one PluginConfig and the
 * configuration name "rawphoto_extension".
 */
package com.huawei.camera2.function.rawphoto;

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
        // Returning here skips both registrations below.
        if(CustomConfigurationUtil.isEmuiLite()){
            return ;
        }
        PluginConfig RawPhotoExtensionPluginConfig = new PluginConfig("com.huawei.camera2.function.rawphoto.RawPhotoService", "1.0.0");

        FunctionConfiguration rawphotoConfiguration = FunctionConfiguration.newInstance().name("rawphoto_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.prophoto.ProPhotoMode"})
                .supportedEntryType(48)
                .supportedCamera(2);
        register.registerFunction(new RawPhotoExtension(null, rawphotoConfiguration), RawPhotoExtensionPluginConfig);

        // Reuses the name of the first configuration but is scoped by mode type rather than by one
        // mode class.
        FunctionConfiguration rawMenuOptionConfiguration = FunctionConfiguration.newInstance().name("rawphoto_extension")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE, ModeType.VIDEO_CAPTURE));
        register.registerFunction(new ResetRawMenuOptionExtension(null, rawMenuOptionConfiguration), RawPhotoExtensionPluginConfig);
    }
}
