/*
 * Contract through which containers report drag start, drag and drag end actions, each with an
 * Intent of data.
 */
package com.huawei.camera2.ui.container;

import android.content.Intent;

public interface ContainerActionCallback {
    /**
     * The actions for the Container.<br>
     *
     */
    public static enum Action {
        ACTION_DRAG_PRO_BAR,
        ACTION_DRAG_PRO_START,
        ACTION_DRAG_PRO_END
    };

    void onAction(Action action, Intent data);
}
