/*
 * Single-tap callback at truncated x, y, only while no scale or move is active.
 */
package com.huawei.camera2.ui.gesture;

public interface OnSingleTapUpListener {
    boolean onSingleTapUp(int i, int i2);
}
