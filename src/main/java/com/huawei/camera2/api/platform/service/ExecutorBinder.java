package com.huawei.camera2.api.platform.service;

/**
 * A binder interface used for a callback that needs to provide an executor
 *
 */
public interface ExecutorBinder<T> {
    /**
     * Hands the executor to a callback, and unbindExecutor takes it back.
     */
    void bindExecutor(T executor);

    void unbindExecutor();
}
