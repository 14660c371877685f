/*
 * Detects a fast horizontal swipe. The DOWN event is copied and a VelocityTracker collects every
 * move. When a move lands more than 100 px to either side of the press within 500 ms of it, the
 * current velocity is reported through onSlide. If the listener accepts, a CANCEL copy is
 * dispatched to the Activity so its views receive a cancel for the gesture. UP or CANCEL releases
 * the tracker.
 */
package com.huawei.camera2.ui.gesture;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;

public class SlideGestureDetector {
    private Context mContext;
    private MotionEvent mCurrentDownEvent;
    private OnSlideGestureListener mOnSlideGestureListener;
    private VelocityTracker vTracker;

    public interface OnSlideGestureListener {
        boolean onSlide(float f, float f2);
    }

    public SlideGestureDetector(Context context, OnSlideGestureListener listener) {
        this.mContext = context;
        this.mOnSlideGestureListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked() & 255) {
            case 0:
                // The previous DOWN copy is recycled before being replaced, and an existing
                // tracker is reused with clear() rather than reallocated.
                if (this.mCurrentDownEvent != null) {
                    this.mCurrentDownEvent.recycle();
                }
                this.mCurrentDownEvent = MotionEvent.obtain(event);
                if (this.vTracker == null) {
                    this.vTracker = VelocityTracker.obtain();
                } else {
                    this.vTracker.clear();
                }
                this.vTracker.addMovement(event);
                break;
            case 1:
            case 3:
                if (this.vTracker != null) {
                    this.vTracker.recycle();
                    this.vTracker = null;
                    break;
                }
                break;
            case 2:
                // A move with no preceding DOWN finds no tracker and is ignored. Example: a press
                // at x=200, t=0 followed by a move to x=320 at t=300 ms gives 120 > 100 and 300 <
                // 500, so onSlide fires; it fires again on each later qualifying move.
                if (this.vTracker != null) {
                    this.vTracker.addMovement(event);
                    if (Math.abs(event.getX() - this.mCurrentDownEvent.getX()) > 100.0f && event.getEventTime() - this.mCurrentDownEvent.getEventTime() < 500) {
                        // Units of 1000 make the velocities pixels per second.
                        this.vTracker.computeCurrentVelocity(1000);
                        if (this.mOnSlideGestureListener.onSlide(this.vTracker.getXVelocity(), this.vTracker.getYVelocity())) {
                            // The cast requires the context to be an Activity; the cancel copy is
                            // recycled after dispatch.
                            MotionEvent cancel = MotionEvent.obtain(event);
                            cancel.setAction(3);
                            ((Activity) this.mContext).dispatchTouchEvent(cancel);
                            cancel.recycle();
                            break;
                        }
                    }
                }
                break;
        }
        return true;
    }
}
