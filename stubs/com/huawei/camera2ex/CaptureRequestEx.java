/*
 * Stand-in for the vendor camera2 extension library (com.huawei.camera2ex, not served by any registry):
 * the vendor capture-request keys, built with the public Key(String, Class) constructor.
 * The tag names are placeholders of the form com.huawei.camera2ex.<key name in lower case>.
 */
package com.huawei.camera2ex;

import android.hardware.camera2.CaptureRequest;
import android.util.Rational;

public final class CaptureRequestEx {
    private static final String PREFIX = "com.huawei.camera2ex.";

    public static final CaptureRequest.Key<Byte> ANDROID_HW_COLOR_MODE =
            new CaptureRequest.Key<>(PREFIX + "android_hw_color_mode", Byte.class);
    public static final CaptureRequest.Key<Integer> HUAWEI_4K_VIDEO_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_4k_video_mode", Integer.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_AF_TRIGGER_LOCK =
            new CaptureRequest.Key<>(PREFIX + "huawei_af_trigger_lock", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_ALL_FOCUS_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_all_focus_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_APERTURE_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_aperture_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_APERTURE_MONO_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_aperture_mono_mode", Byte.class);
    public static final CaptureRequest.Key<Integer> HUAWEI_APERTURE_VALUE =
            new CaptureRequest.Key<>(PREFIX + "huawei_aperture_value", Integer.class);
    public static final CaptureRequest.Key<Integer> HUAWEI_API_VERSION =
            new CaptureRequest.Key<>(PREFIX + "huawei_api_version", Integer.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_BEST_SHOT_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_best_shot_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_BRIGHTNESS_VALUE =
            new CaptureRequest.Key<>(PREFIX + "huawei_brightness_value", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_BURST_SNAPSHOT_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_burst_snapshot_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_CAMERA_FLAG =
            new CaptureRequest.Key<>(PREFIX + "huawei_camera_flag", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_CAPTURE_MIRROR =
            new CaptureRequest.Key<>(PREFIX + "huawei_capture_mirror", Byte.class);
    public static final CaptureRequest.Key<Integer> HUAWEI_COLOR_EFFECT_LEVEL =
            new CaptureRequest.Key<>(PREFIX + "huawei_color_effect_level", Integer.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_COLOR_EFFECT_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_color_effect_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_CONTRAST_VALUE =
            new CaptureRequest.Key<>(PREFIX + "huawei_contrast_value", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_DARK_RAIDER_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_dark_raider_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_DM_WATERMARK_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_dm_watermark_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_DUAL_SENSOR_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_dual_sensor_mode", Byte.class);
    public static final CaptureRequest.Key<Float> HUAWEI_EXPOSURE_COMP_VALUE =
            new CaptureRequest.Key<>(PREFIX + "huawei_exposure_comp_value", Float.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_EXPOSURE_HINT_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_exposure_hint_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_EXT_SCENE_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_ext_scene_mode", Byte.class);
    public static final CaptureRequest.Key<Integer> HUAWEI_FACE_BEAUTY_LEVEL =
            new CaptureRequest.Key<>(PREFIX + "huawei_face_beauty_level", Integer.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_FACE_BEAUTY_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_face_beauty_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_FACE_MEIWO =
            new CaptureRequest.Key<>(PREFIX + "huawei_face_meiwo", Byte.class);
    public static final CaptureRequest.Key<Integer> HUAWEI_HIGH_VIDEO_FPS =
            new CaptureRequest.Key<>(PREFIX + "huawei_high_video_fps", Integer.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_IMAGE_POST_PROCESS_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_image_post_process_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_ISO =
            new CaptureRequest.Key<>(PREFIX + "huawei_iso", Byte.class);
    public static final CaptureRequest.Key<int[]> HUAWEI_JPEG_THUMBNAIL_SIZE =
            new CaptureRequest.Key<>(PREFIX + "huawei_jpeg_thumbnail_size", int[].class);
    public static final CaptureRequest.Key<Byte> HUAWEI_LIGHT_PAINTING_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_light_painting_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_LIGHT_PAINTING_RELAYOUT_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_light_painting_relayout_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_LIGHT_PAINTING_TRYAE =
            new CaptureRequest.Key<>(PREFIX + "huawei_light_painting_tryae", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_MAKEUP_EFFECT =
            new CaptureRequest.Key<>(PREFIX + "huawei_makeup_effect", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_MAKEUP_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_makeup_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_MANUAL_EXPOSURE_VALUE =
            new CaptureRequest.Key<>(PREFIX + "huawei_manual_exposure_value", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_MANUAL_FLASH_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_manual_flash_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_MANUAL_ISO_VALUE =
            new CaptureRequest.Key<>(PREFIX + "huawei_manual_iso_value", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_METERING_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_metering_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_MONO_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_mono_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_NICE_FOOD_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_nice_food_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_PANORAMA_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_panorama_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_PORTRAIT_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_portrait_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_PREPARE_CAPTURE_FLAG =
            new CaptureRequest.Key<>(PREFIX + "huawei_prepare_capture_flag", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_PRE_LCD_FLASH =
            new CaptureRequest.Key<>(PREFIX + "huawei_pre_lcd_flash", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_PROFESSIONAL_ASSIST_FLASH_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_professional_assist_flash_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_PROFESSIONAL_FOCUS_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_professional_focus_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_PROFESSIONAL_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_professional_mode", Byte.class);
    public static final CaptureRequest.Key<Rational> HUAWEI_PROF_EXPOSURE_TIME =
            new CaptureRequest.Key<>(PREFIX + "huawei_prof_exposure_time", Rational.class);
    public static final CaptureRequest.Key<int[]> HUAWEI_QUICKTHUMBNAIL_RESOLUTION =
            new CaptureRequest.Key<>(PREFIX + "huawei_quickthumbnail_resolution", int[].class);
    public static final CaptureRequest.Key<int[]> HUAWEI_REAL_JPEG_SIZE =
            new CaptureRequest.Key<>(PREFIX + "huawei_real_jpeg_size", int[].class);
    public static final CaptureRequest.Key<Integer> HUAWEI_ROTATION_VALUE =
            new CaptureRequest.Key<>(PREFIX + "huawei_rotation_value", Integer.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_SATURATION_VALUE =
            new CaptureRequest.Key<>(PREFIX + "huawei_saturation_value", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_SCOPE_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_scope_mode", Byte.class);
    public static final CaptureRequest.Key<Integer> HUAWEI_SENSOR_EXPOSURE_TIME =
            new CaptureRequest.Key<>(PREFIX + "huawei_sensor_exposure_time", Integer.class);
    public static final CaptureRequest.Key<Integer> HUAWEI_SENSOR_ISO_VALUE =
            new CaptureRequest.Key<>(PREFIX + "huawei_sensor_iso_value", Integer.class);
    public static final CaptureRequest.Key<Integer> HUAWEI_SENSOR_WB_VALUE =
            new CaptureRequest.Key<>(PREFIX + "huawei_sensor_wb_value", Integer.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_SMILE_DETECTION =
            new CaptureRequest.Key<>(PREFIX + "huawei_smile_detection", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_TARGET_TRACKING_MODE =
            new CaptureRequest.Key<>(PREFIX + "huawei_target_tracking_mode", Byte.class);
    public static final CaptureRequest.Key<Byte> HUAWEI_VIDEO_STATUS =
            new CaptureRequest.Key<>(PREFIX + "huawei_video_status", Byte.class);

    private CaptureRequestEx() {
    }
}
