/*
 * Maps volume-key presses to shutter, zoom or focus events on a bus, according to a mode string
 * that starts as shutter and is replaced through updateVolumeKeyFunction.
 */
package com.huawei.camera2.function.keyevent;

import android.view.KeyEvent;

import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.event.CameraKeyEvent;

public class VolumeKeyController {
    private static final String TAG = "osgi NCAM_" + VolumeKeyController.class.getSimpleName();

    private Bus mBus;

    private String mVolumeKeyFunction = "shutter";

    public VolumeKeyController(Bus bus) {
        mBus = bus;
    }

    public boolean isVolumeKeyShutter() {
        return "shutter".equals(mVolumeKeyFunction);
    }

    /**
     * Returns false only when there is no bus; otherwise the key counts as consumed, even for a
     * mode string matching none of the three, which posts nothing.
     */
    public boolean onKeyDown(boolean isVolumeUp, KeyEvent event) {
        if (null == mBus) {
            return false;
        }
        if (mVolumeKeyFunction.equals("shutter")) {
            // Shutter ignores auto-repeats but still consumes them; zoom and focus post on every
            // press, repeats included, with the second argument true, while onKeyUp posts false.
            if (0 < event.getRepeatCount()) {
                return true;
            } else {
                mBus.post(new CameraKeyEvent.ShutterEvent(0, "volumeKey"));
            }
        } else if (mVolumeKeyFunction.equals("zoom")) {
            mBus.post(new CameraKeyEvent.ZoomEvent(isVolumeUp, true));
        } else if (mVolumeKeyFunction.equals("focus")) {
            mBus.post(new CameraKeyEvent.FocusEvent(isVolumeUp, true));
        }
        return true;
    }

    public boolean onKeyUp(KeyEvent event) {
        if (null == mBus) {
            return false;
        }
        if (mVolumeKeyFunction.equals("shutter")) {
            mBus.post(new CameraKeyEvent.ShutterEvent(1, "volumeKey"));
        } else if (mVolumeKeyFunction.equals("zoom")) {
            // Direction comes from the key code here, unlike onKeyDown, where the caller supplies
            // it.
            mBus.post(new CameraKeyEvent.ZoomEvent(KeyEvent.KEYCODE_VOLUME_UP == event.getKeyCode(), false));
        } else if (mVolumeKeyFunction.equals("focus")) {
            mBus.post(new CameraKeyEvent.FocusEvent(KeyEvent.KEYCODE_VOLUME_UP == event.getKeyCode(), false));
        }
        return true;
    }

    /**
     * Must not be null, because both key handlers call equals on the stored value.
     */
    public void updateVolumeKeyFunction(String volumeKeyValue) {
        mVolumeKeyFunction = volumeKeyValue;
    }
}
