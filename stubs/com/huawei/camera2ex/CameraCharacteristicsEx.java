/*
 * Stand-in for the vendor camera2 extension library (com.huawei.camera2ex, not served by any registry):
 * the vendor camera-characteristics keys, built with the public Key(String, Class) constructor.
 * The tag names are placeholders of the form com.huawei.camera2ex.<key name in lower case>.
 */
package com.huawei.camera2ex;

import android.hardware.camera2.CameraCharacteristics;

public final class CameraCharacteristicsEx {
    private static final String PREFIX = "com.huawei.camera2ex.";

    public static final CameraCharacteristics.Key<byte[]> ANDROID_HW_SUPPORTED_COLOR_MODES =
            new CameraCharacteristics.Key<>(PREFIX + "android_hw_supported_color_modes", byte[].class);
    public static final CameraCharacteristics.Key<byte[]> ANDROID_HW_SUPPORTED_ISO_VALUE =
            new CameraCharacteristics.Key<>(PREFIX + "android_hw_supported_iso_value", byte[].class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_AF_TRIGGER_LOCK_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_af_trigger_lock_supported", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_ALLFOCUS_MODE_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_allfocus_mode_supported", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_APERTURE_MONO_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_aperture_mono_supported", Byte.class);
    public static final CameraCharacteristics.Key<byte[]> HUAWEI_APERTURE_VALUE_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_aperture_value_supported", byte[].class);
    public static final CameraCharacteristics.Key<byte[]> HUAWEI_AVAILABLE_BRIGHTNESS =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_available_brightness", byte[].class);
    public static final CameraCharacteristics.Key<byte[]> HUAWEI_AVAILABLE_COLOR_EFFECT_MODES =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_available_color_effect_modes", byte[].class);
    public static final CameraCharacteristics.Key<int[]> HUAWEI_AVAILABLE_COLOR_EFFECT_RANGE =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_available_color_effect_range", int[].class);
    public static final CameraCharacteristics.Key<byte[]> HUAWEI_AVAILABLE_CONTRAST =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_available_contrast", byte[].class);
    public static final CameraCharacteristics.Key<byte[]> HUAWEI_AVAILABLE_DUAL_PRIMARY =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_available_dual_primary", byte[].class);
    public static final CameraCharacteristics.Key<byte[]> HUAWEI_AVAILABLE_METERING =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_available_metering", byte[].class);
    public static final CameraCharacteristics.Key<byte[]> HUAWEI_AVAILABLE_SATURATION =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_available_saturation", byte[].class);
    public static final CameraCharacteristics.Key<int[]> HUAWEI_AVAILABLE_VIDEO_FPS =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_available_video_fps", int[].class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_BEST_MODE_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_best_mode_supported", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_BIG_APERTURE_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_big_aperture_supported", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_BIG_APERTURE_ZOOM_THRESHOLD =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_big_aperture_zoom_threshold", Byte.class);
    public static final CameraCharacteristics.Key<Integer> HUAWEI_BURST_COUNT_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_burst_count_supported", Integer.class);
    public static final CameraCharacteristics.Key<Integer> HUAWEI_BURST_JPEG_QUALITY =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_burst_jpeg_quality", Integer.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_BURST_MODE_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_burst_mode_supported", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_CAPTURE_MIRROR_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_capture_mirror_supported", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_DARK_RAIDER_MODE_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_dark_raider_mode_supported", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_DM_WATERMARK_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_dm_watermark_supported", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_DONOT_SUPPORT_HWCAMERA =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_donot_support_hwcamera", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_DUAL_PRIMARY_SINGLE_REPROCESS =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_dual_primary_single_reprocess", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_EXPOSURE_HINT_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_exposure_hint_supported", Byte.class);
    public static final CameraCharacteristics.Key<int[]> HUAWEI_FACE_BEAUTY_RANGE =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_face_beauty_range", int[].class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_FACE_BEAUTY_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_face_beauty_supported", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_FAST_NOTIFY_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_fast_notify_supported", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_FLASH_ASSIST_FOCUS_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_flash_assist_focus_supported", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_LCD_COMPENSATE_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_lcd_compensate_supported", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_MAKEUP_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_makeup_supported", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_MANUAL_FOCUS_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_manual_focus_supported", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_MONO_MODE_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_mono_mode_supported", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_NICE_FOOD_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_nice_food_supported", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_OPTICAL_MAX_ZOOM_VALUE =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_optical_max_zoom_value", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_OPTICAL_ZOOM_THRESHOLD =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_optical_zoom_threshold", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_PORTRAIT_MODE_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_portrait_mode_supported", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_POST_PROCESS_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_post_process_supported", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_PRE_CAPTURE_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_pre_capture_supported", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_PRE_LCD_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_pre_lcd_supported", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_PROFESSIONAL_MODE_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_professional_mode_supported", Byte.class);
    public static final CameraCharacteristics.Key<int[]> HUAWEI_QUICKTHUMBNAIL_SUPPORTED_SIZE =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_quickthumbnail_supported_size", int[].class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_SEAMLESS_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_seamless_supported", Byte.class);
    public static final CameraCharacteristics.Key<int[]> HUAWEI_SENCONDARY_SENSOR_PIXEL_ARRAY_SIZE =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_sencondary_sensor_pixel_array_size", int[].class);
    public static final CameraCharacteristics.Key<int[]> HUAWEI_SENCONDARY_SENSOR_SUPPORTED_SIZE =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_sencondary_sensor_supported_size", int[].class);
    public static final CameraCharacteristics.Key<int[]> HUAWEI_SENSOR_EXPOSURETIME_RANGE =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_sensor_exposuretime_range", int[].class);
    public static final CameraCharacteristics.Key<int[]> HUAWEI_SENSOR_ISO_RANGE =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_sensor_iso_range", int[].class);
    public static final CameraCharacteristics.Key<int[]> HUAWEI_SENSOR_WB_RANGE =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_sensor_wb_range", int[].class);
    public static final CameraCharacteristics.Key<int[]> HUAWEI_SUPER_RESOLUTION_PICTURE_SIZE =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_super_resolution_picture_size", int[].class);
    public static final CameraCharacteristics.Key<byte[]> HUAWEI_SUPPORTED_MAKEUP_MODES =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_supported_makeup_modes", byte[].class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_VIDEO_BEAUTY_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_video_beauty_supported", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_VIDEO_CALLBACK_THRESHOLD =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_video_callback_threshold", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_VIDEO_STABILIZATION_DEFAULT_ON =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_video_stabilization_default_on", Byte.class);
    public static final CameraCharacteristics.Key<Byte> HUAWEI_VIDEO_STATUS_SUPPORTED =
            new CameraCharacteristics.Key<>(PREFIX + "huawei_video_status_supported", Byte.class);

    private CameraCharacteristicsEx() {
    }
}
