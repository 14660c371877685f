/*
 * Turns a voice trigger into shutter key events on the bus. press posts a ShutterEvent with code 0
 * and release posts one with code 1, both carrying the trigger. While a full screen page is shown,
 * both are dropped; onFullScreenHide and onPause clear that state.
 */
package com.huawei.camera2.function.voicecapture;

import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.event.CameraKeyEvent;

public class ShutterButtonAction {
    private Bus mBus;
    private boolean mFullScreenShow = false;

    public ShutterButtonAction(Bus bus) {
        mBus = bus;
        mFullScreenShow = false;
    }

    public void onPause() {
        mFullScreenShow = false;
    }

    public void onFullScreenShow() {
        mFullScreenShow = true;
    }

    public void onFullScreenHide() {
        mFullScreenShow = false;
    }

    void press(String trigger) {
        if (mFullScreenShow) {
            return;
        }
        mBus.post(new CameraKeyEvent.ShutterEvent(0, trigger));
    }

    void release(String trigger) {
        if (mFullScreenShow) {
            return;
        }
        mBus.post(new CameraKeyEvent.ShutterEvent(1, trigger));
    }
}
