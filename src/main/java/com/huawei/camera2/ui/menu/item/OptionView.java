package com.huawei.camera2.ui.menu.item;

import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;

/**
 * contract between OptionController and CategoryLayout.
 */
public interface OptionView {
    /**
     * OptionView's container, controlled by CategoryLayout
     * must use setOnLevel2ConfigurationVisibilityChangeListener to notify level2Configuration's changes
     */
    interface VisibilityChangeListener {
        /**
         * OptionView's container's visibility changed
         * @param enableVisible true if enable to set sub menu visible
         */
        void onVisibilityChanged(boolean enableVisible);
    }

    /**
     * init OptionView
     * @param level1Configuration level1Configuration
     * @param configuration the configuration of this option
     */
    void initView(MenuConfiguration level1Configuration, MenuConfiguration configuration);

    /**
     * CategoryLayout will set a listener to OptionButton so it knows level2Configuration's visibility changes
     * OptionView must notify CategoryLayout when the option is clicked
     * @param listener container's listener set by CategoryLayout
     */
    void setOnLevel2ConfigurationVisibilityChangeListener(VisibilityChangeListener listener);

    // ------------------------option menu status change-------------------------
    /**
     * reflect choose state change in option
     * @param chooseState if current menu is chosen
     */
    void setChooseState(boolean chooseState);

    /**
     * update the menu's name and other information.
     */
    void update();
}
