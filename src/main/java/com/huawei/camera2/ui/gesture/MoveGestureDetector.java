/*
 * Turns raw touch events into begin, move and end callbacks at truncated integer coordinates. DOWN
 * asks the listener whether to track. MOVE reports only while tracking and only when the point
 * moved far enough since the previous event, and UP or CANCEL ends tracking with onMoveEnd.
 */
package com.huawei.camera2.ui.gesture;

import android.view.MotionEvent;

public class MoveGestureDetector {
    private boolean mIsNeedHandleMove;
    private int mLastFocusX;
    private int mLastFocusY;
    private final OnMoveGestureListener mOnMoveGestureListener;

    public interface OnMoveGestureListener {
        boolean onMove(int i, int i2);

        boolean onMoveBegin(int i, int i2);

        void onMoveEnd(int i, int i2);
    }

    public MoveGestureDetector(OnMoveGestureListener moveListener) {
        this.mOnMoveGestureListener = moveListener;
    }

    /**
     * Squared distance from the previous event must reach 2. A 1 px shift on one axis gives 1 and
     * is skipped; 1 px on both axes gives 2 and is reported.
     */
    private boolean isMoveEnough(int focusX, int focusY) {
        if ((this.mLastFocusX - focusX) * (this.mLastFocusX - focusX) + (this.mLastFocusY - focusY) * (this.mLastFocusY - focusY) >= 2) {
            return true;
        }
        return false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int focusX = (int) event.getX();
        int focusY = (int) event.getY();
        switch (event.getActionMasked() & 255) {
            case 0:
                this.mIsNeedHandleMove = this.mOnMoveGestureListener.onMoveBegin(focusX, focusY);
                break;
            case 1:
            case 3:
                if (this.mIsNeedHandleMove) {
                    this.mIsNeedHandleMove = false;
                    this.mOnMoveGestureListener.onMoveEnd(focusX, focusY);
                    break;
                }
                break;
            case 2:
                if (this.mIsNeedHandleMove && isMoveEnough(focusX, focusY)) {
                    // A false return stops further move reports until the next DOWN, and no
                    // onMoveEnd is sent for that gesture.
                    this.mIsNeedHandleMove = this.mOnMoveGestureListener.onMove(focusX, focusY);
                    break;
                }
        }
        // The last position updates on every event, even skipped moves, so the threshold applies
        // between consecutive events rather than to accumulated travel.
        this.mLastFocusX = focusX;
        this.mLastFocusY = focusY;
        return true;
    }
}
