package com.huawei.pluginmarket.model;

import java.util.List;

/**
 * Receives the picture URLs for a plugin, or an error text when loading them fails.
 */
public interface OnLoadPluginPictureUrlListener {

    /**
     * get picture url successfully.
     *
     * @param pictureUrlList  the picture url
     */
    void onLoadComplete(List<String> pictureUrlList);

    /**
     * load plugin picture url failed.
     *
     * @param errorInfo the error info when load failed
     */
    void onLoadFailed(String errorInfo);
}
