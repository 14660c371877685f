/*
 * Fans each touch event out to whichever of four detectors are present (tap/fling, pinch, move and
 * slide) and turns their callbacks into calls on the registered listeners. A single state field
 * arbitrates between them. While a scale is accepted the state is SCALING and move callbacks are
 * refused; while a move is accepted it is MOVING; fling, slide, tap and long press fire only in
 * NORMAL. Fling and slide are also refused for 100 ms after a scale ends. The move and slide
 * detectors are created only by their listener setters, so those setters must run before events
 * arrive.
 */
package com.huawei.camera2.ui.gesture;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class GestureRecognizer implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, MoveGestureDetector.OnMoveGestureListener, SlideGestureDetector.OnSlideGestureListener {
    private static final String TAG = ("osgi NCAM_" + GestureRecognizer.class.getSimpleName());
    private Context mContext;
    private GestureDetector mGestureDetector;
    /**
     * NORMAL unless a listener accepted the current scale or move; onScaleEnd and onMoveEnd reset
     * it to NORMAL.
     */
    private GestureState mGestureState;
    /**
     * Uptime in ms when the last scale ended; fling and slide are blocked for 100 ms after it.
     */
    private long mLastScaleTime;
    private MoveGestureDetector mMoveGestureDetector;
    private OnFlingListener mOnFlingListener;
    private OnLongPressListener mOnLongPressListener;
    private OnMoveListener mOnMoveListener;
    private OnScaleListener mOnScaleListener;
    private OnSingleTapUpListener mOnSingleTapUpListener;
    private OnSlideListener mOnSlideListener;
    private ScaleGestureDetector mScaleGestureDetector;
    private SlideGestureDetector mSlideGestureDetector;

    private enum GestureState {
        NORMAL,
        SCALING,
        MOVING
    }

    public GestureRecognizer(Context context) {
        this.mContext = context;
        this.mGestureState = GestureState.NORMAL;
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Example: a scale ending at uptime 5000 blocks a fling arriving at 5080, since 80 < 100.
        if (this.mOnFlingListener == null || this.mGestureState != GestureState.NORMAL || SystemClock.uptimeMillis() - this.mLastScaleTime < 100) {
            return false;
        }
        Log.d(TAG, "onFling");
        return this.mOnFlingListener.onFling(e1, e2, velocityX, velocityY);
    }

    public void onLongPress(MotionEvent e) {
        if (this.mOnLongPressListener != null && this.mGestureState == GestureState.NORMAL) {
            Log.d(TAG, "onLongPress");
            // When the listener takes the long press, a copied DOWN event is fed to the move
            // detector. This makes it call onMoveBegin at the press point and track later moves
            // from there; the copy is recycled straight after.
            if (this.mOnLongPressListener.onLongPress((int) e.getX(), (int) e.getY()) && this.mMoveGestureDetector != null) {
                MotionEvent down = MotionEvent.obtain(e);
                down.setAction(0);
                this.mMoveGestureDetector.onTouchEvent(down);
                down.recycle();
            }
        }
    }

    public boolean onMove(int focusX, int focusY) {
        // Moves are refused during a scale. The listener's answer decides whether the state
        // becomes MOVING or falls back to NORMAL, and false also stops the move detector from
        // reporting further moves.
        if (this.mOnMoveListener == null || this.mGestureState == GestureState.SCALING) {
            return false;
        }
        boolean needHandleMove = this.mOnMoveListener.onMove(focusX, focusY);
        this.mGestureState = needHandleMove ? GestureState.MOVING : GestureState.NORMAL;
        return needHandleMove;
    }

    public boolean onMoveBegin(int focusX, int focusY) {
        if (this.mOnMoveListener == null || this.mGestureState == GestureState.SCALING) {
            return false;
        }
        Log.d(TAG, "onMoveBegin");
        boolean needHandleMove = this.mOnMoveListener.onMoveBegin(focusX, focusY);
        this.mGestureState = needHandleMove ? GestureState.MOVING : GestureState.NORMAL;
        return needHandleMove;
    }

    public void onMoveEnd(int focusX, int focusY) {
        if (this.mOnMoveListener != null) {
            Log.d(TAG, "onMoveEnd");
            this.mOnMoveListener.onMoveEnd(focusX, focusY);
            this.mGestureState = GestureState.NORMAL;
        }
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        if (this.mOnSingleTapUpListener == null || this.mGestureState != GestureState.NORMAL) {
            return false;
        }
        Log.d(TAG, "onSingleTapUp");
        return this.mOnSingleTapUpListener.onSingleTapUp((int) e.getX(), (int) e.getY());
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Scale callbacks do not check the current state, so an accepted scale overrides MOVING.
     */
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Log.d(TAG, "GestureRecognizer onScaleBegin in mOnScaleListener=" + this.mOnScaleListener);
        if (this.mOnScaleListener == null) {
            return false;
        }
        Log.d(TAG, "onScaleBegin");
        boolean needHandleScale = this.mOnScaleListener.onScaleBegin(detector);
        this.mGestureState = needHandleScale ? GestureState.SCALING : GestureState.NORMAL;
        return needHandleScale;
    }

    public boolean onScale(ScaleGestureDetector detector) {
        Log.d(TAG, "GestureRecognizer onScale in mOnScaleListener=" + this.mOnScaleListener);
        if (this.mOnScaleListener == null) {
            return false;
        }
        Log.d(TAG, "onScale");
        boolean needHandleScale = this.mOnScaleListener.onScale(detector);
        this.mGestureState = needHandleScale ? GestureState.SCALING : GestureState.NORMAL;
        return needHandleScale;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
        Log.d(TAG, "GestureRecognizer onScaleEnd in mOnScaleListener=" + this.mOnScaleListener);
        if (this.mOnScaleListener != null) {
            Log.d(TAG, "onScaleEnd");
            this.mOnScaleListener.onScaleEnd(detector);
            this.mGestureState = GestureState.NORMAL;
            // The time is stamped only when a listener is set.
            this.mLastScaleTime = SystemClock.uptimeMillis();
        }
    }

    public boolean onSlide(float velocityX, float velocityY) {
        if (this.mOnSlideListener == null || this.mGestureState != GestureState.NORMAL || SystemClock.uptimeMillis() - this.mLastScaleTime < 100) {
            return false;
        }
        Log.d(TAG, "onSlide");
        return this.mOnSlideListener.onSlide(velocityX, velocityY);
    }

    public void onTouchEvent(MotionEvent event) {
        if (event == null) {
            Log.e(TAG, "MotionEvent is null");
            return;
        }
        // Single-pointer events go to the gesture detector and multi-pointer events to the scale
        // detector; the move detector sees every event.
        if (this.mGestureDetector != null && event.getPointerCount() < 2) {
            this.mGestureDetector.onTouchEvent(event);
        }
        if (!(this.mScaleGestureDetector == null || event.getPointerCount() < 2)) {
            this.mScaleGestureDetector.onTouchEvent(event);
        }
        if (this.mMoveGestureDetector != null) {
            this.mMoveGestureDetector.onTouchEvent(event);
        }
        if (this.mSlideGestureDetector == null) {
            return;
        }
        // Once a second finger is down, the slide detector gets a CANCEL copy instead. That
        // releases its velocity tracker, so a pinch cannot also register as a slide.
        if (event.getPointerCount() >= 2) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(3);
            this.mSlideGestureDetector.onTouchEvent(cancel);
            cancel.recycle();
            return;
        }
        this.mSlideGestureDetector.onTouchEvent(event);
    }

    public void setOnMoveListener(OnMoveListener moveListener) {
        // Each call replaces the detector, dropping any move in progress.
        this.mMoveGestureDetector = new MoveGestureDetector(this);
        this.mOnMoveListener = moveListener;
    }

    public void setOnSlideListener(OnSlideListener slideListener) {
        // The context is passed on to the slide detector, which casts it to Activity when a slide
        // is accepted.
        this.mSlideGestureDetector = new SlideGestureDetector(this.mContext, this);
        this.mOnSlideListener = slideListener;
    }
}
