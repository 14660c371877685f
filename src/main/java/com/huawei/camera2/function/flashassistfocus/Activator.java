/*
 * Registers two functions under the same name and plugin config. One shows the flash assist focus
 * toggle in a single professional photo mode. The other writes a fixed hardware value in single,
 * multi and video capture modes, so a setting left by the pro mode does not carry over.
 */
package com.huawei.camera2.function.flashassistfocus;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;

import java.util.EnumSet;

public class Activator implements BuiltinPluginActivator {

    @Override
    public void start(BuiltinPluginRegister register) {
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.flashassistfocus.FlashAssistFocusService",
                "1.0.0");

        // Both extensions get a null bundle context; the entry type and camera values narrow this
        // registration beyond the one named mode.
        register.registerFunction(new FlashAssistFocusExtension(null, FunctionConfiguration.newInstance()
                .name("flashassistfocus_extension")
                .specificSupportedMode(new String[] { "com.huawei.camera2.mode.prophoto.ProPhotoMode" })
                .supportedEntryType(48)
                .supportedCamera(2)), pluginConfig);

        // reset the flash assist focus mode in the other capture modes
        register.registerFunction(new ResetFlashAssistFocusExtension(null, FunctionConfiguration.newInstance()
                .name("flashassistfocus_extension")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE, ModeType.VIDEO_CAPTURE))),
                pluginConfig);
    }
}
