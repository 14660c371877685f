/*
 * Three readers of the same default shared-preference key, each comparing the stored string
 * case-insensitively with a different value. For any stored value at most one of them returns
 * true, and all three return false for a value that matches none. A missing key falls back to a
 * resource string, and every call logs the value it read.
 */
package com.huawei.rapidcapture;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.Log;

/**
 * RapidMode
 * rapid_Off/启动和拍照/启动
 */
public class RapidMode {
    public static boolean rapidOff(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String value = pref.getString("pref_camera_rapid_capture_key",
                context.getString(R.string.pref_camera_rapid_capture_default));
        Log.i("RapidCaptureService", "RapidMode : " + value);
        return "rapidoff".equalsIgnoreCase(value);
    }

    public static boolean rapidWithStart(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String value = pref.getString("pref_camera_rapid_capture_key",
                context.getString(R.string.pref_camera_rapid_capture_default));
        Log.i("RapidCaptureService", "RapidMode : " + value);
        return "startwithtake".equalsIgnoreCase(value);
    }

    public static boolean startOnly(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String value = pref.getString("pref_camera_rapid_capture_key",
                context.getString(R.string.pref_camera_rapid_capture_default));
        Log.i("RapidCaptureService", "RapidMode : " + value);
        return "startonly".equalsIgnoreCase(value);
    }
}
