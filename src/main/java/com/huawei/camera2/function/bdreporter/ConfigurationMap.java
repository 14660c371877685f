/*
 * Translates camera mode class names and extension names into the names and event IDs used for
 * reporting. Two static tables are filled once in the static initializer and only read after that:
 * one maps a mode class name to a report name and event ID, and the other maps an extension name
 * to a setting name. When a key is missing, the lookup methods fall back to a default ID, a
 * simplified mode name or the unchanged extension name. The two is-methods tell callers whether a
 * key is in a table.
 */
package com.huawei.camera2.function.bdreporter;

import android.util.ArrayMap;

import com.huawei.camera2.api.plugin.core.CaptureParameter;

import java.util.Map;

public class ConfigurationMap {
    /**
     * Keyed by full mode class name. No value is null, so a null result from get means the mode is
     * not listed.
     */
    private static final Map<String, ModeItem> sModeMap = new ArrayMap();
    /**
     * Keyed by extension name. Several extensions share one setting name: both timer extensions
     * map to "timer" and three flash extensions map to "flash", so a setting name does not
     * identify its extension.
     */
    private static final Map<String, String> sSettingMap = new ArrayMap();

    /**
     * Pairs the name reported for a mode with its event ID. Both fields are final.
     */
    static class ModeItem {
        public final int eventId;
        public final String name;

        ModeItem(String name, int eventId) {
            this.name = name;
            this.eventId = eventId;
        }
    }

    static {
        sModeMap.put("com.huawei.camera2.mode.photo.PhotoMode", new ModeItem("PhotoMode", 1301));
        sModeMap.put("com.huawei.camera2.mode.video.VideoMode", new ModeItem("VideoMode", 1302));
        sModeMap.put("com.huawei.camera2.mode.beauty.BeautyMode", new ModeItem("BeautyMode", 1303));
        sModeMap.put("com.huawei.camera2.mode.beautyvideo.BeautyVideoMode", new ModeItem("BeautyVideoMode", 1304));
        sModeMap.put("com.huawei.camera2.mode.whiteblack.WhiteBlackMode", new ModeItem("WhiteBlackMode", 1305));
        sModeMap.put("com.huawei.camera2.mode.prophoto.ProPhotoMode", new ModeItem("ProPhotoMode", 1306));
        sModeMap.put("com.huawei.camera2.mode.provideo.ProVideoMode", new ModeItem("ProVideoMode", 1307));
        // The reported name leaves out "Photo", so here it differs from the simple class name.
        sModeMap.put("com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode", new ModeItem("ProWhiteBlackMode", 1308));
        sModeMap.put("com.huawei.camera2.mode.aperturephoto.AperturePhotoMode", new ModeItem("AperturePhotoMode", 1309));
        sModeMap.put("com.huawei.camera2.mode.aperturevideo.ApertureVideoMode", new ModeItem("ApertureVideoMode", 1310));
        sModeMap.put("com.huawei.camera2.mode.hdr.HDRMode", new ModeItem("HDRMode", 1311));
        sModeMap.put("com.huawei.camera2.mode.documentrecognition.DocumentRecognitionMode", new ModeItem("DocumentRecognitionMode", 1312));
        sModeMap.put("com.huawei.camera2.mode.voicephoto.VoicePhotoMode", new ModeItem("VoicePhotoMode", 1313));
        sModeMap.put("com.huawei.camera2.mode.timelapse.TimeLapseMode", new ModeItem("TimeLapseMode", 1314));
        sModeMap.put("com.huawei.camera2.mode.supernight.SuperNightMode", new ModeItem("SuperNightMode", 1315));
        sModeMap.put("com.huawei.camera2.mode.watermark.WaterMarkMode", new ModeItem("WaterMarkMode", 1316));
        sModeMap.put("com.huawei.camera2.mode.lightpainting.LightPaintingMode", new ModeItem("LightPaintingMode", 1317));
        sModeMap.put("com.huawei.camera2.mode.food.FoodMode", new ModeItem("FoodMode", 1318));
        sModeMap.put("com.huawei.camera2.mode.slowmotion.SlowMotionMode", new ModeItem("SlowMotionMode", 1319));
        sModeMap.put("com.huawei.camera2.mode.panorama.front.FrontPanoramaMode", new ModeItem("FrontPanoramaMode", 1320));
        sModeMap.put("com.huawei.camera2.mode.panorama.back.BackPanoramaMode", new ModeItem("BackPanoramaMode", 1321));
        sModeMap.put("com.huawei.camera2.mode.burst.BurstMode", new ModeItem("BurstMode", 1322));
        sModeMap.put("com.huawei.camera2.mode.objectrecognition.ObjectRecognitionMode", new ModeItem("ObjectRecognitionMode", 1323));
        sModeMap.put("com.huawei.camera2.mode.panorama3d.Panorama3DMode", new ModeItem("Panorama3DMode", 1324));
        sModeMap.put("com.huawei.camera2.mode.aperturewhiteblack.ApertureWhiteBlackMode", new ModeItem("ApertureWhiteBlackMode", 1325));
        sModeMap.put("com.huawei.camera2.mode.makeup.MakeUpMode", new ModeItem("MakeUpMode", 1326));
        // Some keys map to themselves, such as auto_watermark and voice_capture. They are still
        // listed so that isSettingefined reports them as defined.
        sSettingMap.put("touch_capture_extension", "touch_capture");
        sSettingMap.put("smile_capture_extension", "smile_capture");
        sSettingMap.put("target_tracking_extension_photo", "target_tracking");
        sSettingMap.put("target_tracking_extension_video", "target_tracking");
        sSettingMap.put("rawphoto_extension", "raw");
        sSettingMap.put("mute_extension", "mute");
        sSettingMap.put("location_extension", "location");
        sSettingMap.put("auto_watermark", "auto_watermark");
        sSettingMap.put("back_timer_capture_extension", "timer");
        sSettingMap.put("front_timer_capture_extension", "timer");
        sSettingMap.put("storage_location_extension", "prefer_to_sdcard");
        sSettingMap.put("horizon_level_extension", "gradienter");
        sSettingMap.put("flashassistfocus_extension", "assist_focus_flash");
        sSettingMap.put("assistant_line_extension", "assist_line");
        sSettingMap.put("meiwo_extension", "meiwo");
        sSettingMap.put("single_capture_flash_extension", "flash");
        sSettingMap.put("video_flash_extension", "flash");
        sSettingMap.put("hdr_flash_extension", "flash");
        sSettingMap.put("photo_resolution_extension", "resolution");
        sSettingMap.put("video_resolution_extension", "resolution");
        sSettingMap.put("photo_volume_key_extension", "volume_key");
        sSettingMap.put("video_volume_key_extension", "volume_key");
        sSettingMap.put("image_adjust_contrast", "image_contrast");
        sSettingMap.put("image_adjust_saturation", "image_saturation");
        sSettingMap.put("image_adjust_brightness", "image_brightness");
        sSettingMap.put("image_adjust_compensation", "image_compensation");
        sSettingMap.put("voice_capture_shortcut", "voice_capture_shortcut");
        sSettingMap.put("voice_capture", "voice_capture");
        sSettingMap.put("colormode_extension", "color_mode");
        sSettingMap.put("stereo_extension", "vdr");
        sSettingMap.put("effect_extension", "filter");
        sSettingMap.put("back_panorama_orientation", "back_panorama_horizontal");
        sSettingMap.put("super_night_iso", "super_night_iso");
        sSettingMap.put("super_night_shutter", "super_night_shutter");
        sSettingMap.put("video_stabilization", "video_stabilization");
        sSettingMap.put("ois_stabilization", "ois_stabilization");
        sSettingMap.put("photo_mirror", "mirror");
        sSettingMap.put("watermark_mirror", "mirror");
        sSettingMap.put("white_balance_extension", "front_white_balance");
        sSettingMap.put("iso_extension", "front_iso");
        sSettingMap.put("rapid_setting_extension", "rapid_capture");
        sSettingMap.put("long_press_extension", "long_press_shutter");
    }

    /**
     * Returns the mode's event ID, or 1300 for an unlisted mode, and adds 100 when isVideoMode is
     * true. For example, VideoMode with true gives 1302 + 100 = 1402, and an unlisted mode with
     * true gives 1400.
     */
    public static int getReportModeEventId(String modeKey, boolean isVideoMode) {
        int result = 1300;
        ModeItem item = sModeMap.get(modeKey);
        if (item != null) {
            result = item.eventId;
        }
        return isVideoMode ? result + 100 : result;
    }

    /**
     * Uses the table's report name when the mode is listed. Otherwise
     * CaptureParameter.simplifyModeName derives a name from the given key.
     */
    public static String getReportModeName(String name) {
        ModeItem mode = sModeMap.get(name);
        return mode == null ? CaptureParameter.simplifyModeName(name) : mode.name;
    }

    /**
     * An unmapped extension is reported under its own name, so a non-null argument always gives a
     * non-null result.
     */
    public static String getReportSettingName(String extName) {
        String settingName = sSettingMap.get(extName);
        return settingName == null ? extName : settingName;
    }

    /**
     * Presence check that matches the fallback condition in getReportModeName and
     * getReportModeEventId.
     */
    public static boolean isModeDefined(String name) {
        return sModeMap.get(name) != null;
    }

    /**
     * True exactly when getReportSettingName returns a mapped name rather than its input, even if
     * that mapped name equals the input.
     */
    public static boolean isSettingefined(String name) {
        return sSettingMap.get(name) != null;
    }
}
