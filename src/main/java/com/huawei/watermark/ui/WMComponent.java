/*
 * Places and turns the chosen watermark on the preview layer. setFrameLayout() fits the frame to
 * the visible preview, and setWatermarkView() puts a watermark into it. The stored position and
 * orientation, together with the view's size, feed applyWatermarkPosition(), which clamps the seen
 * box into the frame and sets the view's translation. Orientation changes keep a chosen point of
 * the seen box in place.
 */
package com.huawei.watermark.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * The watermark layer over the preview (root of wm_jar_page). It holds a frame laid over the
 * visible preview, and in the frame the current watermark and the library button. The watermark
 * position is the top-left corner of what is seen, in frame pixels, also when the watermark is
 * turned with the device.
 */
public class WMComponent extends RelativeLayout {
    private RelativeLayout mFrame;
    private View mWatermarkView;
    /**
     * Left and top of the seen watermark box in frame pixels; clamped into the frame whenever it
     * is applied after the frame is laid out.
     */
    private float mWatermarkX;
    private float mWatermarkY;
    private int mOrientation;
    private boolean mUseTouchEventDelegate;
    /**
     * Decided on ACTION_DOWN and kept for the rest of the gesture, so moves and the final up go
     * where the down went.
     */
    private boolean mIsTouchOnControl;

    public WMComponent(Context context) {
        super(context);
        init(context);
    }

    public WMComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mFrame = new RelativeLayout(context);
        addView(mFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public RelativeLayout getFrame() {
        return mFrame;
    }

    /**
     * layout is {left, top, right, bottom padding, visible width, visible height} of the preview
     * on the screen.
     */
    public void setFrameLayout(int[] layout) {
        // Only entries 0, 1, 4 and 5 are read: the visible size becomes the frame size, and left
        // and top become its margins.
        LayoutParams params = new LayoutParams(layout[4], layout[5]);
        params.leftMargin = layout[0];
        params.topMargin = layout[1];
        mFrame.setLayoutParams(params);
    }

    public void setWatermarkView(View view) {
        if (mWatermarkView != null) {
            mFrame.removeView(mWatermarkView);
        }
        mWatermarkView = view;
        if (view == null) {
            return;
        }
        // A view can have only one parent, and addView throws if it still has one, so it is taken
        // from its old parent first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Takes on the current orientation at once, so a watermark added while the device is
        // turned is upright too.
        view.setRotation(-mOrientation);
        mFrame.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        applyWatermarkPosition();
    }

    public void setWatermarkPosition(float x, float y) {
        mWatermarkX = x;
        mWatermarkY = y;
        applyWatermarkPosition();
    }

    public float getWatermarkX() {
        return mWatermarkX;
    }

    public float getWatermarkY() {
        return mWatermarkY;
    }

    /**
     * Turns the watermark against the device so it stays upright for the user. gravity (a
     * Gravity value) tells which point of the seen watermark stays in place.
     */
    public void setWatermarkOrientation(int orientation, int gravity) {
        if (mWatermarkView == null) {
            mOrientation = orientation;
            return;
        }
        // The old box is read before mOrientation changes, since the seen width and height swap
        // with it.
        Rect oldRect = getWatermarkRect();
        mOrientation = orientation;
        mWatermarkView.setRotation(-orientation);
        Rect newRect = new Rect();
        // Example: seen box 200 x 50 at (100, 300), turned to 90 so it is seen 50 x 200. With TOP
        // | LEFT the new box starts at (100, 300); with CENTER it starts at (175, 225), keeping
        // the same centre.
        Gravity.apply(gravity, getSeenWidth(), getSeenHeight(), oldRect, newRect);
        setWatermarkPosition(newRect.left, newRect.top);
    }

    /**
     * Whether a screen point lies on the shown watermark.
     */
    public boolean isOnWatermark(float rawX, float rawY) {
        if (mWatermarkView == null || getVisibility() != VISIBLE) {
            return false;
        }
        int[] frameLocation = new int[2];
        mFrame.getLocationOnScreen(frameLocation);
        // Screen coordinates become frame coordinates by subtracting the frame's position on
        // screen.
        return getWatermarkRect().contains((int) rawX - frameLocation[0], (int) rawY - frameLocation[1]);
    }

    public void setUseTouchEventDelegateStatus(boolean useTouchEventDelegate) {
        mUseTouchEventDelegate = useTouchEventDelegate;
    }

    /**
     * While the delegate takes the touches, the layer lets every touch through to the preview
     * beneath, and the delegate hands them in through superDispatchTouchEvent; only a touch that
     * goes down on a control of the frame (the library button) stays with the layer, so the
     * preview does not take a tap on it as its own.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mIsTouchOnControl = isOnControl(event.getRawX(), event.getRawY());
        }
        // Returning false leaves the event unhandled, so the parent offers it to the views
        // beneath.
        if (mUseTouchEventDelegate && !mIsTouchOnControl) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    private boolean isOnControl(float rawX, float rawY) {
        int[] location = new int[2];
        for (int i = 0; i < mFrame.getChildCount(); i++) {
            View child = mFrame.getChildAt(i);
            if (child == mWatermarkView || !child.isShown()) {
                continue;
            }
            child.getLocationOnScreen(location);
            if (new Rect(location[0], location[1], location[0] + child.getWidth(), location[1] + child.getHeight())
                    .contains((int) rawX, (int) rawY)) {
                return true;
            }
        }
        return false;
    }

    public boolean superDispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The watermark's size is known now, so it can be placed and kept inside the frame.
        applyWatermarkPosition();
    }

    private Rect getWatermarkRect() {
        int left = (int) mWatermarkX;
        int top = (int) mWatermarkY;
        return new Rect(left, top, left + getSeenWidth(), top + getSeenHeight());
    }

    private boolean isTurnedSideways() {
        // True at 90 and 270 and their negatives, where the seen width is the view's height and
        // the other way round.
        return mOrientation % 180 != 0;
    }

    private int getSeenWidth() {
        return isTurnedSideways() ? mWatermarkView.getHeight() : mWatermarkView.getWidth();
    }

    private int getSeenHeight() {
        return isTurnedSideways() ? mWatermarkView.getWidth() : mWatermarkView.getHeight();
    }

    private void applyWatermarkPosition() {
        if (mWatermarkView == null) {
            return;
        }
        int seenWidth = getSeenWidth();
        int seenHeight = getSeenHeight();
        // Before the first layout the frame has no size, so the position is kept unclamped and
        // applied again in onLayout. With a frame 1000 wide and a seen width of 200, x = 900
        // becomes 800; a watermark wider than the frame is held at 0.
        if (mFrame.getWidth() > 0 && mFrame.getHeight() > 0) {
            mWatermarkX = Math.max(0, Math.min(mWatermarkX, mFrame.getWidth() - seenWidth));
            mWatermarkY = Math.max(0, Math.min(mWatermarkY, mFrame.getHeight() - seenHeight));
        }
        // The view turns about its centre, so the laid-out box is shifted to put the seen box at
        // the position.
        mWatermarkView.setTranslationX(mWatermarkX - (mWatermarkView.getWidth() - seenWidth) / 2.0f);
        // Example: a 200 x 50 view turned 90 degrees is seen 50 x 200 and spans x 75 to 125 and y
        // -75 to 125 before translation, so shifting by x - 75 and y + 75 puts its seen top-left
        // at (x, y).
        mWatermarkView.setTranslationY(mWatermarkY - (mWatermarkView.getHeight() - seenHeight) / 2.0f);
    }
}
