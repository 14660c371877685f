package com.huawei.pluginmarket.model.convert;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.huawei.pluginmarket.model.data.PluginCollection;
import com.huawei.pluginmarket.model.data.PluginWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * convert PluginResponse result to PluginWrapper
 */
public class ConvertPluginResponse {

    /**
     * convert PluginResponse result to PluginWrapper
     * @param response JSON array of plugin collections
     * @return pluginWrapper
     */
    public static PluginWrapper convertToPluginWrapper(final String response) {
        PluginWrapper pluginWrapper = new PluginWrapper();
        Gson gson = new Gson();
        // The TypeToken subclass keeps the element type, so entries become PluginCollection
        // objects. Malformed JSON throws JsonSyntaxException. A null or empty response yields
        // null, which setCollections then fails on.
        List<PluginCollection> collectionList = gson.fromJson(response,
                new TypeToken<ArrayList<PluginCollection>>() {}.getType());
        pluginWrapper.setCollections(collectionList);
        return pluginWrapper;
    }
}
