package com.huawei.camera2.api.platform.service;

/**
 * Listeners are registered per menu item key, either singly or with a key array.
 */
public interface MenuConfigurationService {
    /**
     * Add menu configuration listener for given key.
     *
     * @param listener listener
     * @param key      the key of menuItem
     */
    void addMenuConfigurationListener(MenuConfigurationListener listener, String key);

    /**
     * Add menu configuration listener for given keys.
     * @param listener listener
     * @param keys the keys of menuItems
     */
    void addMenuConfigurationListener(MenuConfigurationListener listener, String[] keys);

    /**
     * Remove menu configuration listener for the key.
     * @param listener listener
     * @param key the key of menuItem
     */
    void removeMenuConfigurationListener(MenuConfigurationListener listener, String key);

    /**
     * Remove menu configuration for the keys.
     * @param listener listener
     * @param keys the keys of menuItems
     */
    void removeMenuConfigurationListener(MenuConfigurationListener listener, String[] keys);

    void clear();

    /**
     * One listener can be registered for several keys. prefId tells which menu item changed, so a
     * shared listener must branch on it before using value.
     */
    interface MenuConfigurationListener {
        /**
         * @param state  current(new) menu state
         * @param prefId the key or pref id of menuItem
         * @param value  the value of menuItem
         */
        void onConfigurationChanged(int state, String prefId, String value);
    }
}
