package com.huawei.pluginmarket.model;

// Reports the download progress.
public interface ProgressListener {
    /**
     * One call per progress step; done marks that no more bytes will follow.
     */
    void update(String type, long bytesRead, long contentLength, boolean done);
}
