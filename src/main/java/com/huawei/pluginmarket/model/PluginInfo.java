/*
 * Holds one plugin's market entry as public mutable fields, with no validation or defaults beyond
 * Java's zero and null values. It is a plain record filled and read by other code. Its only
 * behaviour is a debug string listing most fields.
 */
package com.huawei.pluginmarket.model;

import java.util.List;

public class PluginInfo {
    public String style;

    public String type;

    public String pluginFileId;

    /**
     * plugin package name.
     */
    public String name;

    public String resPackageName;

    public String title;

    public String price;

    public String developer;

    public long fileSize;

    /**
     * plugin image address.
     */
    public String iconUrl;

    public List<String> pictureIdList;

    /**
     * url address for downloading plugin file.
     */
    public String downloadPluginFileUrl;

    public String pluginFileName;

    public String pluginResName;

    public String downloadPluginResUrl;

    public String brief;

    public String detail;

    public long version;

    public String versionInfo;

    public int downloads;

    public String pluginApiVersion;

    public String osgiVersion;

    public String key;

    /**
     * Not part of toString output.
     */
    public int downloadProgress;

    /**
     * Not part of toString output, like style and downloadProgress.
     */
    public int status;

    public String supportDeviceModels;

    /**
     * Prints every field except style, downloadProgress and status. The name field appears under
     * the label packageName, and pictureIdList uses the List's own toString.
     */
    @Override
    public String toString() {
        return "PluginInfo [type=" + type + ",pluginFileId=" + pluginFileId
                + ",packageName=" + name + ",resPackageName=" + resPackageName + ",title="
                + title + ",price=" + price + ",developer=" + developer
                + ",fileSize=" + fileSize + ",iconUrl=" + iconUrl
                + ",pictureIdList=" + pictureIdList + ",downloadPluginFileUrl="
                + downloadPluginFileUrl + ",pluginFileName=" + pluginFileName
                + ",pluginResName=" + pluginResName + ",downloadPluginResUrl="
                + downloadPluginResUrl + ",brief=" + brief + ",detail=" + detail
                + ",version=" + version + ",versionInfo=" + versionInfo
                + ",downloads=" + downloads + ",pluginApiVersion="
                + pluginApiVersion + ",osginVersion=" + osgiVersion + ",key="
                + key + ",supportDeviceModels=" + supportDeviceModels + "]";
    }
}
