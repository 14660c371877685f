/*
 * Registers three thumbnail functions at plugin start, all under one PluginConfig naming the
 * thumbnail view service. The first covers the single, video and multi capture mode types. The
 * second reuses that function name for a refocus-specific extension bound to one named mode. The
 * third is a no-auto-update variant bound to three named modes. None is set to always attach, each
 * uses entry type 48, and each extension is built with a null context.
 */
package com.huawei.camera2.function.thumbnail;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;

import java.util.EnumSet;

/**
 * Thumbnail view plugin activator.<br>
 * 
 */
public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister pluginRegister) {
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.thumbnail.ThumbnailViewService", "1.0.0");

        FunctionConfiguration fc = FunctionConfiguration.newInstance().name("thumbnail_view_extension")
                .alwaysAttach(false)
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.VIDEO_CAPTURE, ModeType.MULTI_CAPTURE))
                .supportedEntryType(48);
        pluginRegister.registerFunction(new ThumbnailViewExtension(null, fc), pluginConfig);

        // Same function name as the first registration; this one is told apart by a specific
        // supported mode instead of mode types.
        fc = FunctionConfiguration.newInstance().name("thumbnail_view_extension")
                .alwaysAttach(false)
                .supportedEntryType(48)
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.RefocusMode"});
        pluginRegister.registerFunction(new ThumbnailViewRefocusExtension(null, fc), pluginConfig);

        // Reassigning fc does not touch earlier registrations, because each was passed its own
        // configuration object before this line.
        fc = FunctionConfiguration.newInstance().name("thumbnail_view_no_auto_update_extension")
                .alwaysAttach(false)
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.documentrecognition.DocumentRecognitionMode",
                        "com.huawei.camera2.mode.voicephoto.VoicePhotoMode",
                        "com.huawei.camera2.mode.objectrecognition.ObjectRecognitionMode"})
                .supportedEntryType(48);
        pluginRegister.registerFunction(new ThumbnailViewNoAutoUpdateExtension(null, fc), pluginConfig);
    }
}
