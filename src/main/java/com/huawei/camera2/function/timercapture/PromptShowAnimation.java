/*
 * Dims the view to half opacity; the callback is never run.
 */
package com.huawei.camera2.function.timercapture;

import android.view.View;

public class PromptShowAnimation extends PromptAnimation {
    public void start(View view, Runnable callback) {
        super.start(view, callback);
        view.setAlpha(0.5f);
    }
}
