/*
 * Stand-in for the vendor camera2 extension library (com.huawei.camera2ex, not served by any registry):
 * the vendor capture-result keys, built with the public Key(String, Class) constructor.
 * The tag names are placeholders of the form com.huawei.camera2ex.<key name in lower case>.
 */
package com.huawei.camera2ex;

import android.hardware.camera2.CaptureResult;

/**
 * Declares vendor capture-result keys, each a CaptureResult.Key made from the shared prefix plus a
 * lower-case tag name and the value type that results carry for it; the private constructor keeps
 * the class from being instantiated.
 */
public final class CaptureResultEx {
    private static final String PREFIX = "com.huawei.camera2ex.";

    public static final CaptureResult.Key<Integer> HUAWEI_DUAL_SENSOR_ABORMAL =
            new CaptureResult.Key<>(PREFIX + "huawei_dual_sensor_abormal", Integer.class);
    public static final CaptureResult.Key<Byte> HUAWEI_EXPOSURE_MODE_PREVIEW_STATE =
            new CaptureResult.Key<>(PREFIX + "huawei_exposure_mode_preview_state", Byte.class);
    public static final CaptureResult.Key<int[]> HUAWEI_FACE_INFOS =
            new CaptureResult.Key<>(PREFIX + "huawei_face_infos", int[].class);
    public static final CaptureResult.Key<Integer> HUAWEI_FRAME_LUMINATION =
            new CaptureResult.Key<>(PREFIX + "huawei_frame_lumination", Integer.class);
    public static final CaptureResult.Key<Integer> HUAWEI_HINT_USER_VALUE =
            new CaptureResult.Key<>(PREFIX + "huawei_hint_user_value", Integer.class);
    public static final CaptureResult.Key<Integer> HUAWEI_ISO_STATE =
            new CaptureResult.Key<>(PREFIX + "huawei_iso_state", Integer.class);
    public static final CaptureResult.Key<Integer> HUAWEI_LIGHT_PAINTING_EXPOSURE_TIME =
            new CaptureResult.Key<>(PREFIX + "huawei_light_painting_exposure_time", Integer.class);
    public static final CaptureResult.Key<Byte> HUAWEI_MAKE_UP_ABNORMAL_INFO =
            new CaptureResult.Key<>(PREFIX + "huawei_make_up_abnormal_info", Byte.class);
    public static final CaptureResult.Key<Byte> HUAWEI_NEED_LCD_COMPENSATE =
            new CaptureResult.Key<>(PREFIX + "huawei_need_lcd_compensate", Byte.class);
    public static final CaptureResult.Key<Integer> HUAWEI_THERMAL_DUAL_TO_SINGLE =
            new CaptureResult.Key<>(PREFIX + "huawei_thermal_dual_to_single", Integer.class);
    public static final CaptureResult.Key<int[]> HUAWEI_VIDEO_BOKEH_AF_REGION =
            new CaptureResult.Key<>(PREFIX + "huawei_video_bokeh_af_region", int[].class);

    private CaptureResultEx() {
    }
}
