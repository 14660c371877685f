package com.huawei.pluginmarket.model.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Package the data in every Item of collections
 */
public class PluginCollection {
    @SerializedName("type")
    public String type;

    @SerializedName("description")
    public String description;

    /**
     * plugins of this collection, mapped from captureModels
     */
    @SerializedName("captureModels")
    public List<Plugin> pluginList;

    /**
     * Fields stay null when their JSON keys are missing; getPluginList then returns null, not an
     * empty list.
     */
    public PluginCollection() {
    }

    public List<Plugin> getPluginList() {
        return pluginList;
    }

    @Override
    public String toString() {
        return "PluginWrapper [type=" + type + ",description=" + description + ",captureModels="
                + pluginList + "]";
    }
}
