package com.huawei.pluginmarket.model.data;

import java.util.ArrayList;
import java.util.List;

/**
 * packaged class of collections list data unit
 */
public class PluginWrapper {
    List<PluginCollection> collections;

    public PluginWrapper() {
    }

    public List<PluginCollection> getCollections() {
        return collections;
    }

    /**
     * summary the plug-in installation package data from the server
     *
     * @param list plug-in installation package data from the server
     */
    public void setCollections(final List<PluginCollection> list) {
        // Copies the argument so later changes to it are not seen; a null list throws
        // NullPointerException.
        collections = new ArrayList<>();
        collections.addAll(list);
    }
}
