/*
 * Wraps a native filter library for camera frames. The static block tries three native libraries
 * and marks the class usable only if the first one loaded and at least one of the other two did.
 * init, destroy and setBitmapPixelsByYuv check that flag before calling native code; nativeApply
 * and setBitmapPixels are public natives with no such guard.
 */
package com.huawei.camera2.function.effect;

import android.graphics.Bitmap;

import com.huawei.camera2.utils.Log;

public class ColorEffects {
    private static boolean LIB_LOADED = false;
    private static final String TAG = "osgi NCAM_" + ColorEffects.class.getSimpleName();
    private long mMem = 0;

    static {
        boolean cg_isLoaded = false;
        boolean imf_isLoaded = false;
        try {
            System.loadLibrary("jni_mrc_cg_filters_camera2");
            cg_isLoaded = true;
        } catch (UnsatisfiedLinkError ule) {
            Log.i(TAG, "can't loadLibrary " + ule.getMessage());
        }
        try {
            System.loadLibrary("imedia_filters");
            imf_isLoaded = true;
        } catch (UnsatisfiedLinkError ule) {
            Log.i(TAG, "can't loadLibrary " + ule.getMessage());
        }
        try {
            System.loadLibrary("morpho_effect_library5");
            // Shares the flag with the previous library, so loading either of the two is enough.
            imf_isLoaded = true;
        } catch (UnsatisfiedLinkError ule) {
            Log.i(TAG, "can't loadLibrary " + ule.getMessage());
        }
        // For example, if the first library fails, the result is false even when both others load;
        // if it loads and only the third loads, the result is true.
        LIB_LOADED = cg_isLoaded && imf_isLoaded;
    }

    /**
     * the augur of the ColorEffects if enable.
     * @return boolean true means the ColorEffects is supported ,if not
     * return false.
     */
    public static boolean isLiveFiltersSupported() {
        return LIB_LOADED;
    }

    public void destroy() {
        if (LIB_LOADED) {
            nativeDestroy();
        }
    }

    public void init() {
        if (LIB_LOADED) {
            nativeInit();
        }
    }

    public native int nativeApply(Bitmap srcBitmap, Bitmap dstBitmap, String effectName, int style, int option);

    public native void nativeDestroy();

    public native void nativeInit();

    public native int setBitmapPixels(byte[] data, int width, int height, Bitmap bitmap, int mode, int topCropHeight, int bottomCropHeight);

    public int setBitmapPixelsByYuv(byte[] data, int width, int height, Bitmap bitmap, int mode, int topCropHeight, int bottomCropHeight) {
        // Guards the native call, since calling an unloaded native method would throw
        // UnsatisfiedLinkError.
        if (LIB_LOADED) {
            return setBitmapPixels(data, width, height, bitmap, mode, topCropHeight, bottomCropHeight);
        }
        Log.e(TAG, "zy effect lib jni wrapper not load, can not call setBitmapPixels().");
        // Returns -1 to callers when the libraries are not loaded.
        return -1;
    }
}
