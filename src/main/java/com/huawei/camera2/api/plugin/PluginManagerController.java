package com.huawei.camera2.api.plugin;

/**
 * Operation interface opening to the outside
 *
 */
public interface PluginManagerController {
    /**
     * Set current mode group.
     *
     * @param modeName the mode to be replaced.
     */
    void setCurrentModeGroup(String modeName);
}
