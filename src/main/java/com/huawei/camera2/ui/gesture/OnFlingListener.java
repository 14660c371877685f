/*
 * Fling callback; GestureRecognizer.onFling returns its result.
 */
package com.huawei.camera2.ui.gesture;

import android.view.MotionEvent;

public interface OnFlingListener {
    boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2);
}
