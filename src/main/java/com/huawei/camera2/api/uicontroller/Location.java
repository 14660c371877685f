package com.huawei.camera2.api.uicontroller;

/**
 * Different modes, however, may have different mode-specific views
 * implementations, which call for a separate interpretation of the
 * <code>Location</code>.
 *
 */
public enum Location {
    /**
     * TabBar.
     */
    TAB_BAR,

    /**
     * Tips.
     */
    TIPS,

    /**
     * Tips on screen.
     */
    TIPSSCREEN,

    /**
     * IndicatorBar.
     */
    INDICATOR_BAR,

    /**
     * PreviewAreaView.
     */
    PREVIEW_AREA,

    /**
     * FullCenterAreaView.
     */
    FULL_CENTER_AREA,

    /**
     * CaptureStateBar.
     */
    CAPTURE_STATE_BAR,

    /**
     * EffectBar.
     */
    EFFECT_BAR,

    /**
     * ManualButtonArea.
     */
    MANUAL_BUTTON_AREA,

    /**
     * ProMenu.
     */
    PRO_MENU,

    /**
     * ControlBar.
     */
    CONTROL_BAR,

    /**
     * Center Button Area.
     */
    CENTER_BUTTON_AREA,

    /**
     * Curve Bar.
     */
    CURVE_BAR,

    /**
     * Settings Menu.
     */
    SETTINGS_MENU,
}
