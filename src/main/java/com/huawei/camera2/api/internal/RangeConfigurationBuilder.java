/*
 * Collects the settings for one range (seek bar) menu item through chained setters and turns them
 * into a RangeConfigurationImpl. Each setter stores one value and returns the same builder. Name,
 * preferences, camera and entry-type settings live in fields declared in ConfigurationBuilderBase
 * and are read back at build time. The three build methods, seekBar, verticalSeekBar and
 * horizontalSeekBar, differ only in the Type they pass. The builder keeps its state after a build,
 * so it can produce several configurations with the same settings. A setter called later affects
 * only configurations built after it.
 */
package com.huawei.camera2.api.internal;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.api.uicontroller.Location;

public class RangeConfigurationBuilder extends ConfigurationBuilderBase {
    protected boolean alwaysShow;
    protected RangeConfiguration.AnimationChangedListener animationChangedListener;
    protected String defaultValue;

    protected String extraInfo;

    private MenuConfigurationService menuConfigurationService;

    protected String minusDescription;

    protected String minusString;
    /**
     * The default is "persist_forever", and RangeConfigurationImpl treats every value except
     * "persist_never" as persisting. So a builder that never calls persistType() yields a
     * configuration that reads from and writes to preferences.
     */
    protected String persistType = "persist_forever";

    protected String plusDescription;

    protected String plusString;

    /**
     * The rank starts at 0 and is passed as the first constructor argument. RangeConfigurationImpl
     * keeps it in a final field, so it is fixed once built.
     */
    private int rank;

    protected String seekBarDiffValue;
    /**
     * This is the only boolean option here that defaults to true. It is forwarded unchanged and
     * returned by getFadeAbility.
     */
    protected boolean seekBarFadeAbility = true;
    protected boolean seekBarLevelVisibility;
    protected String seekBarMaxValue;
    protected String seekBarMidValue;
    /**
     * The default of 2 is forwarded unchanged and returned by getMinMaxUiType.
     */
    protected int seekBarMinMaxUiType = 2;
    protected String seekBarMinValue;
    protected Drawable seekBarMinusDrawable;
    protected Drawable seekBarPlusDrawable;
    protected Drawable seekBarProgressDrawable;
    protected String seekBarStepValue;
    protected Drawable seekBarThumbDrawable;
    protected boolean seekBarTipVisibility = false;
    protected RangeConfiguration.ShownValueListener shownValueListener;
    protected boolean stretchByWidth = false;
    protected String title;
    protected MenuConfiguration.ValueChangedListener valueChangedListener;
    protected String valueDescription;
    protected int valueDescriptionType;
    protected boolean valueVisible;

    public RangeConfigurationBuilder() {
        this.rank = 0;
    }

    /**
     * Each call returns a fresh builder, so separate items share no builder state.
     */
    public static RangeConfigurationBuilder builder() {
        return new RangeConfigurationBuilder();
    }

    public RangeConfigurationBuilder alwaysShow(boolean alwaysShow) {
        this.alwaysShow = alwaysShow;
        return this;
    }

    /**
     * This value only takes effect when distinguishMode is true. It is then combined with the name
     * through PreferencesUtil.getPersistNameByMode, giving each entry type its own stored value.
     */
    public RangeConfigurationBuilder currentEntryType(int currentEntryType) {
        this.currentEntryType = currentEntryType;
        return this;
    }

    public RangeConfigurationBuilder defaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    /**
     * When true, the built configuration reads and writes its value under a per-entry-type key
     * instead of the plain name key.
     */
    public RangeConfigurationBuilder distinguishMode(boolean distinguishMode) {
        this.distinguishMode = distinguishMode;
        return this;
    }

    /**
     * Unlike the other two build methods, this one takes the Type from the caller. The arguments
     * match the RangeConfigurationImpl constructor by position, and many are Strings, so swapping
     * two still compiles but mixes up values. For example, seekBarMinValue feeds the constructor's
     * seekBarMinSize parameter.
     */
    public RangeConfiguration horizontalSeekBar(Location location, RangeConfiguration.Type type) {
        RangeConfiguration configuration = new RangeConfigurationImpl(this.rank, location, type, this.name, this.extraInfo, this.persistType, this.supportedCamera, this.supportedEntryType, this.distinguishMode, this.currentEntryType, this.preferences, this.title, this.defaultValue, this.valueChangedListener, this.animationChangedListener, this.shownValueListener, this.seekBarMinValue, this.seekBarMidValue, this.seekBarMaxValue, this.seekBarStepValue, this.seekBarDiffValue, this.seekBarProgressDrawable, this.seekBarMinusDrawable, this.seekBarPlusDrawable, this.minusString, this.plusString, this.minusDescription, this.plusDescription, this.valueDescription, this.valueDescriptionType, this.seekBarThumbDrawable, this.seekBarMinMaxUiType, this.seekBarTipVisibility, this.seekBarLevelVisibility, this.seekBarFadeAbility, this.stretchByWidth, this.menuConfigurationService, this.valueVisible, this.alwaysShow);
        // With false, RangeConfigurationImpl.updateSelection skips update(), so no change
        // listeners are called. None could be registered on a freshly built object anyway.
        configuration.updateSelection(false);
        return configuration;
    }

    public RangeConfigurationBuilder menuConfigurationService(MenuConfigurationService menuConfigurationService) {
        this.menuConfigurationService = menuConfigurationService;
        return this;
    }

    public RangeConfigurationBuilder minusDescription(String minusDescription) {
        this.minusDescription = minusDescription;
        return this;
    }

    public RangeConfigurationBuilder minusString(String minusString) {
        this.minusString = minusString;
        return this;
    }

    /**
     * The name is the base of the preference key. The built configuration stores under the name
     * alone, or under the name plus "_" and the extra info when extra info is set.
     */
    public RangeConfigurationBuilder name(String name) {
        this.name = name;
        return this;
    }

    /**
     * This listener is stored as valueChangedListener. RangeConfigurationImpl calls it from
     * changeValue after persisting, but not from setValue.
     */
    public RangeConfigurationBuilder optionChangeListener(MenuConfiguration.ValueChangedListener valueChangedListener) {
        this.valueChangedListener = valueChangedListener;
        return this;
    }

    /**
     * Passing "persist_never" makes the built configuration return the default on every read and
     * skip writing in changeValue.
     */
    public RangeConfigurationBuilder persistType(String persistType) {
        this.persistType = persistType;
        return this;
    }

    public RangeConfigurationBuilder plusDescription(String plusDescription) {
        this.plusDescription = plusDescription;
        return this;
    }

    public RangeConfigurationBuilder plusString(String plusString) {
        this.plusString = plusString;
        return this;
    }

    /**
     * These preferences are handed to PreferencesUtil for every read and write of the item's
     * value.
     */
    public RangeConfigurationBuilder preferences(SharedPreferences preferences) {
        this.preferences = preferences;
        return this;
    }

    public RangeConfigurationBuilder rank(int rank) {
        this.rank = rank;
        return this;
    }

    /**
     * This builds a SEEK_BAR_ITEM. The stored value is read from preferences during construction,
     * so preferences, name and persist type must be set before this call.
     */
    public RangeConfiguration seekBar(Location location) {
        RangeConfiguration configuration = new RangeConfigurationImpl(this.rank, location, RangeConfiguration.Type.SEEK_BAR_ITEM, this.name, this.extraInfo, this.persistType, this.supportedCamera, this.supportedEntryType, this.distinguishMode, this.currentEntryType, this.preferences, this.title, this.defaultValue, this.valueChangedListener, this.animationChangedListener, this.shownValueListener, this.seekBarMinValue, this.seekBarMidValue, this.seekBarMaxValue, this.seekBarStepValue, this.seekBarDiffValue, this.seekBarProgressDrawable, this.seekBarMinusDrawable, this.seekBarPlusDrawable, this.minusString, this.plusString, this.minusDescription, this.plusDescription, this.valueDescription, this.valueDescriptionType, this.seekBarThumbDrawable, this.seekBarMinMaxUiType, this.seekBarTipVisibility, this.seekBarLevelVisibility, this.seekBarFadeAbility, this.stretchByWidth, this.menuConfigurationService, this.valueVisible, this.alwaysShow);
        configuration.updateSelection(false);
        return configuration;
    }

    /**
     * Min, mid, max, step and diff values stay Strings all the way through. RangeConfigurationImpl
     * returns them unparsed.
     */
    public RangeConfigurationBuilder seekBarDiffValue(String seekBarDiffValue) {
        this.seekBarDiffValue = seekBarDiffValue;
        return this;
    }

    public RangeConfigurationBuilder seekBarFadeAbility(boolean seekBarFadeAbility) {
        this.seekBarFadeAbility = seekBarFadeAbility;
        return this;
    }

    public RangeConfigurationBuilder seekBarLevelVisibility(boolean seekBarLevelVisibility) {
        this.seekBarLevelVisibility = seekBarLevelVisibility;
        return this;
    }

    public RangeConfigurationBuilder seekBarMaxValue(String seekBarMaxValue) {
        this.seekBarMaxValue = seekBarMaxValue;
        return this;
    }

    public RangeConfigurationBuilder seekBarMidValue(String seekBarMidValue) {
        this.seekBarMidValue = seekBarMidValue;
        return this;
    }

    /**
     * This overrides the default of 2.
     */
    public RangeConfigurationBuilder seekBarMinMaxUiType(int seekBarMinMaxUiType) {
        this.seekBarMinMaxUiType = seekBarMinMaxUiType;
        return this;
    }

    public RangeConfigurationBuilder seekBarMinValue(String seekBarMinValue) {
        this.seekBarMinValue = seekBarMinValue;
        return this;
    }

    public RangeConfigurationBuilder seekBarMinusDrawable(Drawable seekBarMinusDrawable) {
        this.seekBarMinusDrawable = seekBarMinusDrawable;
        return this;
    }

    public RangeConfigurationBuilder seekBarPlusDrawable(Drawable seekBarPlusDrawable) {
        this.seekBarPlusDrawable = seekBarPlusDrawable;
        return this;
    }

    public RangeConfigurationBuilder seekBarProgressDrawable(Drawable seekBarProgressDrawable) {
        this.seekBarProgressDrawable = seekBarProgressDrawable;
        return this;
    }

    public RangeConfigurationBuilder seekBarStepValue(String seekBarStepValue) {
        this.seekBarStepValue = seekBarStepValue;
        return this;
    }

    public RangeConfigurationBuilder seekBarThumbDrawable(Drawable seekBarThumbDrawable) {
        this.seekBarThumbDrawable = seekBarThumbDrawable;
        return this;
    }

    /**
     * When set, this listener decides the text shown for a seek bar position. Without it,
     * RangeConfigurationImpl formats the value with one decimal, so 3.14f becomes "3.1".
     */
    public RangeConfigurationBuilder shownValueListener(RangeConfiguration.ShownValueListener shownValueListener) {
        this.shownValueListener = shownValueListener;
        return this;
    }

    public RangeConfigurationBuilder stretchByWidth(boolean stretchByWidth) {
        this.stretchByWidth = stretchByWidth;
        return this;
    }

    /**
     * Together with supportedEntryType, this is passed to PreferencesUtil on every read and write
     * as part of locating the stored value.
     */
    public RangeConfigurationBuilder supportedCamera(int supportedCamera) {
        this.supportedCamera = supportedCamera;
        return this;
    }

    public RangeConfigurationBuilder supportedEntryType(int supportedEntryType) {
        this.supportedEntryType = supportedEntryType;
        return this;
    }

    public RangeConfigurationBuilder valueDescription(String valueDescription) {
        this.valueDescription = valueDescription;
        return this;
    }

    public RangeConfigurationBuilder valueDescriptionType(int valueDescriptionType) {
        this.valueDescriptionType = valueDescriptionType;
        return this;
    }

    public RangeConfigurationBuilder valueVisible(boolean valueVisible) {
        this.valueVisible = valueVisible;
        return this;
    }

    /**
     * This builds a VERTICAL_SEEK_BAR_ITEM from the same settings as seekBar.
     */
    public RangeConfiguration verticalSeekBar(Location location) {
        RangeConfiguration configuration = new RangeConfigurationImpl(this.rank, location, RangeConfiguration.Type.VERTICAL_SEEK_BAR_ITEM, this.name, this.extraInfo, this.persistType, this.supportedCamera, this.supportedEntryType, this.distinguishMode, this.currentEntryType, this.preferences, this.title, this.defaultValue, this.valueChangedListener, this.animationChangedListener, this.shownValueListener, this.seekBarMinValue, this.seekBarMidValue, this.seekBarMaxValue, this.seekBarStepValue, this.seekBarDiffValue, this.seekBarProgressDrawable, this.seekBarMinusDrawable, this.seekBarPlusDrawable, this.minusString, this.plusString, this.minusDescription, this.plusDescription, this.valueDescription, this.valueDescriptionType, this.seekBarThumbDrawable, this.seekBarMinMaxUiType, this.seekBarTipVisibility, this.seekBarLevelVisibility, this.seekBarFadeAbility, this.stretchByWidth, this.menuConfigurationService, this.valueVisible, this.alwaysShow);
        configuration.updateSelection(false);
        return configuration;
    }
}
