/*
 * Gson-mapped reply to a batch file-detail query. isSuccess treats only resultCode 0 as success.
 * isFileDataValid is false for a null or empty fileInfos list, and getList returns null when the
 * reply has no fileInfos key.
 */
package com.huawei.pluginmarket.model.network.file;

import com.google.gson.annotations.SerializedName;
import com.huawei.pluginmarket.model.data.FileDetail;

import java.util.List;

public class BatchResponse {
    @SerializedName("resultCode")
    public int resultCode;

    @SerializedName("fileInfos")
    public List<FileDetail> list;

    public List<FileDetail> getList() {
        return list;
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean isFileDataValid() {
        if (list == null || list.isEmpty()) {
            return false;
        }
        return true;
    }

    public boolean isSuccess() {
        boolean result = (resultCode == 0);
        return result;
    }
}
