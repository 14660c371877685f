/*
 * Gson request body for the config query; it sends the given id under the key configureID.
 */
package com.huawei.pluginmarket.model.network.plugin;

import com.google.gson.annotations.SerializedName;

public class PluginParameter {
    @SerializedName("configureID")
    public String configureID;

    public PluginParameter(String configureID) {
        this.configureID = configureID;
    }
}
