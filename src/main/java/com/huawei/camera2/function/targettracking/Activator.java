/*
 * Registers target tracking with the plugin framework as five functions that share one
 * PluginConfig: four normal extensions and one conflict extension. The photo and video names each
 * appear in two normal registrations that differ by entry-type value and mode list. The conflict
 * extension reuses the photo name for modes absent from the normal lists, and its attach sets both
 * the photo and video tracking keys to off.
 */
package com.huawei.camera2.function.targettracking;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;

/**
 * The Activator is used to register functions.
 */

public class Activator implements BuiltinPluginActivator {

    /**
     * Each registerFunction call passes a null bundle context, the same persist type and camera
     * value 2. Only the class, name, mode list and entry type vary.
     */
    @Override
    public void start(BuiltinPluginRegister context) {
        // One config instance is shared by all five registrations, so changing its service name or
        // version affects every one of them.
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.targettracking.TargetTrackingService", "1.0.0");
        // Photo tracking under entry type 48 covers five photo-family modes.
        context.registerFunction(new TargetTrackingNormalExtension(null, FunctionConfiguration.newInstance()
                .name("target_tracking_extension_photo")
                .persistType("persist_on_awhile")
                .supportedCamera(2)
                .specificSupportedMode(new String[] {
                        "com.huawei.camera2.mode.photo.PhotoMode",
                        "com.huawei.camera2.mode.prophoto.ProPhotoMode",
                        "com.huawei.camera2.mode.hdr.HDRMode",
                        "com.huawei.camera2.mode.documentrecognition.DocumentRecognitionMode",
                        "com.huawei.camera2.mode.voicephoto.VoicePhotoMode"
                }).supportedEntryType(48)), pluginConfig);
        // Same photo name under entry type 15, but only for PhotoMode, so PhotoMode is listed
        // under both entry types.
        context.registerFunction(new TargetTrackingNormalExtension(null, FunctionConfiguration.newInstance()
                .name("target_tracking_extension_photo")
                .persistType("persist_on_awhile")
                .supportedCamera(2)
                .specificSupportedMode(new String[] {
                        "com.huawei.camera2.mode.photo.PhotoMode",
                })
                .supportedEntryType(15)), pluginConfig);
        // Video tracking under entry type 48 covers three video modes.
        context.registerFunction(new TargetTrackingNormalExtension(null, FunctionConfiguration.newInstance()
                .name("target_tracking_extension_video")
                .persistType("persist_on_awhile")
                .supportedCamera(2)
                .specificSupportedMode(new String[] {
                        "com.huawei.camera2.mode.video.VideoMode",
                        "com.huawei.camera2.mode.provideo.ProVideoMode",
                        "com.huawei.camera2.mode.beautyvideo.BeautyVideoMode",
                }).supportedEntryType(48)), pluginConfig);
        // Under entry type 15 ProVideoMode is left out, leaving VideoMode and BeautyVideoMode.
        context.registerFunction(new TargetTrackingNormalExtension(null, FunctionConfiguration.newInstance()
                .name("target_tracking_extension_video")
                .persistType("persist_on_awhile")
                .supportedCamera(2)
                .specificSupportedMode(new String[] {
                        "com.huawei.camera2.mode.video.VideoMode",
                        "com.huawei.camera2.mode.beautyvideo.BeautyVideoMode",
                })
                .supportedEntryType(15)), pluginConfig);
        // The conflict variant carries the photo name and entry type 48 for modes not listed
        // above, and its isForConflict returns true.
        context.registerFunction(new TargetTrackingConflictExtension(null, FunctionConfiguration.newInstance()
                .name("target_tracking_extension_photo")
                .persistType("persist_on_awhile")
                .supportedCamera(2)
                .specificSupportedMode(new String[]{
                        "com.huawei.camera2.mode.supernight.SuperNightMode",
                        "com.huawei.camera2.mode.whiteblack.WhiteBlackMode",
                        "com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode",
                        "com.huawei.camera2.mode.beauty.BeautyMode",
                        "com.huawei.camera2.mode.lightpainting.LightPaintingMode",
                        "com.huawei.camera2.mode.food.FoodMode"
                }).supportedEntryType(48)), pluginConfig);
    }
}
