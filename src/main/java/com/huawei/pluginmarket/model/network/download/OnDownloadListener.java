package com.huawei.pluginmarket.model.network.download;

import java.io.InputStream;

/**
 * This is a generic callback class that listens and emits the resulting {@link InputStream}.
 */
public interface OnDownloadListener {

    /**
     * Download error callback.
     *
     * @param errorMessage  to provide detailed error information.
     */
    void onFail(String errorMessage);


    /**
     * Successful callback for download.
     * @param inputStream the downloaded content.
     */
    void onSuccess(InputStream inputStream);
}
