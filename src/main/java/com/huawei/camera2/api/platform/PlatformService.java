package com.huawei.camera2.api.platform;

/**
 * Services and executors are each bound under a class key and unbound by that same key.
 */
public interface PlatformService {
    /**
     * Get service by class.
     *
     * @param type service class
     * @param <T> service type
     * @return the bound service
     */
    <T> T getService(Class<T> type);

    /**
     * Register service with class.
     *
     * @param type service class
     * @param service service instance
     * @param <T> service type
     */
    <T> void bindService(Class<T> type, T service);

    /**
     * The parameter is a raw Class, so the compiler does not check it against any bound type.
     */
    void unbindService(Class type);

    /**
     * Bind an executor for the given class.
     *
     * @param type executor class
     * @param executor executor instance
     * @param <T> executor type
     */
    <T> void bindExecutor(Class<T> type, Object executor);

    void unbindExecutor(Class type);

}
