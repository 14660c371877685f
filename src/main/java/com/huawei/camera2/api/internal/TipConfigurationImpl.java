/*
 * Holds one tip's settings and whether it should still be shown. The need-to-show state lives in
 * SharedPreferences through PreferencesUtil, under "persist_on_awhile" scoped by name, camera and
 * entry type. It reads as "true" until persist writes "false" there. hasShown is a separate
 * in-memory flag, changed only through shown.
 */
package com.huawei.camera2.api.internal;

import android.content.SharedPreferences;
import android.view.View;

import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.utils.PreferencesUtil;

public class TipConfigurationImpl implements TipConfiguration {
    private HintContent hintContent;
    private boolean hasShown;
    private String name;
    private SharedPreferences preferences;
    private int supportedCamera;
    private int supportedEntryType;
    private String tipShowType;
    private Type type;

    public TipConfigurationImpl(Type type, String name, String showType, SharedPreferences preferences, int supportedCamera, int supportedEntryType, String optionConfigurationName, String hintMessage, View showView) {
        this.hasShown = false;
        this.type = type;
        this.name = name;
        this.tipShowType = showType;
        this.preferences = preferences;
        this.supportedCamera = supportedCamera;
        this.supportedEntryType = supportedEntryType;
        // Hint content is created only when a message or a view is present. Otherwise
        // getHintContent returns null.
        if (hintMessage != null || showView != null) {
            this.hintContent = new HintContent(optionConfigurationName, hintMessage, showView);
        }
    }

    @Override
    public Type getType() {
        return this.type;
    }

    @Override
    public boolean isNeedShow() {
        // The default "true" makes a tip that was never persisted count as needing display. Any
        // stored value other than "true" suppresses it.
        return "true".equals(PreferencesUtil.readString(this.preferences, "persist_on_awhile", this.name, this.supportedCamera, this.supportedEntryType, "true"));
    }

    @Override
    public HintContent getHintContent() {
        return this.hintContent;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getTipShowType() {
        return this.tipShowType;
    }

    @Override
    public boolean hasShown() {
        return this.hasShown;
    }

    @Override
    public void persist() {
        PreferencesUtil.writeString(this.preferences, "persist_on_awhile", this.name, this.supportedCamera, this.supportedEntryType, "false");
    }

    @Override
    public void shown(boolean isTrue) {
        this.hasShown = isTrue;
    }
}
