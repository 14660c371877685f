/*
 * Turns press and release calls into shutter events on the shared bus: press posts code 0 and
 * release posts code 1, each carrying the caller's value.
 */
package com.huawei.camera2.mode.documentrecognition;

import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.event.CameraKeyEvent;

public class DRShutterButtonAction {
    private Bus mBus;

    public DRShutterButtonAction(Bus bus) {
        this.mBus = bus;
    }

    void press(String value) {
        mBus.post(new CameraKeyEvent.ShutterEvent(0, value));
    }

    void release(String value) {
        mBus.post(new CameraKeyEvent.ShutterEvent(1, value));
    }
}
