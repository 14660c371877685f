/*
 * First state of the state machine: of all the steps, only an opened device moves it on.
 */
package com.huawei.camera2.cameraservice;

/**
 * No camera device is open. This is the first state, and every close or device loss comes back
 * here. Requests are dropped, but the sizes and surfaces set up now are forwarded (BaseState),
 * because the open uses them to build the capture reader and preview surface. A session asked for now is
 * answered by CameraServiceInternal with onConfigureFailed, as it has no device.
 */
public class ClosedState extends BaseState {

    public ClosedState(CameraServiceImpl cameraServiceImpl, CameraServiceInternal cameraServiceInternal) {
        super(cameraServiceImpl, cameraServiceInternal);
    }

    @Override
    public void onCameraOpened() {
        // A fresh state object is built on each open, so the new state keeps nothing besides the
        // two shared services.
        cameraServiceImpl.switchState(new SessionUnavailableState(cameraServiceImpl, cameraServiceInternal));
    }
}
