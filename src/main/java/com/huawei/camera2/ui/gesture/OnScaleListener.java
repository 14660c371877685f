/*
 * Pinch callbacks; returning true from begin or scale enters SCALING, which blocks moves, taps and
 * flings.
 */
package com.huawei.camera2.ui.gesture;

import android.view.ScaleGestureDetector;

public interface OnScaleListener {
    boolean onScale(ScaleGestureDetector scaleGestureDetector);

    boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector);

    void onScaleEnd(ScaleGestureDetector scaleGestureDetector);
}
