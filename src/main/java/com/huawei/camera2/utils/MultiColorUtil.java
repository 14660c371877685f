/*
 * Supplies the control color, which is 0 for any context.
 */
package com.huawei.camera2.utils;

import android.content.Context;

public class MultiColorUtil {
    public static int getControlColor(Context context) {
        return 0;
    }
}
