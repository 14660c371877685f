/*
 * All reflection happens once, when the class loads. If any lookup fails, the fields stay null or
 * -1 and push only logs a warning, so callers need no feature check of their own.
 */
package com.huawei.rapidcapture;

import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reports the app start speed-up event through android.util.LogPower, looked up by reflection.
 *
 */
public class RapidPower {
    private static final String TAG = "RapidPower";

    /**
     * Read during class initialisation, so AppUtil must already hold a context when RapidPower is
     * first used.
     */
    private static final String sPackageName = AppUtil.getContext().getPackageName();
    private static Class<?> sClazz;
    private static Method sPushMethod;
    private static int sTagValue = -1;

    static {
        try {
            sClazz = Class.forName("android.util.LogPower");
            sPushMethod = sClazz.getDeclaredMethod("push", int.class, String.class);
            Field tagField = sClazz.getDeclaredField("APP_START_SPEEDUP");
            sTagValue = tagField.getInt(null);
        } catch (Exception e) {
            Log.e(TAG, "android.util.LogPower Not supported~:" + e.getMessage());
        }
    }

    public static void push() {
        Log.v(TAG, "RapidPower push:");
        // -1 means unset; it is replaced only when reading the APP_START_SPEEDUP field succeeds.
        if (sClazz == null || sPushMethod == null || sTagValue == -1) {
            Log.w(TAG, "RapidPower not support");
            return;
        }
        try {
            // Any exception from the reflective call is caught and logged, and never reaches the
            // caller.
            sPushMethod.invoke(sClazz, sTagValue, sPackageName);
        } catch (Exception e) {
            Log.e(TAG, "RapidPower got exception" + e.getMessage());
        }
    }
}
