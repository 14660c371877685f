/*
 * The order of steps that CameraServiceImpl forwards to its current state.
 */
package com.huawei.camera2.cameraservice;

/**
 * Steps of the camera device and its capture session, reported by CameraServiceInternal on its
 * camera thread.
 */
public interface CameraStateCallback {
    void onCameraOpenStart();

    void onCameraOpened();

    void onCameraCloseStart();

    void onCameraClosed();

    void onSessionConfigStart();

    void onSessionConfiged();
}
