package com.huawei.camera2.function.meiwo;

import android.app.Activity;
import android.content.Context;

import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.PreferencesUtil;

/**
 * Meiwo utility class.
 */
public class MeiwoUtil {

    /**
     * Get face yuv directory.
     *
     * @param context android context
     * @return face yuv path
     */
    public static String getFaceYuvDirectory(Context context) {
        // Every "/cache" in the path is replaced, so ".../cache" becomes
        // ".../app_meiwo/.face_yuv".
        return context.getCacheDir().getAbsolutePath().replace("/cache", "/app_meiwo/.face_yuv");
    }

    /**
     * Persist the beauty mode as the camera mode for the activity's entry type.
     *
     * @param activity target activity
     */
    public static void persistFrontBeautyMode(Activity activity) {
        // The mode is stored per entry type, so other entry types keep their own mode.
        PreferencesUtil.writePersistMode(1, ActivityUtil.getCameraEntryType(activity),
                "com.huawei.camera2.mode.beauty.BeautyMode");
    }
}
