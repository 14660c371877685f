package com.huawei.pluginmarket.model.network.file;

import com.google.gson.annotations.SerializedName;

/**
 * Parameter object that load file details info from server.
 */
public class SingleParameter {

    /**
     * plugin file Id.
     */
    @SerializedName("fileId")
    public String id;

    @SerializedName("ver")
    public String ver;

    @SerializedName("countDownloads")
    public String countDownloads;

    /**
     * All three values are sent as strings, under fileId, ver and countDownloads.
     */
    public SingleParameter(String fileId, String version, String countDownloads) {
        this.id = fileId;
        this.ver = version;
        this.countDownloads = countDownloads;
    }
}
