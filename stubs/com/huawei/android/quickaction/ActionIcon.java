/*
 * Stand-in for the launcher's quick-action host API (com.huawei.android.quickaction, not served by any registry):
 * the icon of a quick action, a drawable resource of the calling package.
 */
package com.huawei.android.quickaction;

import android.content.Context;

public final class ActionIcon {
    private final String packageName;
    private final int resourceId;

    private ActionIcon(String packageName, int resourceId) {
        this.packageName = packageName;
        this.resourceId = resourceId;
    }

    public static ActionIcon createWithResource(Context context, int resourceId) {
        return new ActionIcon(context.getPackageName(), resourceId);
    }
}
