package com.huawei.pluginmarket.model;

/**
 * Callback fired once cancelling a plugin file download has succeeded.
 */
public interface OnCancelLoadPluginFileListener {

    /**
     * cancel loading plugin file successfully.
     */
    void onSuccess();
}
