/*
 * Looks up an object by its class, returning it typed as that class.
 */
package com.huawei.camera2.api.platform;

public interface CameraEnvironment {
    <T> T get(Class<T> type);
}
