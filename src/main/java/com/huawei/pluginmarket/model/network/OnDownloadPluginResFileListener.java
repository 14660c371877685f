package com.huawei.pluginmarket.model.network;

import android.util.ArrayMap;

/**
 * download complete http callback class
 */
public interface OnDownloadPluginResFileListener {
    /**
     * onSuccess
     * @param fileInfoList fileInfoList
     */
    public void onSuccess(final ArrayMap<String, String> fileInfoList);

    /**
     * fail
     */
    public void onFail();
}
