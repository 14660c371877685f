/*
 * Long-press callback at truncated x, y; returning true starts move tracking.
 */
package com.huawei.camera2.ui.gesture;

public interface OnLongPressListener {
    boolean onLongPress(int i, int i2);
}
