/*
 * Holds one mode's settings as public mutable fields, which callers set directly since nothing
 * here checks them. getName reports modeName as the configuration item name, and getNextTargetMode
 * reports proSwitchMode. The nested ShutterButtonDrawable bundles a background, a foreground and
 * an animation flag into a fixed value, held separately for the preview and capturing shutter
 * states.
 */
package com.huawei.camera2.api.plugin.configuration;

import android.graphics.drawable.Drawable;

import com.huawei.camera2.api.plugin.constant.ModeType;

/**
 * mode configuration declaration
 *
 */

public class ModeConfiguration implements ConfigurationItem {
    /**
     * Starts null, so getName returns null until a mode name is assigned.
     */
    public String modeName = null;
    public ModeType modeType = null;
    /**
     * Both stay 0 unless set, while FunctionConfiguration starts its fields of the same names at 3
     * and 63.
     */
    public int supportedCamera = 0;
    public int supportedEntryType = 0;
    public boolean isProMode = false;
    public boolean isModeGroup = false;
    public String modeGroupName = null;
    public boolean showModeIndicator = true;
    public boolean showInModeMenu = true;
    public Drawable modeIcon;
    public int modeIconId;
    public int modeTitleId;
    public String modeTitle;
    public String modeDesc;
    public int frontRank;
    public int backRank;
    public ShutterButtonDrawable shutterButtonPreviewDrawable;
    public String shutterButtonPreviewDescription;
    public ShutterButtonDrawable shutterButtonCapturingDrawable;
    public String shutterButtonCapturingDescription;
    public String proSwitchMode;
    public String backToModeName;
    public boolean isHidden = false;

    @Override
    public String getName() {
        return modeName;
    }

    /**
     * Reads proSwitchMode directly, so it returns null until that field is set.
     */
    public String getNextTargetMode() {
        return proSwitchMode;
    }

    /**
     * The parameters for the shutterbutton.
     */
    public static class ShutterButtonDrawable {
        /**
         * The background drawable.
         */
        public final Drawable background;

        /**
         * The foreground drawable.
         */
        public final Drawable foreground;

        /**
         * Should do animation or not.
         */
        public final boolean doSwitchAnimation;

        /**
         * Constructor.
         *
         * @param bg background drawable
         * @param fg foreground drawable
         * @param animation should do switch animation or not
         */
        public ShutterButtonDrawable(Drawable bg, Drawable fg, boolean animation) {
            // All three fields are final, so changing any drawable or the flag needs a new
            // instance.
            background = bg;
            foreground = fg;
            doSwitchAnimation = animation;
        }
    }
}
