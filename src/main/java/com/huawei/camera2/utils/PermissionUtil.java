/*
 * Helpers for checking and requesting runtime permissions through the support library. They add
 * exception logging and a version- and product-dependent rationale check.
 */
package com.huawei.camera2.utils;

import android.app.Activity;
import android.os.Build.VERSION;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {
    private static final String TAG = ("osgi NCAM_" + PermissionUtil.class.getSimpleName());

    /**
     * 0 is PackageManager.PERMISSION_GRANTED, so any denial gives false.
     */
    public static boolean hasPermission(Activity activity, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) == 0) {
            return true;
        }
        return false;
    }

    /**
     * A failing request is logged and swallowed, so the caller gets no callback and should not
     * wait on one.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        try {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } catch (Exception e) {
            Log.e(TAG, "requestPermissions Exception=" + e.toString());
        }
    }

    /**
     * Returns true before API 23, where runtime permissions do not exist. When
     * CustomConfigurationUtil's product check passes, it asks the activity. On other products it
     * always returns true.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        boolean shouldShow = true;
        if (VERSION.SDK_INT < 23) {
            return true;
        }
        if (CustomConfigurationUtil.isHuaweiProduct()) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
        return shouldShow;
    }
}
