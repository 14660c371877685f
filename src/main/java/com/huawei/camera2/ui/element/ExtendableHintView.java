/*
 * Declares a hint view that collects items of drawable and text and can be reset.
 */
package com.huawei.camera2.ui.element;

import android.graphics.drawable.Drawable;

public interface ExtendableHintView {
    void addItem(Drawable drawable, String str);

    void reset();
}
