package com.huawei.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Set Translucent navigation.
 *
 */
public class NavigationBarTranslucentUtil
{
    /**
     * Set whether is or not to support 'Translucent Navigation mode'
     *
     * @param activity the current activity
     * @param on whether is or not to support 'translucent navigation mode'
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTranslucentNavigation(Activity activity, boolean on)
    {
        Window window = activity.getWindow();
        // This is a read-modify-write, so the other window flags are kept. setAttributes is what
        // applies the change.
        WindowManager.LayoutParams winParams = window.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        if (on)
        {
            winParams.flags |= bits;
        }
        else
        {
            // Only the translucent-navigation bit is cleared.
            winParams.flags &= ~bits;
        }
        window.setAttributes(winParams);
    }

}
