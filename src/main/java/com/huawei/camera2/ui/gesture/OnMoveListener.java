/*
 * Move callbacks at integer coordinates; returning true keeps the MOVING state.
 */
package com.huawei.camera2.ui.gesture;

public interface OnMoveListener {
    boolean onMove(int i, int i2);

    boolean onMoveBegin(int i, int i2);

    void onMoveEnd(int i, int i2);
}
