package com.huawei.camera2.api.plugin.configuration;

import android.view.View;

import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;

/**
 * Interface of the configuration for menu item which shown in the view
 * {@link ConfigurationItem} configuration item
 *
 */

public interface MenuConfiguration extends ConfigurationItem {
    /**
     * Interface for the listener for the configuration change when updateView
     */
    interface MenuConfigurationChangeListener {
        /**
         * call when value changed
         *
         * @param config new MenuConfiguration
         */
        void changed(MenuConfiguration config);
    }

    /**
     * Interface for the listener for the value change
     */
    interface ValueChangedListener {
        /**
         * call when value changed
         *
         * @param value string value
         */
        void onValueChanged(String value);
    }

    /**
     * Get title
     *
     * @return Title title
     */
    String getTitle();

    /**
     * Get default value, the value to be set when first show in menu
     *
     * @return The default value
     */
    String getDefaultValue();

    /**
     * Change the default value
     *
     * @param defaultValue default value
     */
    void changeDefaultValue(String defaultValue);

    /**
     * Get menu view
     *
     * @return The view of the menu
     */
    View getView();

    /**
     * Set menu view
     *
     * @param view view
     */
    void setView(View view);

    /**
     * Get location of this menu
     *
     * @return The location of the menu in the UI struct
     */
    Location getLocation();

    /**
     * Get value
     *
     * @return The value to be used and show
     */
    String getValue();

    /**
     * Change value
     *
     * @param value value
     */
    void changeValue(String value);

    /**
     * Set value
     *
     * @param value      value
     * @param forceWrite force write flag
     */
    void setValue(String value, boolean forceWrite);

    /**
     * Refresh value
     *
     * @return The result of refresh
     */
    boolean refreshValue();

    /**
     * Set UI elements
     *
     * @param uiElement uiElement
     */
    void setUiElement(UiElement uiElement);

    /**
     * Get UI elements
     *
     * @return The element of the UI
     */
    UiElement getUiElement();

    /**
     * Get whether it can rotate
     *
     * @return Whether can be rotate with the UI Component
     */
    boolean canRotation();

    /**
     * Get visible
     *
     * @return The visible of configuration
     */
    boolean isVisible();

    /**
     * Set visible
     *
     * @param visible visible
     */
    void setVisible(boolean visible);

    /**
     * Get enabled
     *
     * @return The enabled of configuration
     */
    boolean isEnabled();

    /**
     * Set enable
     *
     * @param enabled is enabled
     * @param animate is run animation
     */
    void setEnable(boolean enabled, boolean animate);

    /**
     * Get persisted value
     *
     * @return value the persisted value
     */
    String getPersistedValue();

    /**
     * Get order rank
     *
     * @return the order rank
     */
    int getRank();

    /**
     * Set highlight
     *
     * @param highlight false - no highlight, true - highlight
     */
    void updateSelection(boolean highlight);

    /**
     * Update change
     */
    void update();

    /**
     * Get is gray or not
     *
     * @return false - no gray, true - is gray
     */
    boolean isGray();

    /**
     * Add a listener called with this configuration on each update
     *
     * @param configurationChangeListener listener
     */
    void addConfigurationChangeListener(MenuConfigurationChangeListener configurationChangeListener);
}
