/*
 * Receives camera error codes, disconnections and exceptions, including asynchronous ones.
 */
package com.huawei.camera2.cameraservice.exception;

public interface CameraErrorListener {
    void onError(int errorCode);
    void onDisconnected();
    void onException(Exception exception, boolean isAsynchronous);
}
