/*
 * Contract shared by focus and metering indicators: they show at a point, report a result, stay
 * visible, hide, reset after a delay and react to touches.
 */
package com.huawei.camera2.function.focus.ui;

import android.graphics.Point;
import android.view.View.OnTouchListener;

import com.huawei.camera2.function.focus.operation.ManualOperation;

public interface Indicator extends OnTouchListener {
    public void hide(boolean disposed, boolean showAssist);

    public void keep();

    public void reset(long delay);

    public void setOperation(ManualOperation operation);

    public void setTouchable(boolean isTouchable);

    public void show(Point point, boolean removeModeToast, boolean isTouchFocus);

    public void showResultAt(Point point, boolean isTouchFocus);
}
