/*
 * Interface for views initialised from a ConfigurationView, an OptionView and a MenuConfiguration,
 * with paired show and hide calls.
 */
package com.huawei.camera2.ui.menu.item;

import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;

public interface ConfigurationView {
    void hideMoreView(ConfigurationView configurationView);

    void initView(ConfigurationView configurationView, OptionView optionView, MenuConfiguration menuConfiguration);

    void showMoreView(ConfigurationView configurationView);
}
