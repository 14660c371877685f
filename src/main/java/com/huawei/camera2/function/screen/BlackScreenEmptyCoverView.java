/*
 * A full-screen view that adds nothing to the wrapped view; the power-saving dialog shows it as a
 * cover.
 */
package com.huawei.camera2.function.screen;

import android.view.View;

import com.huawei.camera2.api.platform.SimpleFullScreenView;

public class BlackScreenEmptyCoverView extends SimpleFullScreenView {
    public BlackScreenEmptyCoverView(View emptyView) {
        super(emptyView);
    }
}
