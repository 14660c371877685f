/*
 * Ranks menu items by enum declaration order, so inserting, removing or moving a constant shifts
 * the rank of every constant after it.
 */
package com.huawei.camera2.utils.constant;

/**
 * Ranks of the items in the app's menus: an item's rank is the ordinal of its constant.
 */
public class UiRankConstant {
    /**
     * The settings menu from top to bottom. The general group comes first; the items after
     * GROUP_TITLE_ADVANCE belong to the current mode (capture or video settings).
     */
    public enum SettingsMenu {
        /**
         * Group titles take ranks like items: this one is 0, GROUP_TITLE_ADVANCE is 9, and OIS,
         * the last, is 26.
         */
        GROUP_TITLE_GENERAL,
        LOCATION,
        ASSISTANT_LINE,
        HORIZONTAL_LEVEL,
        MUTE,
        VOLUME_KEY,
        LONG_PRESS,
        RAPID_CAPTURE,
        PREFER_STORAGE_PATH,
        GROUP_TITLE_ADVANCE,
        RESOLUTION,
        TIMER,
        VOICE_CAPTURE,
        TOUCH_CAPTURE,
        SMILE_CAPTURE,
        TARGET_TRACKING,
        MEIWO,
        AUTO_WATERMARK,
        RAW,
        MIRROR,
        FLASH_ASSIST_FOCUS,
        IMAGE_ADJUST,
        COLOR_MODE,
        ISO,
        WHITE_BALANCE,
        VIDEO_STABILIZER,
        OIS
    }

    private UiRankConstant() {
    }
}
