package com.huawei.camera2.api.plugin.configuration;

import android.graphics.drawable.Drawable;

/**
 * interface of the range configuration
 *
 */

public interface RangeConfiguration extends MenuConfiguration {
    /**
     * interface of the listener for animation change of the range configuration
     */
    interface AnimationChangedListener {
        /**
         * call after animation changed
         *
         * @param value int value
         */
        void onAnimationChanged(int value);
    }

    /**
     * interface of the showValueListener for animation change of the range configuration
     */
    interface ShownValueListener {
        /**
         * get the value to be shown
         *
         * @param value float value
         * @return The value to be shown
         */
        String getShowValue(float value);
    }

    /**
     * the type of the RangeConfiguration
     */
    enum Type {
        /**
         * getType() returns one of these. Inserting a constant before the end shifts ordinal() of
         * the later ones, which changes anything stored or compared by ordinal.
         */
        SEEK_BAR_ITEM,
        /**
         * A different enum from OptionConfiguration.Type, so this never equals
         * OptionConfiguration.Type.WAVE_BAR, even though the names look alike.
         */
        WAVE_BAR_ITEM,
        VERTICAL_SEEK_BAR_ITEM,
        FOLDABLE_HORIZONTAL_SEEK_BAR_ITEM,
        /**
         * Renaming any constant changes name() and toString(), and Type.valueOf with the old
         * string then throws IllegalArgumentException.
         */
        HORIZONTAL_SEEK_BAR_ITEM
    }

    /**
     * get the RangeConfiguration type
     *
     * @return the type of the RangeConfiguration
     */
    Type getType();

    /**
     * get the minus drawable to be shown
     *
     * @return the minus drawable
     */
    Drawable getMinusDrawable();

    /**
     * get the progress drawable to be shown
     *
     * @return the progress drawable
     */
    Drawable getProgressDrawable();

    /**
     * get the plus drawable to be shown
     *
     * @return the plus drawable
     */
    Drawable getPlusDrawable();

    /**
     * get the Thumb drawable to be shown
     *
     * @return the drawable to view the seekbar value
     */
    Drawable getThumbDrawable();

    /**
     * Get the stretched direction
     *
     * @return return width or height
     */
    boolean getStretchByWidth();

    /**
     * get the seek bar diff value
     *
     * @return seekBarDiffValue the seek bar diff value
     */
    String getSeekBarDiffValue();

    /**
     * get the plus string to be shown
     *
     * @return the plus string
     */
    String getPlusString();

    /**
     * get the plus description to be shown
     *
     * @return the plus description
     */
    String getPlusDescription();

    /**
     * get the minus string to be shown
     *
     * @return the minus string
     */
    String getMinusString();

    /**
     * get the minus description to be shown
     *
     * @return the minus description
     */
    String getMinusDescription();

    /**
     * get the value description to be shown
     *
     * @return the value description
     */
    String getValueDescription();

    /**
     * get the value description type to be shown
     *
     * @return  SEEK_BAR_PERMANENT_SHOW/FOLLOW_TOUCH_SHOW/MARK_SHOW
     */
    int getValueDescriptionType();

    /**
     * Get thumb visible
     *
     * @return The visible of thumb when move seekBar
     */
    boolean getValueVisible();

    /**
     * Get level visible
     *
     * @return The visible of level
     */
    boolean getLevelVisibility();

    /**
     * Get tip visible
     *
     * @return The visible of tip when move seekBar
     */
    boolean getTipVisibility();

    /**
     * get the dynamic seekbar step value
     *
     * @return the seekbar step value
     */
    String getSeekBarStepValue();

    /**
     * get the seekbar min size
     *
     * @return the seekbar min size
     */
    String getSeekBarMinSize();

    /**
     * get the seekbar mid size
     *
     * @return the seekbar mid size
     */
    String getSeekBarMidSize();

    /**
     * get the seekbar max size
     *
     * @return the seekbar max size
     */
    String getSeekBarMaxSize();

    /**
     * get the IsAlwaysShow
     *
     * @return true: always show, false: show only when seek bar been touched
     */
    boolean getIsAlwaysShow();

    /**
     * get seekbar min max ui type
     *
     * @return MIN_MAX_UI_TYPE_NONE, MIN_MAX_UI_TYPE_COMMON, MIN_MAX_UI_TYPE_CONTRACTWAVE
     */
    int getMinMaxUiType();

    /**
     * change the value to the text value to be shown
     *
     * @param value float value input
     * @return the value string
     */
    String getShowValue(final float value);

    /**
     * callback when some animation is changed
     *
     * @param animationValue the animation value
     */
    void onSeekBarAnimationChanged(int animationValue);

    /**
     * set some extra information to the configuration
     *
     * @param info the extra information
     */
    void setExtraInfo(String info);
}
