/*
 * Restores the view to full opacity, then runs the callback right away.
 */
package com.huawei.camera2.function.timercapture;

import android.view.View;

public class PromptHideAnimation extends PromptAnimation {
    public void start(View view, Runnable callback) {
        super.start(view, callback);
        view.setAlpha(1.0f);
        callback.run();
    }
}
