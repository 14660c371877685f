/*
 * Gson fills each public field from the JSON key named in its annotation, so a missing key leaves
 * a string null and resultCode 0. toString joins all six fields and prints null for absent ones,
 * and getResult returns the raw result string unchanged.
 */
package com.huawei.pluginmarket.model.network.plugin;

import com.google.gson.annotations.SerializedName;

/**
 * Entity class for storing plugin info from server.
 */
public class PluginResponse {
    @SerializedName("description")
    public String description;

    @SerializedName("info")
    public String info;

    @SerializedName("resultCode")
    public int resultCode;

    @SerializedName("resultType")
    public String resultType;

    @SerializedName("ver")
    public String ver;

    @SerializedName("result")
    public String result;

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "PluginResponse [description="+description+",info="+info+",resultCode="+resultCode+",resultType="+resultType+
                ",ver="+ver+",result="+result+"]";
    }
}
