/*
 * Gson-mapped description of one plugin, filled from an entry of a collection's captureModels
 * array when ApiClient parses the plugin list. Every field is a public String except
 * pictureIdList, so numeric-looking values such as fileSize or price arrive as text and any
 * parsing is left to whoever reads them.
 */
package com.huawei.pluginmarket.model.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * plugin item of a collection's captureModels
 */
public class Plugin {
    @SerializedName("name")
    public String name;

    @SerializedName("resPackageName")
    public String resPackageName;

    @SerializedName("style")
    public String style;

    @SerializedName("title")
    public String title;

    @SerializedName("version")
    public String version;

    @SerializedName("fileSize")
    public String fileSize;

    @SerializedName("price")
    public String price;

    @SerializedName("developer")
    public String developer;

    @SerializedName("iconId")
    public String iconId;

    /**
     * A JSON array of strings; when the key is absent, Gson leaves this null rather than empty.
     */
    @SerializedName("pictureIdList")
    public List<String> pictureIdList;

    @SerializedName("pluginFileId")
    public String pluginFileId;

    @SerializedName("pluginFileName")
    public String pluginFileName;

    @SerializedName("pluginResId")
    public String pluginResId;

    @SerializedName("pluginResName")
    public String pluginResName;

    @SerializedName("brief")
    public String brief;

    @SerializedName("detail")
    public String detail;

    @SerializedName("pluginApiVersion")
    public String pluginApiVersion;

    @SerializedName("osgiVersion")
    public String osgiVersion;

    @SerializedName("supportDeviceModels")
    public String supportDeviceModels;

    /**
     * Gson can use this no-argument constructor to create instances, so keys missing from the JSON
     * leave their fields at the default null.
     */
    public Plugin() {
    }

    @Override
    public String toString() {
        // Lists every field except version, so two plugins that differ only in version print the
        // same text.
        return "Plugin [name=" + name + ",resPackageName=" + resPackageName + ",style="
                + style + ",title=" + title + ",fileSize=" + fileSize + ",price=" + price
                + "developer=" + developer + ",iconId=" + iconId + ",pictureIdList="
                + pictureIdList + ",pluginFileId=" + pluginFileId
                + ",pluginFileName=" + pluginFileName + ",pluginResId=" + pluginResId
                + ",pluginResName=" + pluginResName + ",brief=" + brief + ",detail=" + detail
                + ",pluginApiVersion=" + pluginApiVersion + ",osgiVersion=" + osgiVersion
                + ",supportDeviceModels=" + supportDeviceModels + "]";
    }
}
