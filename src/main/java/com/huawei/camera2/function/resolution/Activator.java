/*
 * Registers the resolution setting functions with the plugin register when start runs, one
 * registration per mix of modes, entry type and camera. Each registration wraps a
 * FunctionConfiguration in the matching photo, video or high-speed video extension, and all of
 * them share the one PluginConfig built first. Modes are chosen either by mode type (single
 * capture, video capture) or by listing mode class names. Photo choices are passed as string
 * lists: a "value|" prefix carries explicit WxH sizes and a "ratio|" prefix carries aspect ratios.
 * Some lists come from CustomConfigurationUtil and fall back to built-in strings when the
 * configured string is empty.
 */
package com.huawei.camera2.function.resolution;

import android.util.Size;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.utils.CustomConfigurationUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Holds no instance state; start makes every registration in a fixed sequence, and each
 * constructor call gets its own FunctionConfiguration from a fresh newInstance chain.
 */
public class Activator implements BuiltinPluginActivator {
    /**
     * Preview sizes handed only to the wide aperture photo registration, next to its picture size
     * list.
     */
    private static final Size[] APERTURE_PHOTO_PREVIEW_ARRAYS = {
            new Size(1280, 960),
            new Size(1280, 720)
    };
    /**
     * Single-entry list given only to the aperture video registration as its last constructor
     * argument.
     */
    private static final int[] APERTURE_VIDEO_QUIALITY_ARRAYS = {
            5
    };
    private static final int[] SLOW_MOTION_VIDEO_QUIALITY_ARRAYS = {5, 4};
    /**
     * The same array reference is passed to all four generic video capture registrations, covering
     * both camera values and both entry types.
     */
    private static final int[] FULL_VIDEO_QUALITY_ARRAYS = {8, 6, 5, 4, 100, 8, 9, 7, 2};
    /**
     * List shared by the beauty video and time lapse registrations for both camera values.
     */
    private static final int[] MAX_720P_VIDEO_QUALITY_ARRAYS = {5, 4, 100, 8, 9};

    @Override
    public void start(BuiltinPluginRegister register) {
        // One PluginConfig naming the resolution service and its version is reused for every
        // registerFunction call below.
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.resolution.ResolutionService",
                "1.0.0");
        // photo and pro photo mode
        register.registerFunction(new PhotoResolutionExtension(null, FunctionConfiguration.newInstance()
                .name("photo_resolution_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.photo.PhotoMode",
                        "com.huawei.camera2.mode.prophoto.ProPhotoMode"})
                .supportedEntryType(48)
                .supportedCamera(2),
                true), pluginConfig);
        // single capture modes
        register.registerFunction(new PhotoResolutionExtension(null, FunctionConfiguration.newInstance()
                .name("photo_resolution_extension")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE))
                .supportedEntryType(48)
                .supportedCamera(2)),
                pluginConfig);
        // Same single-capture photo function as the one above, but for camera value 1; unlike the
        // photo and pro photo registration, the single-capture ones pass no trailing boolean.
        register.registerFunction(new PhotoResolutionExtension(null, FunctionConfiguration.newInstance()
                .name("photo_resolution_extension")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE))
                .supportedEntryType(48)
                .supportedCamera(1)),
                pluginConfig);

        // The single-capture pair is repeated with entry type 15, again once per camera value, so
        // four registrations cover single capture.
        register.registerFunction(new PhotoResolutionExtension(null, FunctionConfiguration.newInstance()
                .name("photo_resolution_extension")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE))
                .supportedEntryType(15)
                .supportedCamera(2)),
                pluginConfig);
        // Camera value 1 counterpart of the entry type 15 single-capture registration.
        register.registerFunction(new PhotoResolutionExtension(null, FunctionConfiguration.newInstance()
                .name("photo_resolution_extension")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE))
                .supportedEntryType(15)
                .supportedCamera(1)),
                pluginConfig);

        // wide aperture
        List<String> apertureSizeList = new ArrayList<>();
        // A configured size string overrides the built-in wide aperture list; an empty string
        // means nothing is configured.
        String supportedSizes = CustomConfigurationUtil.getSupportedPicSizeInWideApertureMode();
        if (!supportedSizes.isEmpty()) {
            // The configured string is prefixed without any check, so its format is whatever the
            // configuration supplies.
            apertureSizeList.add("value|" + supportedSizes);
        } else {
            // Fallback of six explicit sizes, used when nothing is configured.
            apertureSizeList.add("value|3968x2976,3968x2240,3264x2448,3328x1872,3264x1840,3264x1836");
        }

        // Wide aperture photo and aperture black-and-white modes on camera value 2 get both the
        // fixed preview sizes and the picture size list chosen above.
        register.registerFunction(
                new PhotoResolutionExtension(null,
                        FunctionConfiguration.newInstance()
                                .name("photo_resolution_extension")
                                .specificSupportedMode(new String[]{
                                        "com.huawei.camera2.mode.aperturephoto.AperturePhotoMode",
                                        "com.huawei.camera2.mode.aperturewhiteblack.ApertureWhiteBlackMode"})
                                .supportedEntryType(48)
                                .supportedCamera(2),
                        APERTURE_PHOTO_PREVIEW_ARRAYS, apertureSizeList),
                pluginConfig);

        // water mark mode
        List<String> aspectRatios = new ArrayList<>();
        // Watermark mode offers the 4:3 and 1:1 aspect ratios rather than explicit sizes.
        aspectRatios.add("ratio|4:3,1:1");
        // No supportedCamera value is set for watermark, unlike the single-capture registrations.
        register.registerFunction(
                new PhotoResolutionExtension(null,
                        FunctionConfiguration.newInstance()
                                .name("photo_resolution_extension")
                                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.watermark.WaterMarkMode"})
                                .supportedEntryType(48),
                        aspectRatios),
                pluginConfig);

        // makeup mode
        register.registerFunction(
                new PhotoResolutionExtension(null,
                        FunctionConfiguration.newInstance()
                                .name("photo_resolution_extension")
                                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.makeup.MakeUpMode"})
                                .supportedEntryType(48)
                                .supportedCamera(1))
                        .limitPreviewSizeTo720P(true),
                pluginConfig);

        // panorama back and front mode
        List<String> panoramaSizeList = new ArrayList<>();
        // Panorama modes get one explicit size; null goes in the preview-size position that the
        // aperture registration fills with APERTURE_PHOTO_PREVIEW_ARRAYS.
        panoramaSizeList.add("value|3264x2448");
        register.registerFunction(new PhotoResolutionExtension(null, FunctionConfiguration.newInstance()
                .name("photo_resolution_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.panorama.front.FrontPanoramaMode",
                        "com.huawei.camera2.mode.panorama.back.BackPanoramaMode"})
                .supportedEntryType(48),
                null,
                panoramaSizeList),
                pluginConfig);

        // refocus mode
        List<String> refocusSizeList = new ArrayList<>();
        // Refocus mode gets three explicit sizes and, like panorama, null preview sizes.
        refocusSizeList.add("value|4160x2336,3264x1840,3264x1836");
        register.registerFunction(new PhotoResolutionExtension(null, FunctionConfiguration.newInstance()
                .name("photo_resolution_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.RefocusMode"})
                .supportedEntryType(48),
                null,
                refocusSizeList),
                pluginConfig);

        // video capture modes
        register.registerFunction(new VideoResolutionExtension(null, FunctionConfiguration.newInstance()
                .name("video_resolution_extension")
                .supportedModeTypes(EnumSet.of(ModeType.VIDEO_CAPTURE))
                .supportedCamera(2)
                .supportedEntryType(48),
                FULL_VIDEO_QUALITY_ARRAYS),
                pluginConfig);
        // Camera value 1 counterpart of the video capture registration above, sharing
        // FULL_VIDEO_QUALITY_ARRAYS.
        register.registerFunction(new VideoResolutionExtension(null, FunctionConfiguration.newInstance()
                .name("video_resolution_extension")
                .supportedModeTypes(EnumSet.of(ModeType.VIDEO_CAPTURE))
                .supportedCamera(1)
                .supportedEntryType(48),
                FULL_VIDEO_QUALITY_ARRAYS),
                pluginConfig);

        // Entry type 15 video registrations add persistType persist_never, which the entry type 48
        // video capture registrations above do not set.
        register.registerFunction(new VideoResolutionExtension(null, FunctionConfiguration.newInstance()
                .name("video_resolution_extension")
                .supportedModeTypes(EnumSet.of(ModeType.VIDEO_CAPTURE))
                .supportedCamera(2)
                .supportedEntryType(15)
                .persistType("persist_never"),
                FULL_VIDEO_QUALITY_ARRAYS),
                pluginConfig);
        // Camera value 1 counterpart of the entry type 15 video registration, also marked
        // persist_never.
        register.registerFunction(new VideoResolutionExtension(null, FunctionConfiguration.newInstance()
                .name("video_resolution_extension")
                .supportedModeTypes(EnumSet.of(ModeType.VIDEO_CAPTURE))
                .supportedCamera(1)
                .supportedEntryType(15)
                .persistType("persist_never"),
                FULL_VIDEO_QUALITY_ARRAYS),
                pluginConfig);

        // beauty video and time lapse mode
        register.registerFunction(new VideoResolutionExtension(null, FunctionConfiguration.newInstance()
                .name("video_resolution_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.beautyvideo.BeautyVideoMode",
                        "com.huawei.camera2.mode.timelapse.TimeLapseMode"})
                .supportedCamera(2)
                .supportedEntryType(48)
                .persistType("persist_never"),
                MAX_720P_VIDEO_QUALITY_ARRAYS),
                pluginConfig);
        // Camera value 1 counterpart for beauty video and time lapse, also marked persist_never.
        register.registerFunction(new VideoResolutionExtension(null, FunctionConfiguration.newInstance()
                .name("video_resolution_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.beautyvideo.BeautyVideoMode",
                        "com.huawei.camera2.mode.timelapse.TimeLapseMode"})
                .supportedCamera(1)
                .supportedEntryType(48)
                .persistType("persist_never"),
                MAX_720P_VIDEO_QUALITY_ARRAYS),
                pluginConfig);

        // wide aperture
        register.registerFunction(new VideoResolutionExtension(null, FunctionConfiguration.newInstance()
                .name("video_resolution_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.aperturevideo.ApertureVideoMode"})
                .supportedEntryType(48)
                .supportedCamera(2),
                APERTURE_VIDEO_QUIALITY_ARRAYS),
                pluginConfig);

        // slow motion mode
        register.registerFunction(new HighSpeedVideoResolutionExtension(null, FunctionConfiguration.newInstance()
                .name("high_speed_video_resolution_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.slowmotion.SlowMotionMode"})
                .supportedEntryType(48)
                .supportedCamera(2)),
                pluginConfig);

        // super night mode
        List<String> aspectRatiosList = new ArrayList<>();
        // Super night uses a configured capture size when one is set and otherwise the same 4:3
        // and 1:1 ratios as watermark.
        String superNightSize = CustomConfigurationUtil.getSuperNightCaptureSize();
        if (!superNightSize.isEmpty()) {
            aspectRatiosList.add("value|" + superNightSize);
        } else {
            aspectRatiosList.add("ratio|4:3,1:1");
        }
        // Besides the list, a trailing true is passed, as in the first photo registration.
        register.registerFunction(
                new PhotoResolutionExtension(null,
                        FunctionConfiguration.newInstance()
                                .name("photo_resolution_extension")
                                .specificSupportedMode(new String[]{
                                        "com.huawei.camera2.mode.supernight.SuperNightMode"})
                                .supportedEntryType(48),
                        aspectRatiosList,
                        true),
                pluginConfig);

        // light painting mode
        List<String> aspectRatios1 = new ArrayList<>();
        // Read before the branch but used only when the first condition fails.
        String lightPaintingSize = CustomConfigurationUtil.getLightPaintingCaptureSize();
        // Priority order: when the first CustomConfigurationUtil check is true and the second is
        // false, the fixed 3264x1840 size wins even over a configured size; otherwise a non-empty
        // configured size is used; otherwise the two ratios.
        if (CustomConfigurationUtil.isEmuiLite() && !CustomConfigurationUtil.disaleLiteCameraFeature()) {
            aspectRatios1.add("value|3264x1840");
        } else if (!lightPaintingSize.isEmpty()) {
            aspectRatios1.add("value|" + lightPaintingSize);
        } else {
            aspectRatios1.add("ratio|4:3,1:1");
        }
        // Light painting mirrors super night: a single-entry list plus the trailing true argument.
        register.registerFunction(
                new PhotoResolutionExtension(null,
                        FunctionConfiguration.newInstance()
                                .name("photo_resolution_extension")
                                .specificSupportedMode(new String[]{
                                        "com.huawei.camera2.mode.lightpainting.LightPaintingMode"})
                                .supportedEntryType(48),
                        aspectRatios1,
                        true),
                pluginConfig);
    }
}
