/*
 * Simulates the shutter button by posting shutter events on the bus: press posts a ShutterEvent
 * with 0 and release one with 1, each carrying the given string.
 */
package com.huawei.camera2.mode.panorama;

import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.event.CameraKeyEvent;

public class PanoramaShutterButtonAction {
    private Bus mBus;

    public PanoramaShutterButtonAction(Bus bus) {
        this.mBus = bus;
    }

    public void press(String str) {
        this.mBus.post(new CameraKeyEvent.ShutterEvent(0, str));
    }

    public void release(String str) {
        this.mBus.post(new CameraKeyEvent.ShutterEvent(1, str));
    }
}
