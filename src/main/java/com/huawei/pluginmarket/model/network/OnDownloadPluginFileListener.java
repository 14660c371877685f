package com.huawei.pluginmarket.model.network;

/**
 * download complete http callback class
 */
public interface OnDownloadPluginFileListener {
    /**
     * onSuccess
     * @param localPath plugin localPath
     */
    public void onSuccess(final String localPath);

    /**
     * interruption
     */
    public void onError();

    /**
     * fail
     * @param isCancle is cancel
     */
    public void onFail(final boolean isCancle);

}
