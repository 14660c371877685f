package com.huawei.camera2.api.uicontroller;

import android.view.View;

/**
 * <b>[Usage of lib-capture]</b></br>
 * </br>
 * Start the animation for view operation.
 */
public interface ViewAnimation {
    /**
     * Start the animation for view operation.
     * @param view the view the animation operates on
     * @param callback set this callback to check whether animation finished or not
     */
    void start(View view, Runnable callback);
}
