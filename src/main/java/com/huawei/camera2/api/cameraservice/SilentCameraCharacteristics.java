/*
 * Wraps camera2 CameraCharacteristics so that key lookups never throw: any exception is logged
 * with the key and its cause, and null is returned instead.
 */
package com.huawei.camera2.api.cameraservice;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraCharacteristics.Key;
import android.util.Log;

public class SilentCameraCharacteristics {
    private static final String TAG = SilentCameraCharacteristics.class.getSimpleName();
    private final CameraCharacteristics characteristics;

    public SilentCameraCharacteristics(CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    /**
     * A failed lookup and an absent key both give null, so callers cannot tell them apart.
     */
    public <T> T get(Key<T> key) {
        T result = null;
        try {
            return this.characteristics.get(key);
        } catch (Exception e) {
            Log.e(TAG, "can not get key <" + key + ">\n" + e.getCause());
            return result;
        }
    }

    /**
     * Returns the raw object, whose get can still throw.
     */
    public CameraCharacteristics getCharacteristics() {
        return this.characteristics;
    }
}
