/*
 * Registers the wearable camera assistant as a built-in plugin function when the plugin starts. It
 * builds a plugin config from a fixed name and version, then registers an HwWearableExtension
 * whose function configuration names it camera_wear_assistant, lists eight supported mode class
 * names and sets entry type 0x30.
 */
package com.huawei.camera2.function.hwwearable;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;

public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister register) {
        String pluginName = "com.huawei.camera2.function.hwwearable.HwWearableService";
        String pluginVersion = "1.0.0";
        PluginConfig plugin = new PluginConfig(pluginName, pluginVersion);
        // Fully qualified mode class names, passed unchanged to specificSupportedMode below.
        String[] modes = new String[] { "com.huawei.camera2.mode.photo.PhotoMode",
                "com.huawei.camera2.mode.beauty.BeautyMode",
                "com.huawei.camera2.mode.whiteblack.WhiteBlackMode",
                "com.huawei.camera2.mode.prophoto.ProPhotoMode",
                "com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode",
                "com.huawei.camera2.mode.hdr.HDRMode",
                "com.huawei.camera2.mode.documentrecognition.DocumentRecognitionMode",
                "com.huawei.camera2.mode.food.FoodMode"};
        register.registerFunction(new HwWearableExtension(null,
                FunctionConfiguration.newInstance().name("camera_wear_assistant")
                        .specificSupportedMode(modes).supportedEntryType(0x30)), plugin);
    }
}
