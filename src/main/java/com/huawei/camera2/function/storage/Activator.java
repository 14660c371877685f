/*
 * Registers the storage functions of this plugin with the host when the plugin starts. start
 * builds one PluginConfig and passes it to register.registerFunction with each new function
 * object, so every entry shares the same service name and version. Each FunctionConfiguration
 * chooses where its function applies: by mode type, by a list of specific mode class names, by an
 * entry-type value, or by a combination of these. Every function is built with a null bundle
 * context, and no state is kept between calls.
 */
package com.huawei.camera2.function.storage;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.functionbase.FunctionBase;

import java.util.EnumSet;

/**
 * Storage Activator
 */
public class Activator implements BuiltinPluginActivator{
    @Override
    public void start(BuiltinPluginRegister register) {

        // One config object is reused for every registration below, so changing its name or
        // version affects all of them.
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.storage.StorageService", "1.0.0");
        // General storage function, selected by mode type alone across single, multi and video
        // capture, with no entry-type or specific-mode restriction.
        register.registerFunction(new StorageExtension(null, FunctionConfiguration.
                newInstance().name("storage_extension").supportedModeTypes(
                        EnumSet.of(ModeType.SINGLE_CAPTURE,
                                ModeType.MULTI_CAPTURE, ModeType.VIDEO_CAPTURE))), pluginConfig);
        // Photo storage for single capture with entry type 48, plus three extra modes named by
        // class.
        register.registerFunction(new StoragePhotoExtension(null, FunctionConfiguration.
                newInstance().name("storage_photo_extension").supportedModeTypes(EnumSet.
                        of(ModeType.SINGLE_CAPTURE)).specificSupportedMode(new String[]{"com.huawei.camera2.mode.supernight.SuperNightMode",
                        "com.huawei.camera2.mode.documentrecognition.DocumentRecognitionMode",
                        "com.huawei.camera2.mode.lightpainting.LightPaintingMode"}).supportedEntryType(48)),
                pluginConfig);
        register.registerFunction(new StorageBurstExtension(null, FunctionConfiguration.
                newInstance().name("storage_burst_extension").supportedModeTypes(
                        EnumSet.of(ModeType.MULTI_CAPTURE)).supportedEntryType(48)), pluginConfig);
        // The same class is registered twice under one name; the trailing constructor argument, 0
        // here and 1 below, is the only difference in construction, and this entry selects video
        // capture by mode type.
        register.registerFunction(new StorageVideoExtension(null, FunctionConfiguration.
                newInstance().name("storage_video_extension").supportedModeTypes(
                        EnumSet.of(ModeType.VIDEO_CAPTURE)).supportedEntryType(48), 0), pluginConfig);
        // This second video registration selects only the slow-motion mode by class name and sets
        // no mode types.
        register.registerFunction(new StorageVideoExtension(null, FunctionConfiguration.
                newInstance().name("storage_video_extension").specificSupportedMode(
                        new String[]{
                                "com.huawei.camera2.mode.slowmotion.SlowMotionMode"
                        }).supportedEntryType(48), 1), pluginConfig);
        // The third-party photo and video entries below use entry type 15 instead of 48.
        register.registerFunction(new Storage3rdPhotoExtension(null, FunctionConfiguration.
                newInstance().name("storage_3rd_photo_extension").supportedModeTypes(EnumSet.
                        of(ModeType.SINGLE_CAPTURE)).supportedEntryType(15)),
                pluginConfig);
        register.registerFunction(new Storage3rdVideoExtension(null, FunctionConfiguration.
                newInstance().name("storage_3rd_video_extension").supportedModeTypes(EnumSet.
                        of(ModeType.VIDEO_CAPTURE)).supportedEntryType(15)),
                pluginConfig);
        // Post-processed photo storage is restricted to single capture, entry type 48 and the
        // listed photo-style modes.
        register.registerFunction(new StoragePostProcessPhotoExtension(null, FunctionConfiguration.newInstance().name("storage_post_process_photo_extension").supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE)).supportedEntryType(48).specificSupportedMode(new String[] {
                "com.huawei.camera2.mode.photo.PhotoMode", "com.huawei.camera2.mode.beauty.BeautyMode", "com.huawei.camera2.mode.prophoto.ProPhotoMode",
                "com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode", "com.huawei.camera2.mode.whiteblack.WhiteBlackMode", "com.huawei.camera2.mode.hdr.HDRMode",
                "com.huawei.camera2.mode.aperturephoto.AperturePhotoMode", "com.huawei.camera2.mode.aperturewhiteblack.ApertureWhiteBlackMode",
                "com.huawei.camera2.mode.voicephoto.VoicePhotoMode", "com.huawei.camera2.mode.watermark.WaterMarkMode", "com.huawei.camera2.mode.food.FoodMode", "com.huawei.camera2.mode.makeup.MakeUpMode"
        })), pluginConfig);
        // Refocus storage reuses the post-process photo name but is its own class and applies only
        // to the refocus mode.
        register.registerFunction(new StorageRefocusExtension(null, FunctionConfiguration.newInstance().name("storage_post_process_photo_extension").supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE)).supportedEntryType(48).specificSupportedMode(new String[] {
                "com.huawei.camera2.mode.RefocusMode" })), pluginConfig);
        register.registerFunction(new StoragePostProcessBurstExtension(null, FunctionConfiguration.newInstance().name("storage_post_process_burst_extension").supportedModeTypes(EnumSet.of(ModeType.MULTI_CAPTURE)).supportedEntryType(48).specificSupportedMode(new String[] {
                "com.huawei.camera2.mode.burst.BurstMode" })), pluginConfig);
        // A plain FunctionBase adds no storage behaviour beyond what FunctionBase itself provides;
        // it registers this configuration for the object recognition and panorama modes.
        register.registerFunction(new FunctionBase(null, FunctionConfiguration.newInstance().name("storage_close_image_post_process_extension").supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE)).supportedEntryType(48).specificSupportedMode(new String[] {
            "com.huawei.camera2.mode.objectrecognition.ObjectRecognitionMode", "com.huawei.camera2.mode.panorama.front.FrontPanoramaMode", "com.huawei.camera2.mode.panorama.back.BackPanoramaMode" })), pluginConfig);
    }
}
