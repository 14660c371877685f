/*
 * A base view animation that does nothing, not even run the callback.
 */
package com.huawei.camera2.function.timercapture;

import android.view.View;

import com.huawei.camera2.api.uicontroller.ViewAnimation;

public class PromptAnimation implements ViewAnimation {
    @Override
    public void start(View view, Runnable callback) {
    }
}
