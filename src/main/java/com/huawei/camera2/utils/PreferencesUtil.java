/*
 * Persists camera settings as strings in several Android SharedPreferences stores. Keys are built
 * in the form type|name|camera|entry, so one setting can hold separate values per camera and per
 * entry path. The persist type picks both the store and the lifetime: persist_never_restore goes
 * to a store that init does not register for cleanup, onPause drops till-exit keys and stamps a
 * pause time, and onCreate or onResume drop on-awhile keys once fifteen minutes have passed since
 * that stamp. A legacy store with underscore-style key names is migrated once into the new scheme
 * and is cleaned by the same lifecycle hooks. All state sits in static fields, so init must run
 * first; before it, the typed reads return null and writes are skipped.
 */
package com.huawei.camera2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.huawei.camera2.api.platform.UIController;
import com.huawei.watermark.WatermarkDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Store the configuration item used in activity.
 */
public class PreferencesUtil {
    private static final String TAG = "osgi NCAM_" + PreferencesUtil.class.getSimpleName();
    /**
     * Camera id that makes generatePersistKey add no camera suffix, because only ids 1 and 2
     * append one, so the value is shared by both cameras.
     */
    private static final int CAMERAID_ALL_SUPPORT = 3;
    /**
     * Entry type that makes generatePersistKey add no entry suffix. It is compared for equality
     * before the 0x30 bit test, so 63 never yields main even though 63 & 0x30 is nonzero.
     */
    private static final int CAMERA_ENTRYTYPE_ALL_SUPPORT = 63;
    /**
     * Target store for every key of type persist_never_restore. init does not register it in
     * api2SharedPrefencesNeedRestore.
     */
    private static SharedPreferences noRestoredPreferences = null;
    /**
     * Default store for composite keys. init registers it for restore, so its on-awhile and
     * till-exit keys are cleaned by the lifecycle hooks.
     */
    private static SharedPreferences preferences = null;
    /**
     * Legacy store whose key names embed markers such as keep_on_awhile, restore_when_exit,
     * camera_id_0 and external_capture_intent_true. It is read by syncAllFromOldIfNeed and
     * restoreOnAwhileApi1, and cleaned by restoreOnExit and restore.
     */
    private static SharedPreferences oldPreferences = null; // CHECKSTYLE IGNORE THIS LINE
    /**
     * Watermark stores: the setting-data store is cleared only by restore, while the list, logic
     * and show-rect stores are cleared each time restoreWatermarkUserCacheData runs, including
     * every on-awhile restore.
     */
    private static SharedPreferences wmSettingDataPreferences = null;
    private static SharedPreferences wmListDataPreferences = null;
    private static SharedPreferences wmLogicDataPreferences = null;
    private static SharedPreferences wmShowRectDataPreferences = null;
    /**
     * Stores scanned by restoreOnAwhileApi2, restoreOnExit and restore. It is filled by init and
     * by the writeString overloads that take a store; writeString checks contains before adding,
     * but init appends preferences on every call.
     */
    private static List<SharedPreferences> api2SharedPrefencesNeedRestore = new ArrayList<SharedPreferences>();
    /**
     * Maps a new persist name to a fragment of legacy key names; syncAllFromOldIfNeed matches with
     * contains, so a legacy key holding menu_item_mute_key migrates under mute_extension.
     */
    private static Map<String, String> preferencesKeyMap = new HashMap<String, String>();
    static {
        // camera_id and last_camera_id are the same names readPersistCameraId and readLastCameraId
        // use with the new key scheme.
        preferencesKeyMap.put("camera_id", "menu_item_camera_id_key");
        preferencesKeyMap.put("last_camera_id", "last_menu_item_camera_id_key");
        preferencesKeyMap.put("not_prompt_jiongjiong_extension", "key_not_prompt_jiongjiong");
        preferencesKeyMap.put("mode_name", "menu_item_capture_mode_key");
        preferencesKeyMap.put("photo_resolution_extension", "picture_size_key");
        preferencesKeyMap.put("video_resolution_extension", "video_size_key");
        preferencesKeyMap.put("location_extension", "menu_gps_location");
        preferencesKeyMap.put("colormode_extension", "menu_item_colormode_key");
        preferencesKeyMap.put("mute_extension", "menu_item_mute_key");
        preferencesKeyMap.put("storage_location_extension", "storage_location_key");
        preferencesKeyMap.put("assistant_line_extension", "menu_item_assistant_design_key");
        preferencesKeyMap.put("back_timer_capture_extension", "pref_back_camera_timer_key");
        preferencesKeyMap.put("front_timer_capture_extension", "pref_front_camera_timer_key");
        preferencesKeyMap.put("voice_capture_shortcut_key", "voice_capture_shortcut_key");
        preferencesKeyMap.put("voice_capture_key", "voice_capture_key");
        preferencesKeyMap.put("voice_capture_mode_key", "voice_capture_mode_key");
        preferencesKeyMap.put("touch_capture_extension", "menu_item_touch_snapshot_key");
        preferencesKeyMap.put("smile_capture_extension", "menu_item_smile_capture_key");
        preferencesKeyMap.put("target_tracking_extension_photo", "menu_photo_target_tracking_key");
        preferencesKeyMap.put("target_tracking_extension_video", "menu_video_target_tracking_key");
        preferencesKeyMap.put("photo_volume_key_extension", "menu_photo_volume_key_key");
        preferencesKeyMap.put("video_volume_key_extension", "menu_video_volume_key_key");
        preferencesKeyMap.put("photo_mirror_executor", "menu_item_mirror_key");
        preferencesKeyMap.put("auto_watermark_executor", "menu_item_auto_watermark_key");
        preferencesKeyMap.put("iso_extension", "menu_item_iso_key");
        preferencesKeyMap.put("white_balance_extension", "menu_item_white_balance_key");
        preferencesKeyMap.put("image_adjust_compensation", "menu_item_exposure_compensation_key");
        preferencesKeyMap.put("image_adjust_contrast", "menu_item_contrast_key");
        preferencesKeyMap.put("image_adjust_saturation", "menu_item_saturation_key");
        preferencesKeyMap.put("image_adjust_brightness", "menu_item_brightness_key");
        preferencesKeyMap.put("raider_lcd_extension", "menu_item_lcd_compensate_key");
        preferencesKeyMap.put("single_capture_flash_extension", "menu_item_flash_key");
        preferencesKeyMap.put("video_flash_extension", "menu_item_video_flash_key");
        preferencesKeyMap.put("gps_pref_show_dailog", "pref_show_dailog");
        preferencesKeyMap.put("meiwo_settings_key", "meiwo_settings_key");
        preferencesKeyMap.put("beauty_me_register_state", "beauty_me_register_state");
        preferencesKeyMap.put("effect_selected", "menu_item_effect_menu_pref");
        preferencesKeyMap.put("show_low_storage_toast_times", "show_low_storage_toast_times");
        // For these effect level entries the legacy fragment is reused unchanged as the new
        // persist name.
        preferencesKeyMap.put("EffectLevelParameter_zy-rixi", "EffectLevelParameter_zy-rixi");
        preferencesKeyMap.put("EffectLevelParameter_zy-fugu", "EffectLevelParameter_zy-fugu");
        preferencesKeyMap.put("EffectLevelParameter_zy-valencia", "EffectLevelParameter_zy-valencia");
        preferencesKeyMap.put("EffectLevelParameter_zy-laodianying", "EffectLevelParameter_zy-laodianying");
        preferencesKeyMap.put("EffectLevelParameter_zy-lianghong", "EffectLevelParameter_zy-lianghong");
        preferencesKeyMap.put("EffectLevelParameter_zy-yunduan", "EffectLevelParameter_zy-yunduan");
        preferencesKeyMap.put("EffectLevelParameter_zy-earlybird", "EffectLevelParameter_zy-earlybird");
        preferencesKeyMap.put("EffectLevelParameter_zy-nuanyangyang", "EffectLevelParameter_zy-nuanyangyang");
        preferencesKeyMap.put("EffectLevelParameter_zy-tianmeikeren", "EffectLevelParameter_zy-tianmeikeren");
        preferencesKeyMap.put("EffectLevelParameter_zy-meishimenghuan", "EffectLevelParameter_zy-meishimenghuan");
        preferencesKeyMap.put("EffectLevelParameter_zy-heibai", "EffectLevelParameter_zy-heibai");
        preferencesKeyMap.put("EffectLevelParameter_zy-xpro2", "EffectLevelParameter_zy-xpro2");
        preferencesKeyMap.put("EffectLevelParameter_zy-hudson", "EffectLevelParameter_zy-hudson");
        preferencesKeyMap.put("EffectLevelParameter_zy-myfair", "EffectLevelParameter_zy-myfair");
        preferencesKeyMap.put("EffectLevelParameter_zy-lofi", "EffectLevelParameter_zy-lofi");
        preferencesKeyMap.put("EffectLevelParameter_mph-huawei_monochrome",
                "EffectLevelParameter_mph-huawei_monochrome");
        preferencesKeyMap.put("EffectLevelParameter_mph-huawei_moriyama",
                "EffectLevelParameter_mph-huawei_moriyama");
        preferencesKeyMap.put("EffectLevelParameter_mph-huawei_graylevels",
                "EffectLevelParameter_mph-huawei_graylevels");
        preferencesKeyMap.put("EffectLevelParameter_mph-huawei_monochrome",
                "EffectLevelParameter_mph-huawei_monochrome");
        // The pro_*_state names are the group keys modeGroupStateMap returns, so legacy group
        // states migrate under the names persistModeGroupState writes.
        preferencesKeyMap.put("headset_plugin_hint", "headset_plugin_hint");
        preferencesKeyMap.put("restore_without_pause", "restore_without_pause");
        preferencesKeyMap.put("pro_photo_state", "pro_photo_state");
        preferencesKeyMap.put("pro_video_state", "pro_video_state");
        preferencesKeyMap.put("pro_black_white_state", "pro_black_white_state");
    }

    /**
     * Maps a mode class name to a group-state persist name shared by related modes;
     * persistModeGroupState stores the last used mode under it, and restoreOnAwhileApi2 reads the
     * photo group back.
     */
    private static Map<String, String> modeGroupStateMap = new HashMap<String, String>();
    static {
        // Photo-like modes share pro_photo_state, video-like modes pro_video_state and
        // black-and-white modes pro_black_white_state, so each group remembers one last mode per
        // camera and entry.
        modeGroupStateMap.put("com.huawei.camera2.mode.photo.PhotoMode", "pro_photo_state");
        modeGroupStateMap.put("com.huawei.camera2.mode.prophoto.ProPhotoMode", "pro_photo_state");
        modeGroupStateMap.put("com.huawei.camera2.mode.aperturephoto.AperturePhotoMode",
                "pro_photo_state");
        modeGroupStateMap.put("com.huawei.camera2.mode.beauty.BeautyMode", "pro_photo_state");
        modeGroupStateMap.put("com.huawei.camera2.mode.video.VideoMode", "pro_video_state");
        modeGroupStateMap.put("com.huawei.camera2.mode.provideo.ProVideoMode", "pro_video_state");
        modeGroupStateMap.put("com.huawei.camera2.mode.aperturevideo.ApertureVideoMode",
                "pro_video_state");
        modeGroupStateMap.put("com.huawei.camera2.mode.beautyvideo.BeautyVideoMode",
                "pro_video_state");
        modeGroupStateMap.put("com.huawei.camera2.mode.whiteblack.WhiteBlackMode",
                "pro_black_white_state");
        modeGroupStateMap.put("com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode",
                "pro_black_white_state");
        modeGroupStateMap.put("com.huawei.camera2.mode.aperturewhiteblack.ApertureWhiteBlackMode",
                "pro_black_white_state");
    }

    /**
     * Derives a new-scheme key from the markers inside a legacy key name. Example: oldKey
     * restore_when_exit_external_capture_intent_true_camera_id_1_menu_item_mute_key with
     * newKeyName mute_extension gives persist_till_exit|mute_extension|front|3rd.
     */
    private static String generateNewKey(String oldKey, String newKeyName) {
        StringBuffer sb = new StringBuffer();
        // These two legacy keys become the bare persist name, with no type prefix and no camera or
        // entry suffix.
        if (oldKey.equals("beauty_me_register_state")
                || oldKey.equals("meiwo_settings_key")) {
            sb.append(newKeyName);
            return sb.toString();
        }
        // add persist type
        if (oldKey.contains("keep_on_awhile")) {
            sb.append("persist_on_awhile");
        } else if (oldKey.contains("restore_when_exit")) {
            sb.append("persist_till_exit");
        } else {
            sb.append("persist_forever");
        }
        // add persist name
        sb.append("|").append(newKeyName);
        // add camera id
        if (oldKey.contains("camera_id_0")) {
            sb.append("|").append(
                    "back");
        } else if (oldKey.contains("camera_id_1")
                || oldKey.contains("menu_item_lcd_compensate_key")) {
            sb.append("|").append(
                    "front");
        }
        // add camera entry
        if (oldKey.contains("external_capture_intent_true")) {
            sb.append("|").append(
                    "3rd");
        } else if (oldKey.contains("external_capture_intent_false")) {
            sb.append("|").append(
                    "main");
        }
        return sb.toString();
    }

    /**
     * getPreferencesMap.
     *
     * @return map
     */
    public static Map<String, ?> getPreferencesMap() {
        // Returns null until init has created the default store; it covers only that store, not
        // the never-restore one.
        Map<String, ?> map = null;
        if (preferences != null) {
            map = preferences.getAll();
        }
        return map;
    }

    /**
     * write data for preferences
     * @param key key
     * @param value value
     */
    public static void writeString(String key, String value) {
        SharedPreferences preferenceInUse;
        // This form writes the key exactly as given, without generatePersistKey; a prebuilt key
        // starting with persist_never_restore lands in the same store the typed overloads pick for
        // that type.
        if (key.startsWith("persist_never_restore")) {
            preferenceInUse = noRestoredPreferences;
        } else {
            preferenceInUse = preferences;
        }
        // Before init the write is dropped silently.
        if (preferenceInUse == null) {
            return;
        }

        Editor editor = preferenceInUse.edit();
        editor.putString(key, value);
        // apply updates the in-memory map at once and writes to disk asynchronously.
        editor.apply();
    }

    /**
     * write data by preference
     * @param preferenceInput preferenceInput
     * @param type type
     * @param key key
     * @param cameraId cameraId
     * @param cameraEntryType cameraEntryType
     * @param value value
     */
    public static void writeString(SharedPreferences preferenceInput, String type, String key, int cameraId,
                                    int cameraEntryType, String value) {
        // get preference in use
        SharedPreferences preferenceInUse;
        // For persist_never_restore the caller's store is ignored and the shared never-restore
        // store is used instead.
        if ("persist_never_restore".equals(type)) {
            preferenceInUse = noRestoredPreferences;
        }
        else {
            preferenceInUse = preferenceInput;
        }
        if (preferenceInUse == null) {
            return;
        }

        // write key in api2 preference
        if (!"persist_never_restore".equals(type) && !api2SharedPrefencesNeedRestore.contains(preferenceInput)) {
            api2SharedPrefencesNeedRestore.add(preferenceInput);
        }

        String newKey = generatePersistKey(type, key, cameraId,
                cameraEntryType);
        Editor editor = preferenceInUse.edit();
        editor.putString(newKey, value);
        editor.apply();
        Log.d(TAG, String.format("writeString, newKey:%s, value:%s", newKey,
                value));
    }

    /**
     * write data by type
     * @param type type
     * @param key key
     * @param cameraId cameraId
     * @param cameraEntryType cameraEntryType
     * @param value value
     */
    public static void writeString(String type, String key, int cameraId, int cameraEntryType,
                                    String value) {
        // get preference in use
        SharedPreferences preferenceInUse;
        // Same routing as the store-taking overload, but the default store stands in for the
        // caller's store and nothing is registered.
        if ("persist_never_restore".equals(type)) {
            preferenceInUse = noRestoredPreferences;
        } else {
            preferenceInUse = preferences;
        }
        if (preferenceInUse == null) {
            return;
        }

        String newKey = generatePersistKey(type, key, cameraId,
                cameraEntryType);
        Editor editor = preferenceInUse.edit();
        editor.putString(newKey, value);
        editor.apply();
        Log.d(TAG, String.format("writeString, newKey:%s, value:%s", newKey,
                value));
    }

    /**
     * write data by type
     * @param type type
     * @param key key
     * @param value value
     */
    public static void writeString(String type, String key, String value) {
        // With camera 3 and entry 63 the key is just type|name; for example
        // writeString("persist_forever", "restore_without_pause", "false") stores
        // persist_forever|restore_without_pause.
        writeString(type, key, CAMERAID_ALL_SUPPORT,
                CAMERA_ENTRYTYPE_ALL_SUPPORT, value);
    }

    /**
     * write data by preference
     * @param preferenceInput preferenceInput
     * @param type type
     * @param key key
     * @param value value
     */
    public static void writeString(SharedPreferences preferenceInput, String type, String key, String value) {
        // Same shortcut as above, but written to the caller's store, which also gets registered
        // for restore.
        writeString(preferenceInput, type, key, CAMERAID_ALL_SUPPORT,
                CAMERA_ENTRYTYPE_ALL_SUPPORT, value);
    }

    /**
     * read data from preference
     * @param preferenceInput preferenceInput
     * @param type type
     * @param key key
     * @param cameraId cameraId
     * @param cameraEntryType camera enter type
     * @param defaultValue default value
     * @return string
     */
    public static String readString(SharedPreferences preferenceInput, String type, String key, int cameraId,
                                    int cameraEntryType, String defaultValue) {
        // get preference in use
        SharedPreferences preferenceInUse;
        if ("persist_never_restore".equals(type)) {
            preferenceInUse = noRestoredPreferences;
        }
        else {
            preferenceInUse = preferenceInput;
        }
        // Returns null, not defaultValue, when the chosen store does not exist yet, so a missing
        // init looks like a null default.
        if (preferenceInUse == null) {
            return null;
        }

        String newKey = generatePersistKey(type, key, cameraId,
                cameraEntryType);
        // getString throws ClassCastException when the stored value is not a String, for example
        // an Integer or Boolean copied by syncAllFromOldIfNeed; that case falls back to
        // defaultValue.
        try {
            return preferenceInUse.getString(newKey, defaultValue);
        } catch (Exception exception) {
            Log.e(TAG, "readString with default value share preference exception."
                    + exception.getMessage());
            return defaultValue;
        }
    }

    /**
     * read data by type
     * @param type type
     * @param key key
     * @param cameraId cameraId
     * @param cameraEntryType camera enter type
     * @param defaultValue default value
     * @return string
     */
    public static String readString(String type, String key, int cameraId, int cameraEntryType,
                                     String defaultValue) {
        // get preference in use
        SharedPreferences preferenceInUse;
        if ("persist_never_restore".equals(type)) {
            preferenceInUse = noRestoredPreferences;
        } else {
            preferenceInUse = preferences;
        }
        // Same null-before-init rule as the store-taking overload.
        if (preferenceInUse == null) {
            return null;
        }

        String newKey = generatePersistKey(type, key, cameraId,
                cameraEntryType);
        // A stored non-String value is logged and answered with defaultValue, as in the
        // store-taking overload.
        try {
            return preferenceInUse.getString(newKey, defaultValue);
        } catch (Exception exception) {
            Log.e(TAG, "readString share preference exception."
                    + exception.getMessage());
            return defaultValue;
        }
    }

    /**
     * read string by default values
     * @param type type
     * @param key key
     * @param defaultValue defaultValue
     * @return string
     */
    public static String readString(String type, String key, String defaultValue) {
        // Reads the type|name key that the three-argument writeString produces.
        return readString(type, key, CAMERAID_ALL_SUPPORT,
                CAMERA_ENTRYTYPE_ALL_SUPPORT, defaultValue);
    }

    /**
     * build the persist key from type, name, camera id and entry type
     * @param type type
     * @param key key
     * @param cameraId cameraId
     * @param cameraEntryType cameraEntryType
     * @return string
     */
    public static String generatePersistKey(String type, String key,
                                             int cameraId, int cameraEntryType) {
        // Reading and writing must build identical keys, so every typed accessor goes through
        // here. Example: type persist_on_awhile, key mode_name, camera 2, entry 48 gives
        // persist_on_awhile|mode_name|back|main.
        StringBuilder sb = new StringBuilder();
        // add persist type
        sb.append(type).append("|");
        // add persist name
        sb.append(key);
        // add camera id
        if (1 == cameraId) {
            // Only ids 1 (front) and 2 (back) add a suffix; any other id, including
            // CAMERAID_ALL_SUPPORT, yields a key shared by both cameras.
            sb.append("|").append(
                    "front");
        } else if (2 == cameraId) {
            sb.append("|").append(
                    "back");
        }
        // add camera entry
        if (CAMERA_ENTRYTYPE_ALL_SUPPORT != cameraEntryType) {
            // Any bit of 0x30 marks main, otherwise 3rd: 48 and 16 give main, while 15 gives 3rd
            // because 15 & 0x30 is 0.
            String cameraEntry = (cameraEntryType & 0x30) != 0 ?
                    "main" :
                    "3rd";
            sb.append("|").append(cameraEntry);
        }
        return sb.toString();
    }

    /**
     * read persisted camera id from store file
     *
     * @param lastCameraId default camera id
     * @param cameraEntryType camera enter type
     * @return string
     */
    public static String readPersistCameraId(int cameraEntryType, String lastCameraId) {
        // For entry 48 the key is persist_on_awhile|camera_id|main, with no camera suffix since
        // the id is the value. restoreOnAwhileApi2 skips camera_id keys, so this survives the
        // fifteen-minute restore.
        return readString("persist_on_awhile",
                "camera_id", CAMERAID_ALL_SUPPORT, // all support
                cameraEntryType, lastCameraId);
    }

    /**
     * @param cameraId cameraId
     * @param cameraEntryType camera enter type
     * @param lastMode default mode
     * @return string
     */
    public static String readPersistMode(int cameraId, int cameraEntryType, String lastMode) {
        // Unlike the camera id, the mode is kept per camera as well as per entry.
        return readString("persist_on_awhile",
                "mode_name", cameraId,
                cameraEntryType, lastMode);
    }

    /**
     * @param cameraEntryType camera enter type
     * @param lastCameraId default camera id
     * @return string
     */
    public static String readLastCameraId(int cameraEntryType, String lastCameraId) {
        // Kept separately from camera_id under the key last_camera_id, with the same per-entry
        // suffix.
        return readString("persist_on_awhile",
                "last_camera_id", CAMERAID_ALL_SUPPORT,
                cameraEntryType,lastCameraId);
    }

    /**
     * @param cameraEntryType camera enter type
     * @param lastCameraId lastCameraId
     */
    public static void writePersistCameraId(int cameraEntryType, String lastCameraId) {
        // Writes the key readPersistCameraId reads; the value is the id string, for example "0" or
        // "1".
        writeString("persist_on_awhile",
                "camera_id", CAMERAID_ALL_SUPPORT,
                cameraEntryType, lastCameraId);
    }

    /**
     * stored last camera id
     * @param cameraEntryType camera enter type
     * @param lastCameraId lastCameraId
     */
    public static void writeLastCameraId(int cameraEntryType, String lastCameraId) {
        // Writes the key readLastCameraId reads, keyed only by entry type like the current camera
        // id.
        writeString("persist_on_awhile",
                "last_camera_id", CAMERAID_ALL_SUPPORT,
                cameraEntryType, lastCameraId);
    }

    /**
     * @param cameraId cameraId
     * @param cameraEntryType camera enter type
     * @param mode mode
     */
    public static void writePersistMode(int cameraId, int cameraEntryType, String mode) {
        // only keep on awhile for main entry
        if ((cameraEntryType & 0x30) == 0) {
            return;
        }
        writeString("persist_on_awhile",
                "mode_name", cameraId,
                cameraEntryType, mode);
    }

    /**
     * @param cameraId cameraId
     * @param cameraEntryType camera entry type
     * @param type type
     * @return string
     */
    public static String readPersistModesInfo(int cameraId, int cameraEntryType, String type) {
        // Reads from the never-restore store with a null default, so null means nothing was stored
        // or init has not run.
        return readString("persist_never_restore", type, cameraId,
                cameraEntryType, null);
    }

    /**
     * @param cameraId cameraId
     * @param cameraEntryType cameraEntryType
     * @param panoramaModeInfo panoramaModeInfo
     * @param value value
     */
    public static void writePersistModesInfo(int cameraId, int cameraEntryType, String panoramaModeInfo,
                                             String value) {
        writeString("persist_never_restore", panoramaModeInfo, cameraId, cameraEntryType, value);
    }

    /**
     * @param cameraId cameraId
     * @param cameraEntryType cameraEntryType
     * @return string
     */
    public static String readSupportModes(int cameraId, int cameraEntryType) {
        // syncAllFromOldIfNeed treats the absence of support_modes for all four camera and entry
        // pairs it checks as the sign that migration has not yet happened.
        return readString("persist_never_restore",
                "support_modes", cameraId, cameraEntryType, null);
    }

    /**
     * @param cameraId cameraId
     * @param cameraEntryType cameraEntryType
     * @param value value
     */
    public static void writeSupportModes(int cameraId, int cameraEntryType, String value) {
        // Writing support_modes for any of those four camera and entry pairs ends future legacy
        // migration.
        writeString("persist_never_restore",
                "support_modes", cameraId, cameraEntryType, value);
    }

    /**
     * Remove relative key
     * @param type type
     * @param key key
     * @param cameraId cameraId
     * @param cameraEntryType cameraEntryType
     */
    public static void removeKey(String type, String key, int cameraId,
                           int cameraEntryType) {
        // get preference in use
        SharedPreferences preferenceInUse;
        // Routing and key building match writeString, so the arguments must equal those used when
        // the value was written or nothing is removed.
        if ("persist_never_restore".equals(type)) {
            preferenceInUse = noRestoredPreferences;
        }
        else {
            preferenceInUse = preferences;
        }
        if (preferenceInUse == null) {
            return;
        }
        String newKey = generatePersistKey(type, key, cameraId, cameraEntryType);
        Editor editor = preferenceInUse.edit();
        editor.remove(newKey);
        editor.apply();
    }

    /**
     * read persist model name
     * @param name name
     * @param cameraEntryType cameraEntryType
     * @return string
     */
    public static String getPersistNameByMode(String name, int cameraEntryType) {
        String persistName = name;
        // get camera id
        String previousCameraId = readPersistCameraId(cameraEntryType,
                "0");
        // "0" maps to id 2 (back suffix); any other string, including one that is not stored, maps
        // to 1 (front).
        int cameraId = "0".equals(previousCameraId)?
                2 : 1;

        // get mode name
        String modeName = PreferencesUtil.readPersistMode(cameraId, cameraEntryType, null);
        // Example: name flash, stored camera id "0" and a stored back mode PhotoMode class name
        // give flash_ followed by that class name; with no stored mode the name is returned
        // unchanged.
        if (null != modeName) {
            persistName = name + "_" + modeName;
        }
        return persistName;
    }

    /**
     * get default capture mode
     * @param isCameraIdBack true when the camera id is 1 (front)
     * @param cameraEntryType camera enter type
     * @return string
     */
    public static String getDefaultMode(boolean isCameraIdBack, int cameraEntryType) {
        // The flag picks the branch where entry 16 or 32 yields BeautyMode; entry 1 gives
        // VideoMode in both branches and everything else gives PhotoMode.
        if (isCameraIdBack) {
            switch (cameraEntryType) {
                case 1:
                    return "com.huawei.camera2.mode.video.VideoMode";
                case 16:
                case 32:
                    return "com.huawei.camera2.mode.beauty.BeautyMode";
                default:
                    return "com.huawei.camera2.mode.photo.PhotoMode";
            }
        } else {
            switch (cameraEntryType) {
                case 1:
                    return "com.huawei.camera2.mode.video.VideoMode";
                default:
                    return "com.huawei.camera2.mode.photo.PhotoMode";
            }
        }
    }

    /**
     * reset default mode
     * @param lastCameraId lastCameraId
     */
    public static void resetDefaultMode(String lastCameraId) {
        // Example: "0" gives id 2 and flag false, so PhotoMode is stored under
        // persist_on_awhile|mode_name|back|main; "1" gives id 1 and flag true, so BeautyMode is
        // stored under the front main key.
        int cameraId = "0"
                .equals(lastCameraId) ? 2
                : 1;
        boolean isCameraIdBack = (cameraId == 1 );
        // Entry 16 selects the 16/32 case, while writing with 48 passes the 0x30 check in
        // writePersistMode and makes the key end in main.
        String persistNewMode = getDefaultMode(isCameraIdBack, 16);
        int entryType = 48;
        writePersistMode(cameraId, entryType, persistNewMode);
    }

    /**
     * get default capture mode for front camera
     * @param isCameraIdBack true when the camera id is 1 (front)
     * @param cameraEntryType  camera enter type
     * @param activity the activity
     * @return the default capture mode
     */
    public static String getCustDefaultPhotoMode(boolean isCameraIdBack, int cameraEntryType,
            Context activity) {
        // Only a true flag with entry 16 or 32 and a non-null context consults
        // CustomConfigurationUtil; every other input returns null.
        if (isCameraIdBack) {
            switch (cameraEntryType) {
                case 16:
                case 32:
                    return activity != null ? CustomConfigurationUtil
                            .getDefaultPhotoModeForFrontCamera(activity) : null;
                default:
                    return null;
            }
        } else {
            return null;
        }
    }

    /**
     * restore data
     *
     * @param activity activity
     * @param mainUiController main ui controller to hide full screen view
     */
    public static void onCreate(final Activity activity, final UIController mainUiController) {
        // Both onCreate and onResume run the same check. Because restoreOnAwhile resets pause_time
        // to Long.MAX_VALUE, only the first of them after a long pause clears anything.
        restoreOnAwhileIfNeeded(activity, mainUiController);
    }

    /**
     * onResume
     * {@hide}
     * @param activity activity
     * @param mainUiController main ui controller to hide full screen view
     */
    public static void onResume(final Activity activity, final UIController mainUiController) {
        restoreOnAwhileIfNeeded(activity, mainUiController);
    }

    /**
     * store data when pause has come
     * {@hide}
     */
    public static void onPause() {
        // Till-exit keys are dropped before the pause bookkeeping is written. The pause time is
        // stored as persist_on_awhile|pause_time in the default store and read by
        // restoreOnAwhileIfNeeded.
        restoreOnExit();
        writeString("persist_forever", "restore_without_pause", "false");
        writeString("persist_on_awhile", "pause_time",
                String.valueOf(System.currentTimeMillis()));
    }

    private static void hideFullScreenView(final Activity activity, final UIController mainUiController) {
        // Posts the hide to the UI thread through ActivityUtil; a null controller makes the task a
        // no-op.
        ActivityUtil.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                if (mainUiController != null) {
                    mainUiController.hideFullScreenView();
                }
            }
        });
    }

    /**
     * {@hide}
     *
     * @param activity activity
     * @param mainUiController main ui controller to hide full screen view
     */
    public static void restoreOnAwhileIfNeeded(final Activity activity, final UIController mainUiController) {
        long now = System.currentTimeMillis();
        // A missing pause_time defaults to Long.MAX_VALUE, so now minus it is negative and nothing
        // is restored. Before init readString returns null here and Long.valueOf throws
        // NumberFormatException.
        long latestTime = Long.valueOf(readString("persist_on_awhile", "pause_time",
                String.valueOf(Long.MAX_VALUE)));
        // 900000 ms is fifteen minutes: a pause at T followed by a resume at T + 900000 restores,
        // while one at T + 899999 does not. The full screen view is hidden before the settings are
        // cleared.
        if (now - latestTime >= 900000L) {
            hideFullScreenView(activity, mainUiController);
            restoreOnAwhile(activity);
        }
    }

    /**
     * {@hide}
     */
    public static void init(Context context) {
        // Each store is created once and later calls keep the existing instance; preferences is
        // still appended to the restore list on every call.
        if (noRestoredPreferences == null) {
            noRestoredPreferences = context.getSharedPreferences(
                "noRestoredPreferences", Context.MODE_PRIVATE);
        }
        if (preferences == null) {
            preferences = context.getSharedPreferences(
                    "preferences", Context.MODE_PRIVATE);
        }
        if (oldPreferences == null) {
            oldPreferences = context.getSharedPreferences(
                    "com.huawei.camera_preferences", Context.MODE_PRIVATE);
        }
        if (wmSettingDataPreferences == null) {
        	wmSettingDataPreferences = context.getSharedPreferences(
                    "wmsharepreferencesettingdataname", Context.MODE_PRIVATE);
        }
        if (wmListDataPreferences == null) {
        	wmListDataPreferences = context.getSharedPreferences(
                    "wmsharepreferencelistdataname", Context.MODE_PRIVATE);
        }
        if (wmLogicDataPreferences == null) {
        	wmLogicDataPreferences = context.getSharedPreferences(
                    "wmsharepreferencelogicdataname", Context.MODE_PRIVATE);
        }
        if (wmShowRectDataPreferences == null) {
        	wmShowRectDataPreferences = context.getSharedPreferences(
                    "wmsharepreferenceshowrectdataname", Context.MODE_PRIVATE);
        }

        api2SharedPrefencesNeedRestore.add(preferences);
    }

    /**
     * {@hide}
     */
    public static void syncAllFromOldIfNeed() {
        // only sync when no camera mode saved, ensure happened only one time
        if (readSupportModes(2,
                48) == null
                && readSupportModes(2,
                        15) == null
                && readSupportModes(1,
                        48) == null
                && readSupportModes(1,
                        15) == null) {
        }
        else {
            // The empty branch above lets migration continue only when none of the four pairs
            // (cameras 2 and 1, entries 48 and 15) has support_modes stored; otherwise it returns
            // here.
            return;
        }

        // Needs init, since both oldPreferences and preferences are used directly.
        Map<String, ?> map = oldPreferences.getAll();
        Set<String> oldKeySet = map.keySet();
        Set<String> newKeySet = preferencesKeyMap.keySet();

        // sync data to new preference
        Editor editor = preferences.edit();
        // editor collects migrated values for the new store and newEditor deletes keep_on_awhile
        // keys from the legacy store; neither takes effect until the commits at the end.
        Editor newEditor = oldPreferences.edit();

        for (String oldKey : oldKeySet) {
            String newKey = null;
            // Legacy on-awhile values are discarded rather than migrated.
            if (oldKey.contains("keep_on_awhile")) {
                // data saved on awhile, delete it
                newEditor.remove(oldKey);
                continue;
            }

            // Scans the name map until a fragment is contained in the legacy key; the first match
            // in HashMap iteration order picks the new name, and the break below ends the scan
            // once newKey is set.
            for (String newKeyName : newKeySet) {
                String data = preferencesKeyMap.get(newKeyName);
                if (oldKey.contains(data)) {
                    newKey = generateNewKey(oldKey, newKeyName);
                }
                else if (oldKey.equals("pref_camera_rapid_capture_key")) {
                    // The rapid capture key has no map entry; as soon as a scanned fragment does
                    // not match it, it is migrated to
                    // persist_forever|rapid_setting_extension|back|main.
                    StringBuffer sb = new StringBuffer();
                    sb.append("persist_forever");
                    sb.append("|").append("rapid_setting_extension");
                    sb.append("|").append("back");
                    sb.append("|").append("main");
                    newKey = sb.toString();
                }
                else if (oldKey.equals("menu_long_press_burst_key")) {
                    // The long press burst key is converted rather than copied: an old value of
                    // off becomes focus under persist_forever|long_press_extension|back|main, any
                    // other value writes nothing, and the break ends the scan either way.
                    StringBuffer sb = new StringBuffer();
                    sb.append("persist_forever");
                    sb.append("|").append("long_press_extension");
                    sb.append("|").append("back");
                    sb.append("|").append("main");
                    String captureMode = sb.toString();
                    if (map.get(oldKey).equals("off")) {
                        editor.putString(captureMode, "focus");
                    }
                    break;
                }else {
                    // A legacy key matching no fragment reaches this continue for every entry, so
                    // it is neither migrated nor removed.
                    continue;
                }
                if (newKey == null) {
                    continue;
                }

                // write new data
                Object data2 = map.get(oldKey);
                Log.d(TAG, "oldkey = " + oldKey + " , newkey = " + newKey + ",value = " + data2);
                // Values keep their type: String, Integer and Boolean use the matching put, and
                // any other type is only logged.
                if (data2 instanceof String) {
                    editor.putString(newKey, (String) data2);
                }
                else if (data2 instanceof Integer) {
                    editor.putInt(newKey, (Integer) data2);
                }
                else if (data2 instanceof Boolean) {
                    editor.putBoolean(newKey, (Boolean) data2);
                }
                else {
                    Log.e(TAG, " error");
                }
            if (newKey != null){
                break;
             }
          }
        }
        // commit writes synchronously, so migrated values and legacy removals are on disk before
        // the method returns.
        editor.commit();
        newEditor.commit();
    }

    /**
     * Clears on-awhile state in the registered stores, then in the legacy store, and finally
     * resets pause_time to Long.MAX_VALUE. The reset stops later onCreate or onResume calls from
     * restoring again until the next onPause writes a real time.
     */
    private static void restoreOnAwhile(Activity activity) {
        Log.d(TAG, "restoreOnAwhile");
        /* camera2.0 extension */
        restoreOnAwhileApi2(activity);

        /* camera1 restore */
        restoreOnAwhileApi1(activity);

        // reset pause time
        writeString("persist_on_awhile", "pause_time",
                    String.valueOf(Long.MAX_VALUE));
    }

    private static void restoreOnAwhileApi2(Activity activity) {
        // isMainEntry
        int cameraEntryType = ActivityUtil.getCameraEntryType(activity);
        // True only when no bit above the low four is set: 15 gives true, while 48 gives false
        // because 48 & 0xf is 0. When true, flash and lcd keys are also cleared.
        boolean isMainEntry = (cameraEntryType & 0xf) == cameraEntryType;

        /* camera2.0 extension */
        for(SharedPreferences preferencesAPI2 : api2SharedPrefencesNeedRestore) {
            Editor editor = preferencesAPI2.edit();
            Map<String, ?> map = preferencesAPI2.getAll();
            Set<String> keySet = map.keySet();

            for (String key : keySet) {
                // camera id is not restored here
                if (key.contains("camera_id")) {
                    continue;
                }

                boolean needRemove = false;
                // Every on-awhile key is cleared, including persist_on_awhile|pause_time, which
                // restoreOnAwhile rewrites afterwards.
                if (key.contains("persist_on_awhile")
                        || (key.contains("single_capture_flash_extension") && isMainEntry)
                        || (key.contains("video_flash_extension") && isMainEntry)
                        || (key.contains("raider_lcd_extension") && isMainEntry) ) {
                    needRemove = true;
                }
                if(!needRemove) {
                    continue;
                }

                // On a force-touch launch, isAPI2KeyNeedRestore is false for mode_name and
                // camera_id keys without 3rd, so the last mode is kept while other on-awhile keys
                // are still cleared.
                if (ActivityUtil.isCalledFromForceTouch(activity
                                .getIntent())) {
                    if (!isAPI2KeyNeedRestore(key)) {
                        Log.d(TAG, "enter camera from force touch,not restore camera id and capture mode");
                        continue;
                    }
                }

                // The back main mode falls back to the last photo-group mode:
                // persistModeGroupState with PhotoMode, camera "0" and entry 48 writes
                // persist_forever|pro_photo_state|back|main, and that value replaces the mode
                // here. With nothing stored, the mode key is removed.
                if ("persist_on_awhile|mode_name|back|main".equals(key)) {
                    String valueBeforeLongpress = PreferencesUtil.preferences.getString(
                            "persist_forever|pro_photo_state|back|main", null);
                    if (valueBeforeLongpress != null) {
                        editor.putString(key, valueBeforeLongpress);
                    } else {
                        editor.remove(key);
                    }
                } else {
                    editor.remove(key);
                }
            }
            editor.apply();
            editor.commit();
        }
    }

    private static boolean isAPI2KeyNeedRestore(String key) {
        // Example: persist_on_awhile|mode_name|back|main gives false (kept on force touch), the
        // same key ending in 3rd gives true, and any key without camera_id or mode_name gives
        // true.
        return !(key.contains("camera_id") || key.contains("mode_name")) || key.contains("3rd");
    }

    private static boolean isAPI1KeyNeedRestore(String key) {
        // Legacy counterpart of isAPI2KeyNeedRestore: camera id and capture mode keys are kept
        // unless they carry an external capture or video intent true marker.
        return !(key.contains("menu_item_camera_id_key") ||
                key.contains("menu_item_capture_mode_key")) ||
                 key.contains("external_capture_intent_true") ||
                 key.contains("external_video_intent_true");
    }

    /**
     * Clears the watermark list, logic and show-rect stores first, then the legacy on-awhile keys,
     * with the same force-touch and back-mode rules as restoreOnAwhileApi2 but in legacy key
     * names.
     */
    private static void restoreOnAwhileApi1(Activity activity) {
        // isMainEntry
        int cameraEntryType = ActivityUtil.getCameraEntryType(activity);
        // Same low-four-bit test as in restoreOnAwhileApi2; when true, the legacy lcd compensation
        // keys are cleared too.
        boolean isMainEntry = (cameraEntryType & 0xf) == cameraEntryType;

        // restore watermark user cache data (setting dialog to watermark)
        restoreWatermarkUserCacheData(activity);

        // reset data in camera1 preference
        Editor editor = oldPreferences.edit();

        Map<String, ?> map = oldPreferences.getAll();
        Set<String> keySet = map.keySet();

        for (String key : keySet) {
            // camera id is not restored here
            if (key.contains("menu_item_camera_id_key")) {
                continue;
            }

            // check if contains key
            if (key.contains("keep_on_awhile")
                    || (key.contains("menu_item_lcd_compensate_key") && isMainEntry)) {
                // On a force-touch launch, isAPI1KeyNeedRestore keeps camera id and capture mode
                // keys unless they carry an external intent true marker.
                if (ActivityUtil.isCalledFromForceTouch(activity
                                .getIntent())) {
                    if (!isAPI1KeyNeedRestore(key)) {
                        Log.d(TAG, "enter camera from force touch,not restore camera id and capture mode");
                        continue;
                    }
                }

                // Legacy form of the back main mode key; it falls back to the stored legacy
                // pro_photo_state value for the back camera, or is removed when none exists.
                if ("keep_on_awhile_external_capture_intent_false_camera_id_0_menu_item_capture_mode_key"
                        .equals(key)) {
                    String valueBeforeLongpress = oldPreferences.getString(
                            "external_capture_intent_false_camera_id_0_pro_photo_state",
                            null);
                    if (valueBeforeLongpress != null) {
                        editor.putString(key, valueBeforeLongpress);
                    } else {
                        editor.remove(key);
                    }
                } else {
                    editor.remove(key);
                }
            }
        }
        editor.apply();
        editor.commit();
    }

    /**
     * Registered stores lose their persist_till_exit keys and the legacy store its
     * restore_when_exit keys; this needs init, since oldPreferences is used without a null check.
     */
    private static void restoreOnExit() {
        /* camera2.0 extension */
        for (SharedPreferences preferencesAPI2 : api2SharedPrefencesNeedRestore) {
            restoreOnExitImpl(preferencesAPI2, "persist_till_exit");
        }

        /* camera1 restore */
        restoreOnExitImpl(oldPreferences, "restore_when_exit");
    }

    /**
     * The match is a plain substring test, so any key with restoreKey anywhere in it is removed,
     * for example persist_till_exit|mute_extension|front.
     */
    private static void restoreOnExitImpl(SharedPreferences preferencesParam, String restoreKey) {
        Editor editor = preferencesParam.edit();
        Map<String, ?> map = preferencesParam.getAll();
        Set<String> set = map.keySet();

        for (String key : set) {
            if (key.contains(restoreKey)) {
                editor.remove(key);
            }
        }
        editor.apply();
        editor.commit();
    }

    /**
     * {@hide}
     *
     * @param context context
     */
    public static void restore(Context context) {
        /* camera2.0 extension */
        for (SharedPreferences preferencesAPI2 : api2SharedPrefencesNeedRestore) {
            // Every registered store is emptied completely, whatever its persist types; init does
            // not register the never-restore store.
            preferencesAPI2.edit().clear().apply();
        }

        /* camera1 restore */
        if (oldPreferences != null) {
            // The legacy store is fully cleared, which also removes its keep_on_awhile and
            // restore_when_exit keys.
            oldPreferences.edit().clear().apply();
        }

        /* watermark user cache data restore */
        if (wmSettingDataPreferences != null) {
            // The setting-data store is cleared only here; the other watermark stores are cleared
            // by the call below.
            wmSettingDataPreferences.edit().clear().apply();
        }
        restoreWatermarkUserCacheData(context);
    }

    /**
     * {@hide}
     *
     * @param context context
     */
    public static void restoreWatermarkUserCacheData(Context context) {
        // Each store is skipped when init has not created it, while the WatermarkDelegate call
        // below always runs.
        if (wmListDataPreferences != null) {
            wmListDataPreferences.edit().clear().apply();
        }
        if (wmLogicDataPreferences != null) {
            wmLogicDataPreferences.edit().clear().apply();
        }
        if (wmShowRectDataPreferences != null) {
            wmShowRectDataPreferences.edit().clear().apply();
        }
        // Besides the three stores above, the watermark user cache and setting data are cleared
        // through WatermarkDelegate with the given context.
        WatermarkDelegate.clearAllUserCacheAndSettingData(context);
    }

    /**
     * {@hide}
     *
     * @param context
     *            context
     * @return true or false
     */
    public static boolean hasLowBatteryDialogShown(Context context) {
        // Uses the default shared preferences, which are not among the stores created in init, so
        // restore does not reset this flag.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Stored as the string "true" or "false"; a missing value or any other text reads as
        // false.
        String stringState = prefs.getString("low_battery_dialog_has_show",
                "false");
        return "true".equals(stringState);
    }

    /**
     * {@hide}
     *
     * @param context
     *            context
     * @param hasShown
     *            true or false
     */
    public static void setLowBatteryDialogHasShownFlag(Context context, boolean hasShown) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The string form matches what hasLowBatteryDialogShown compares against.
        editor.putString("low_battery_dialog_has_show",
                hasShown ? "true" : "false");
        editor.apply();
    }

    /**
     * Get the modeGroupState in preference.
     * @param modeClassName modeClassName
     * @param cameraId cameraId
     * @param cameraEntryType cameraEntryType
     * @return result
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("DB_DUPLICATE_BRANCHES")
    public static String getModeGroupState(String modeClassName, String cameraId, int cameraEntryType) {
       // "1" maps to id 1 (front); any other value, including null, maps to 2 (back).
       int previousCameraId = "1"
               .equals(cameraId) ?
               1 : 2;
       // Example: BeautyMode with camera "0" and entry 48 reads
       // persist_forever|pro_photo_state|back|main, the key persistModeGroupState writes for that
       // group.
       return PreferencesUtil.readString("persist_forever",
                        getModeGroupStateKey(modeClassName), previousCameraId,
                        cameraEntryType,
                        null);

    }

    private static String getModeGroupStateKey(String modeClassName) {
        // Returns null for a class not in modeGroupStateMap.
        return modeGroupStateMap.get(modeClassName);
    }

    /**
     * Persist the state in mode group in preference.
     * @param modeClassName modeClassName
     * @param activity activity
     */
    public static void persistModeGroupState(String modeClassName, Context activity) {
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        int cameraEntryType = ActivityUtil.getCameraEntryType((Activity) activity);
        // A missing persisted camera id defaults to "0", which maps below to the back camera.
        String previousCameraId = PreferencesUtil.readPersistCameraId(cameraEntryType, "0");
        int cameraId = "1"
                .equals(previousCameraId) ?
                1 : 2;
        // Example: VideoMode with camera "0" and entry 48 stores the VideoMode class name under
        // persist_forever|pro_video_state|back|main.
        PreferencesUtil.writeString("persist_forever",
                getModeGroupStateKey(modeClassName), cameraId,
                cameraEntryType,
                modeClassName);

    }
}
