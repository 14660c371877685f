/*
 * Builds TipConfigurationImpl objects through a fluent builder. Each setter stores one shared
 * field and returns this so calls can be chained. A terminal call then reads the fields as they
 * stand at that moment and produces a hint with a message, a hint with a view, or a toast. Because
 * the terminal calls do not reset anything, one builder can produce several configurations.
 */
package com.huawei.camera2.api.internal;

import android.content.SharedPreferences;
import android.view.View;

import com.huawei.camera2.api.plugin.configuration.TipConfiguration;

public class TipConfigurationBuilder extends ConfigurationBuilderBase {
    private String optionConfigurationName;
    protected String tipShowType;

    public TipConfigurationBuilder() {
        // This is the show type used when tipShowType is never called.
        this.tipShowType = "tip_show_always";
    }

    public static TipConfigurationBuilder builder() {
        return new TipConfigurationBuilder();
    }

    public TipConfigurationBuilder name(String name) {
        this.name = name;
        return this;
    }

    public TipConfigurationBuilder preferences(SharedPreferences preferences) {
        this.preferences = preferences;
        return this;
    }

    /**
     * The stored name only reaches the result as part of hint content. That content exists only
     * when a message or view is given, so this setting has no effect on tipToast.
     */
    public TipConfigurationBuilder showHintIconWhenOptionOn(String optionConfigurationName) {
        this.optionConfigurationName = optionConfigurationName;
        return this;
    }

    public TipConfigurationBuilder supportedCamera(int supportedCamera) {
        this.supportedCamera = supportedCamera;
        return this;
    }

    public TipConfigurationBuilder supportedEntryType(int supportedEntryType) {
        this.supportedEntryType = supportedEntryType;
        return this;
    }

    public TipConfiguration tipHint(String hintMessage) {
        return new TipConfigurationImpl(TipConfiguration.Type.TIP_HINT, this.name, this.tipShowType, this.preferences, this.supportedCamera, this.supportedEntryType, this.optionConfigurationName, hintMessage, null);
    }

    public TipConfiguration tipHint(View showView) {
        return new TipConfigurationImpl(TipConfiguration.Type.TIP_HINT, this.name, this.tipShowType, this.preferences, this.supportedCamera, this.supportedEntryType, this.optionConfigurationName, null, showView);
    }

    public TipConfiguration tipToast() {
        // Both the message and the view are null here, so the resulting toast configuration
        // carries no hint content.
        return new TipConfigurationImpl(TipConfiguration.Type.TIP_TOAST, this.name, this.tipShowType, this.preferences, this.supportedCamera, this.supportedEntryType, this.optionConfigurationName, null, null);
    }

    public TipConfigurationBuilder tipShowType(String tipShowType) {
        this.tipShowType = tipShowType;
        return this;
    }
}
