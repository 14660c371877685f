package com.huawei.pluginmarket.model.network.plugin;

import com.huawei.pluginmarket.model.data.PluginWrapper;

/**
 * This is a generic callback class that listens and emits the resulting {@link PluginWrapper} object.
 */
public interface OnGetPluginDataListener {
    void onSuccess(PluginWrapper pluginWrapper);
    /**
     * Receives a message saying why the plugin data could not be loaded.
     */
    void onError(String errorMsg);
}
