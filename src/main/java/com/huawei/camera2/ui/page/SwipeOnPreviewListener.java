/*
 * Watches touches on the preview and decides whether a move is a sideways swipe; once it decides,
 * it hands the gesture to the left or right page. While the state is IDLE, onTouch passes events
 * to a GestureRecognizer, which has this object registered as its move listener. onMoveBegin
 * records where and when the move started. onMove checks the distance, an early time window and
 * the angle, using the pages' orientation. When a swipe is accepted, the state is latched, the
 * saved down event is replayed to the chosen page, and onTouch forwards copies of every later
 * event to that page until the next ACTION_DOWN resets the state.
 */
package com.huawei.camera2.ui.page;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;

import com.huawei.camera2.controller.OrientationController;
import com.huawei.camera2.ui.gesture.GestureRecognizer;
import com.huawei.camera2.ui.gesture.OnMoveListener;
import com.huawei.camera2.utils.Log;

/**
 * Detects horizontal swipes on the preview and forwards the touch stream to the left or right page.
 */
public class SwipeOnPreviewListener implements OnTouchListener, OnMoveListener {
    private static final String TAG = SwipeOnPreviewListener.class.getSimpleName();
    /**
     * Tangent of 30 degrees, about 0.577, compared with the ratio of off-axis to on-axis travel;
     * for example dx 100 with dy 50 gives 0.5 and is accepted, while dy 60 gives 0.6 and is
     * rejected.
     */
    private static final double SWIPE_ANGLE;
    static {
        // swipe recognize angle: 30 degrees in radians
        SWIPE_ANGLE = Math.tan(0.5235987755982988);
    }
    private final SwipeFullScreenPage leftPage;
    private final SwipeFullScreenPage rightPage;
    private final int touchSlop;
    private GestureRecognizer gestureRecognizer;
    /**
     * Start point and start time of the current move, set in onMoveBegin and used by onMove to
     * turn the reported coordinates into a displacement.
     */
    private int moveBeginX;
    private int moveBeginY;
    private SwipeState swipeState;
    /**
     * Copy of the last ACTION_DOWN, replayed to the chosen page so that page sees the gesture from
     * its start.
     */
    private MotionEvent downEvent;
    private long moveBeginTime;

    /**
     * Constructor.
     * @param context        context
     * @param leftPage page
     * @param rightPage   page
     */
    public SwipeOnPreviewListener(Context context, SwipeFullScreenPage leftPage, SwipeFullScreenPage rightPage) {
        this.leftPage = leftPage;
        this.rightPage = rightPage;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        swipeState = SwipeState.IDLE;
        gestureRecognizer = new GestureRecognizer(context);
        gestureRecognizer.setOnMoveListener(this);
    }

    /**
     * Returns true, consuming the event, only if this event caused onMove to latch a swipe
     * direction.
     */
    private boolean onTouchDelegate(MotionEvent event) {
        gestureRecognizer.onTouchEvent(event);
        return swipeState != SwipeState.IDLE;
    }

    @Override
    public boolean onMove(int dx, int dy) {
        // Once a direction is latched, further move reports are declined.
        if (swipeState != SwipeState.IDLE) {
            return false;
        }

        dx = dx - moveBeginX;
        dy = dy - moveBeginY;
        // No decision is made inside the touch slop.
        if (Math.max(Math.abs(dx), Math.abs(dy)) < touchSlop) {
            return true;
        }

        // For the first 80 ms, a horizontal travel under three slops waits; for example with a
        // slop of 24, a dx of 60 at 50 ms is not yet judged.
        if (((System.currentTimeMillis() - moveBeginTime) <= 80) && (Math.abs(dx) < (3 * touchSlop))) {
            return true;
        }

        int currentOrientation;
        // The orientation to test comes from the right page when the left page's orientation
        // equals the compensation value, and from the left page otherwise.
        if (leftPage.getCurrentOrientation() == OrientationController.getCompensation()) {
            currentOrientation = rightPage.getCurrentOrientation();
        } else {
            currentOrientation = leftPage.getCurrentOrientation();
        }
        // At 0 the horizontal axis is tested; at 90 and 270 the vertical axis is tested with
        // opposite signs; any other value latches nothing. With dx 0 the float division gives
        // infinity, so the angle test fails.
        switch (currentOrientation) {
            case 0:
                if (Math.abs(dy / ((float) dx)) <= SWIPE_ANGLE) {
                    if (dx > 0) {
                        swipeState = SwipeState.LEFT_TO_RIGHT;
                        leftPage.dispatchTouchEvent(downEvent);
                        Log.d(TAG, "Swipe state changed to LEFT_TO_RIGHT");
                    } else {
                        swipeState = SwipeState.RIGHT_TO_LEFT;
                        rightPage.dispatchTouchEvent(downEvent);
                        Log.d(TAG, "Swipe state changed to RIGHT_TO_LEFT");
                    }
                }
                break;
            case 90:
                if (Math.abs(dx / ((float) dy)) <= SWIPE_ANGLE) {
                    if (dy < 0) {
                        swipeState = SwipeState.LEFT_TO_RIGHT;
                        leftPage.dispatchTouchEvent(downEvent);
                    } else {
                        swipeState = SwipeState.RIGHT_TO_LEFT;
                        rightPage.dispatchTouchEvent(downEvent);
                    }
                }
                break;
            case 270:
                if (Math.abs(dx / ((float) dy)) <= SWIPE_ANGLE) {
                    if (dy > 0) {
                        swipeState = SwipeState.LEFT_TO_RIGHT;
                        leftPage.dispatchTouchEvent(downEvent);
                    } else {
                        swipeState = SwipeState.RIGHT_TO_LEFT;
                        rightPage.dispatchTouchEvent(downEvent);
                    }
                }
                break;
            default:
                break;
        }
        // Returns true even when no direction was chosen, so the recognizer keeps reporting moves.
        return true;
    }

    @Override
    public void onMoveEnd(int x, int y) {

    }

    @Override
    public boolean onMoveBegin(int x, int y) {
        moveBeginX = x;
        moveBeginY = y;
        moveBeginTime = System.currentTimeMillis();
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture saves a fresh copy of its down event and clears any latched
                // direction.
                downEvent = MotionEvent.obtain(event);
                swipeState = SwipeState.IDLE;
                Log.d(TAG, "Swipe state changed to IDLE");
                break;
            default:
                break;
        }

        // After latching, every event is copied with obtain and goes straight to the page,
        // bypassing the recognizer.
        if (swipeState == SwipeState.LEFT_TO_RIGHT) {
            leftPage.dispatchTouchEvent(MotionEvent.obtain(event));
            return true;
        }

        if (swipeState == SwipeState.RIGHT_TO_LEFT) {
            rightPage.dispatchTouchEvent(MotionEvent.obtain(event));
            return true;
        }
        return onTouchDelegate(event);
    }

    /**
     * SwipeState
     */
    public enum SwipeState {
        IDLE,
        RIGHT_TO_LEFT,
        LEFT_TO_RIGHT
    }
}
