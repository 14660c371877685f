/*
 * Forwards to the camera's own Util, whose simple name matches this class, hence the full package
 * name in the call; the text views are passed on as one array.
 */
package com.huawei.pluginmarket.util;

import android.content.Context;
import android.widget.TextView;

/**
 * View helpers of the plugin market.
 */
public class Util {
    private Util() {
    }

    /**
     * Gives the text views the camera's LK typeface where the language supports it.
     *
     * @param context context
     * @param textViews text views
     */
    public static void setLKTypeFace(Context context, TextView... textViews) {
        com.huawei.camera2.utils.Util.setLKTypeFace(context, textViews);
    }
}
