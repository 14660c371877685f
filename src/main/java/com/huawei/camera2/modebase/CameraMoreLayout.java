/*
 * A relative layout whose ConflictableRelativeLayout priority is fixed at 2; it adds nothing else.
 */
package com.huawei.camera2.modebase;

import android.content.Context;

import com.huawei.camera2.ui.element.ConflictableRelativeLayout;

public class CameraMoreLayout extends ConflictableRelativeLayout {

    /**
     * Constructor
     *
     * @param context Context
     */
    public CameraMoreLayout(Context context) {
        super(context);
    }

    @Override
    public int getPriority() {
        return 2;
    }
}
