/*
 * Registers four guidance functions with the built-in plugin register, all sharing one plugin
 * config. One PhotoGuidanceExtension is bound to the photo mode, and three
 * ProPhotoGuidanceExtension instances are bound to the pro photo, pro video and pro
 * black-and-white modes. Each gets a null bundle context, persist type "persist_never" and
 * supported entry type 48.
 */
package com.huawei.camera2.function.guidance;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;

public class Activator implements BuiltinPluginActivator {

    @Override
    public void start(BuiltinPluginRegister register) {
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.guidance.GuidanceService", "1.0.0");
        // Every registration reuses the same pluginConfig object, so all four functions are
        // registered under one config.
        register.registerFunction(new PhotoGuidanceExtension(null, FunctionConfiguration.newInstance()
                .name("photo_guidance_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.photo.PhotoMode"})
                .persistType("persist_never")
                .supportedEntryType(48)), pluginConfig);
        // The name set here is the string that ProPhotoGuidanceExtension.attach compares to choose
        // its layout. A name that matches none of its three checks leads to no page being shown.
        register.registerFunction(new ProPhotoGuidanceExtension(null, FunctionConfiguration.newInstance()
                .name("pro_photo_guidance_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.prophoto.ProPhotoMode"})
                .persistType("persist_never")
                .supportedEntryType(48)), pluginConfig);
        register.registerFunction(new ProPhotoGuidanceExtension(null, FunctionConfiguration.newInstance()
                .name("pro_video_guidance_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.provideo.ProVideoMode"})
                .persistType("persist_never")
                .supportedEntryType(48)), pluginConfig);
        // This is the same class as the two entries above; only the name and the bound mode
        // differ.
        register.registerFunction(new ProPhotoGuidanceExtension(null, FunctionConfiguration.newInstance()
                .name("pro_blackwhite_guidance_extension")
                .specificSupportedMode(
                        new String[]{"com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode"})
                .persistType("persist_never")
                .supportedEntryType(48)), pluginConfig);

    }
}
