package com.huawei.camera2.api.platform.service;

/**
 * Interface to thumbnail view.
 *
 */
public interface ThumbnailService extends ThumbnailExecutor {
}
