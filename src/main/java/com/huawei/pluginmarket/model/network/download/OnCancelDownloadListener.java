package com.huawei.pluginmarket.model.network.download;

/**
 * This is a generic callback class that listens for the cancellation of file download and emits the result.
 */
public interface OnCancelDownloadListener {

    /**
     * cancel file download failed.
     */
    void onFail();

    /**
     * cancel download success.
     */
    void onSuccess();
}
