/*
 * Looks up a string resource id by its name at run time through Resources.getIdentifier, in the
 * calling context's own package.
 */
package com.huawei.camera2.utils;

import android.content.Context;

/**
 * Finds the app's resources by name.
 */
public class ResourceUtil {
    private ResourceUtil() {
    }

    /**
     * The id of the string resource of this name in the context's package, or 0 when there is
     * none.
     */
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
