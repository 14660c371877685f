/*
 * Defines custom size keys for capture requests by building CaptureRequest.Key instances through
 * reflection on its (String, Class) constructor. Both constants are created when the class is
 * initialized. If construction fails, the exception is logged and AssertUtil.Assert is called with
 * a false condition, and what it does decides whether a null key is returned.
 */
package com.huawei.camera2.api.internal;

import android.hardware.camera2.CaptureRequest;
import android.util.Log;
import android.util.Size;

import com.huawei.camera2.utils.AssertUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Key define
 *
 */

public class Key {
    private static final String TAG = "osgi NCAM_" + Key.class.getSimpleName();

    /**
     * taking photo size of setting
     */
    public static final CaptureRequest.Key<Size> CONTROL_SIZE
            = generateCaptureRequestKey("com.huawei.camera.size", Size.class);

    /**
     * video snapshot size
     */
    public static final CaptureRequest.Key<Size> VIDEO_SNAPSHOT_SIZE
            = generateCaptureRequestKey("com.huawei.camera.videosnapshotsize", Size.class);


    private static CaptureRequest.Key generateCaptureRequestKey(String keyName, Class keyType) {
        CaptureRequest.Key key = null;
        try {
            // The nested class is loaded by its binary name, with $ separating it from the outer
            // class.
            Class c = Class.forName("android.hardware.camera2.CaptureRequest$Key");
            if (c != null) {
                Constructor contructor = c.getDeclaredConstructor(String.class, Class.class);
                if (contructor != null) {
                    // Needed so a constructor that is not public can be invoked.
                    contructor.setAccessible(true);
                    key = (CaptureRequest.Key) contructor.newInstance(keyName, keyType);
                }
            }
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | InstantiationException | NoSuchMethodException ex) {
            // Only the cause is logged; for an InvocationTargetException that is the constructor's
            // own exception.
            Log.d(TAG, "exception when invoke constructor of Key.\n" + ex.getCause());
        }

        AssertUtil.Assert((key != null), "can't generate key: " + keyName);
        // Returned without a further check, so callers rely on the assert above.
        return key;
    }
}
