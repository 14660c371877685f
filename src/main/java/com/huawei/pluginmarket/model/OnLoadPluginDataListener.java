package com.huawei.pluginmarket.model;

import java.util.List;

/**
 * Receives the result of loading a plugin list: either the list or an error.
 */
public interface OnLoadPluginDataListener {

    /**
     * load the plugin list successfully.
     *
     * @param pluginInfoList  the loaded PluginInfo list.
     */
    void onLoadComplete(List<PluginInfo> pluginInfoList);

    /**
     * load the plugin list failed.
     */
    void onLoadError();
}
