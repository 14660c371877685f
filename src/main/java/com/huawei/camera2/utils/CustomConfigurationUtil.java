/*
 * Reads the camera product settings from system properties, most of them under one prefix through
 * three small getters that add it, and a few from build properties such as maker, region and
 * screen density. Nothing is cached, so every call reads the property again and a change shows on
 * the next call. Most methods return the raw value. The brightness range and the rapid capture
 * size are parsed here and come back null when unset or unreadable. The 2 GB check asks the
 * system's memory info instead of a property.
 */
package com.huawei.camera2.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemProperties;
import android.util.Range;

import java.util.List;

/**
 * The product settings of the phone the app runs on. Each is a system property, read on every
 * call; an unset property gives the default of a full-featured phone, so every mode and function
 * the hardware offers stays available. Sizes and lists are strings in the form their callers parse
 * ("WxH", "a,b"); an empty string means "not customized".
 */
public class CustomConfigurationUtil {
    private static final String TAG = "osgi NCAM_" + CustomConfigurationUtil.class.getSimpleName();
    /**
     * Put in front of every name the private getters take, so "storage_dir" reads
     * ro.camera.storage_dir.
     */
    private static final String PREFIX = "ro.camera.";
    /**
     * 2 GiB, which is 2147483648 bytes; it is computed in long because the product would overflow
     * int.
     */
    private static final long RAM_2G_BYTES = 2L * 1024 * 1024 * 1024;

    private CustomConfigurationUtil() {
    }

    /**
     * Gives defaultValue when the property is unset, which is how each public method's
     * full-featured default applies.
     */
    private static boolean getBoolean(String name, boolean defaultValue) {
        return SystemProperties.getBoolean(PREFIX + name, defaultValue);
    }

    private static int getInt(String name, int defaultValue) {
        return SystemProperties.getInt(PREFIX + name, defaultValue);
    }

    private static String getString(String name, String defaultValue) {
        return SystemProperties.get(PREFIX + name, defaultValue);
    }

    /**
     * The newer UI design (tab bar popups, pro menu always unfolded, pro sub-modes).
     */
    public static boolean isDMSupported() {
        return getBoolean("dm_supported", true);
    }

    public static boolean isSupportRotation() {
        return getBoolean("support_rotation", true);
    }

    public static boolean isEmuiLite() {
        return getBoolean("lite", false);
    }

    /**
     * True keeps the full feature set on a lite product.
     */
    public static boolean disaleLiteCameraFeature() {
        return getBoolean("lite_feature_disabled", false);
    }

    public static boolean isMuteSupported() {
        return getBoolean("mute_supported", true);
    }

    public static boolean isJiongJiongSupported() {
        return getBoolean("jiongjiong_supported", true);
    }

    public static boolean isJiongJiongRightPosition() {
        return getBoolean("jiongjiong_right", false);
    }

    public static boolean isHighPixels() {
        return getBoolean("high_pixels", false);
    }

    public static boolean isSupportedRapidCapture() {
        return getBoolean("rapid_capture_supported", true);
    }

    public static boolean isSlowMotionInVGASupportedZoom() {
        return getBoolean("slow_motion_vga_zoom", false);
    }

    /**
     * Compares the maker in the build properties.
     */
    public static boolean isHuaweiProduct() {
        // An unset manufacturer reads as an empty string, so the result is false.
        return "HUAWEI".equalsIgnoreCase(SystemProperties.get("ro.product.manufacturer", ""));
    }

    /**
     * The camera folder below the storage root, "/DCIM/Camera" unless customized.
     */
    public static String getStorageDir() {
        return getString("storage_dir", "/DCIM/Camera");
    }

    public static boolean isChineseZone() {
        // The same rule as the maker check: the region must be CN in any letter case, and an unset
        // region gives false.
        return "CN".equalsIgnoreCase(SystemProperties.get("ro.product.locale.region", ""));
    }

    public static boolean isBETAVersion() {
        return getBoolean("beta_version", false);
    }

    /**
     * Comma-separated plugin modes to place in the mode menu; empty when none.
     */
    public static String custModePosition() {
        return getString("mode_position", "");
    }

    public static boolean isUse1080PVideoSize() {
        // True by default, so the 1080p video size is used unless a product turns it off.
        return getBoolean("video_1080p", true);
    }

    public static boolean isSupportedTimeLapse() {
        return getBoolean("timelapse_supported", true);
    }

    public static boolean isSupportedSupperNight() {
        return getBoolean("super_night_supported", true);
    }

    public static boolean isSupportedRawSaved() {
        return getBoolean("raw_supported", true);
    }

    public static boolean isSupportedLightPainting() {
        return getBoolean("light_painting_supported", true);
    }

    public static boolean isStereoSupported() {
        return getBoolean("stereo_supported", true);
    }

    public static boolean isLowTempToFlash() {
        return getBoolean("low_temp_flash", false);
    }

    public static boolean isLowTempDual2Single() {
        return getBoolean("low_temp_dual_to_single", false);
    }

    public static boolean isFrontVideoSnapshotSizeLimitToVideoSize() {
        return getBoolean("front_video_snapshot_limit", false);
    }

    public static boolean isBackVideoSnapshotSizeLimitToVideoSize() {
        return getBoolean("back_video_snapshot_limit", false);
    }

    public static boolean isDebugMemoryEnabled() {
        return getBoolean("debug_memory", false);
    }

    /**
     * True on a phone with at most 2 GB of memory; an unknown total counts as more.
     */
    public static boolean is2GRamProduct(Context context) {
        // Asks the system on every call; nothing is cached, so each call fills a new MemoryInfo.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without the activity service the memory cannot be read, and the phone then counts as
        // having more than 2 GB.
        if (activityManager == null) {
            return false;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills memoryInfo in place, and totalMem is in bytes.
        activityManager.getMemoryInfo(memoryInfo);
        // The bound is inclusive: exactly 2147483648 bytes still counts as a 2 GB phone, while a
        // total of 0 means unknown and gives false.
        return memoryInfo.totalMem > 0 && memoryInfo.totalMem <= RAM_2G_BYTES;
    }

    /**
     * Comma-separated thresholds; empty when not customized.
     */
    public static String getVoiceRecognitionThreshold() {
        return getString("voice_threshold", "");
    }

    /**
     * "mp4" or "3gp"; empty leaves the recorder's output format in charge.
     */
    public static String getVideoFormat() {
        return getString("video_format", "");
    }

    public static int getLcdDpi() {
        // 480 is used when the panel density property is unset.
        return SystemProperties.getInt("ro.sf.lcd_density", 480);
    }

    public static int getSystemDpi() {
        // Falls back on the panel density, so with neither property set the result is 480.
        return getInt("system_dpi", getLcdDpi());
    }

    public static String getSupportedPicSizeInWideApertureMode() {
        return getString("wide_aperture_sizes", "");
    }

    public static String getSuperNightCaptureSize() {
        return getString("super_night_size", "");
    }

    public static String getLightPaintingCaptureSize() {
        return getString("light_painting_size", "");
    }

    public static String getBackPanoramaPreviewSize() {
        return getString("back_panorama_preview_size", "");
    }

    /**
     * "fat", "ntfs" or "exfat"; empty counts as fat.
     */
    public static String getSdcardFormat() {
        return getString("sdcard_format", "");
    }

    /**
     * "lower,upper" of the screen brightness scale; null when not customized.
     */
    public static Range<Integer> getScreenBrightnessRange() {
        String range = getString("brightness_range", "");
        // Only exactly two parts make a range; any other count returns null.
        List<String> parts = StringUtil.split(range, ",");
        if (parts.size() != 2) {
            return null;
        }
        try {
            // Each bound is trimmed, so "10, 255" also works. A non-number, or a lower bound above
            // the upper one such as "255,10", makes parseInt or Range throw an
            // IllegalArgumentException, which is caught below and gives null.
            return new Range<>(Integer.parseInt(parts.get(0).trim()), Integer.parseInt(parts.get(1).trim()));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "invalid brightness range: " + range);
            return null;
        }
    }

    /**
     * "WxH" of the rapid capture picture; null when not customized.
     */
    public static Size getRapidCapturePictureSize() {
        String sizeString = getString("rapid_capture_size", "");
        // An empty string skips the parse, and a null result from the converter also ends as null.
        android.util.Size size = sizeString.isEmpty() ? null : SizeUtil.convertSizeStringToSize(sizeString);
        // Copies width and height into the Size type this method returns, which is not
        // android.util.Size.
        return size == null ? null : new Size(size.getWidth(), size.getHeight());
    }

    /**
     * Seconds before power saving; 0 uses the app's own default.
     */
    public static int getPowerSavingDelayTime() {
        return getInt("power_saving_delay", 0);
    }

    /**
     * JPEG quality of the pictures, 1 to 100; one setting serves every camera.
     */
    public static int getJpegQuality(int cameraId) {
        // 95 when the property is unset.
        return getInt("jpeg_quality", 95);
    }

    /**
     * "on" or "off" for touch capture on the front camera; empty when not customized.
     */
    public static String getFrontTouchSnapshotEnabledDefault() {
        return getString("front_touch_capture", "");
    }

    /**
     * Scale of the face frame in front timer capture; empty when not customized.
     */
    public static String getFaceDetectionScaleSize() {
        return getString("face_scale", "");
    }

    /**
     * The photo mode the front camera switches to; null when not customized.
     */
    public static String getDefaultPhotoModeForFrontCamera(Context context) {
        String modeName = getString("front_photo_mode", "");
        // Turns the empty default into null, so callers test for null rather than for an empty
        // string.
        return modeName.isEmpty() ? null : modeName;
    }

    /**
     * The video mode the front camera switches to; null when not customized.
     */
    public static String getDefaultVideoModeForFrontCamera(Context context) {
        String modeName = getString("front_video_mode", "");
        return modeName.isEmpty() ? null : modeName;
    }

    public static int getCustOverHotIsoThreshold() {
        // 400 ISO when the property is unset.
        return getInt("overhot_iso", 400);
    }

    /**
     * Seconds after resume before an over-hot switch may happen.
     */
    public static int getCustOverHotElapsedThreshold() {
        // One minute by default.
        return getInt("overhot_elapsed", 60);
    }

    /**
     * Default front timer in seconds; 0 is off.
     */
    public static int getCustDefaultFrontTimerValue(Context context) {
        return getInt("front_timer", 0);
    }
}
