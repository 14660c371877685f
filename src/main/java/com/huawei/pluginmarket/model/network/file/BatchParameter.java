/*
 * Gson request body for a batch file-detail query: the constructor sets isBatch to "1" and copies
 * the given entries, which are serialized under the key fileId.
 */
package com.huawei.pluginmarket.model.network.file;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BatchParameter {
    @SerializedName("isBatch")
    public String isBatch = "0";

    @SerializedName("fileId")
    public List<SingleParameter> list = new ArrayList<>();

    public BatchParameter(List<SingleParameter> list) {
        this.isBatch = "1";
        this.list.addAll(list);
    }
}
