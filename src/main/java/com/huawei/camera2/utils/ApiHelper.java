/*
 * Probes the running platform by reflection for optional camera and media APIs, caching the
 * results in constants computed once when the class loads. The static block combines hasMethod and
 * hasField checks into each flag, and getIntFieldIfExists offers a reflective int read with a
 * fallback value.
 */
package com.huawei.camera2.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.hardware.Camera;

public class ApiHelper {
	public static final boolean HAS_FACE_DETECTION;
    public static final boolean HAS_GET_CAMERA_DISABLED;
    public static final boolean HAS_MEDIA_COLUMNS_HW_IMAGE_REFOCUS;
    public static final boolean HAS_MEDIA_COLUMNS_HW_RECTIFY_OFFSET;
    static {
        boolean hasFaceDetection;
        // Face detection counts as present only if the listener class loads and all four methods
        // exist; the whole probe is wrapped so a missing class or any other error yields false.
        try {
            Class<?> face_detection_listener_class = Class
                    .forName("android.hardware.Camera$FaceDetectionListener");
            hasFaceDetection = hasMethod(Camera.class, "setFaceDetectionListener", face_detection_listener_class)
                    && hasMethod(Camera.class, "startFaceDetection")
                    && hasMethod(Camera.class, "stopFaceDetection")
                    && hasMethod(Camera.Parameters.class, "getMaxNumDetectedFaces");
        } catch (Throwable th) {
            hasFaceDetection = false;
        }
        HAS_FACE_DETECTION = hasFaceDetection;
        // hasMethod maps a missing getCameraDisabled(ComponentName) to false.
        HAS_GET_CAMERA_DISABLED = hasMethod(DevicePolicyManager.class, "getCameraDisabled", ComponentName.class);

        HAS_MEDIA_COLUMNS_HW_IMAGE_REFOCUS = hasField("com.huawei.android.provider.MediaStoreEx$MediaColumns", "HW_IMAGE_REFOCUS");
        HAS_MEDIA_COLUMNS_HW_RECTIFY_OFFSET = hasField("com.huawei.android.provider.MediaStoreEx$MediaColumns", "HW_RECTIFY_OFFSET");
    }

    /**
     * Reads a declared field from obj as an int, with obj ignored for static fields; any
     * reflective failure, such as a missing or inaccessible field or one that cannot be read as
     * int, returns defaultVal.
     */
    public static int getIntFieldIfExists(Class<?> klass, String fieldName, Class<?> obj, int defaultVal) {
        try {
            return klass.getDeclaredField(fieldName).getInt(obj);
        } catch (Exception e) {
            return defaultVal;
        }
    }

    /**
     * Loads the class by name and looks for a field declared directly on it; any throwable,
     * including a class that cannot be found, gives false.
     */
    public static boolean hasField(String className, String fieldName) {
        try {
            Class.forName(className).getDeclaredField(fieldName);
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * getDeclaredMethod sees only methods declared by klass itself, not inherited ones, and needs
     * the exact parameter types; only NoSuchMethodException is mapped to false.
     */
    public static boolean hasMethod(Class<?> klass, String methodName, Class<?>... paramTypes) {
        boolean found;
        try {
            klass.getDeclaredMethod(methodName, paramTypes);
            found = true;
        } catch (NoSuchMethodException e) {
            found = false;
        }
        return found;
    }
}
