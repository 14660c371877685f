/*
 * Gson-mapped record for one entry in a file detail response, which ApiClient reads for its
 * downloadUrl. Each public field takes the JSON key given in its @SerializedName.
 */
package com.huawei.pluginmarket.model.data;

import com.google.gson.annotations.SerializedName;

/**
 * file detail item returned by the file detail request
 */
public class FileDetail {
    @SerializedName("key")
    public String key;

    @SerializedName("resultCode")
    public int resultCode;

    /**
     * The JSON key fileId is stored in id, and toString prints it back under the fileId label.
     */
    @SerializedName("fileId")
    public String id;

    @SerializedName("downloadUrl")
    public String downloadUrl;

    @SerializedName("downloads")
    public String downloads;

    @SerializedName("ver")
    public String ver;

    @SerializedName("verInfo")
    public String verInfo;

    @SerializedName("versionInfo")
    public String versionInfo;

    public FileDetail() {
    }

    @Override
    public String toString() {
        return "FileDetail [key=" + key + ",fileId=" + id + ",versionInfo=" + versionInfo + ",resultCode="
                + resultCode + ",downloadUrl=" + downloadUrl + ",downloads=" + downloads + ",ver="
                + ver + ",verInfo=" + verInfo + "]";
    }
}
