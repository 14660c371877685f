/*
 * Turns its children as a group without changing its own footprint in the parent. When sideways,
 * onMeasure and onLayout hand LinearLayout a frame with swapped sides. dispatchDraw concatenates
 * the matrix from updateMatrix to turn that frame into the view, and dispatchTouchEvent inverts
 * the same matrix to carry touches back. The matrix is rebuilt from the current size and degree on
 * every draw and every touch, so a resize never leaves it stale.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * LinearLayout that lays out and draws its children turned against the device orientation. It
 * keeps the size its parent gives it; at 90 and 270 degrees the children are laid out in a frame
 * with width and height swapped, which is then turned into the view. Touches are mapped back
 * into that frame.
 */
public class RotateLinearLayout extends LinearLayout implements Rotatable {
    private int mDegree = 0;
    /**
     * Both matrices are reused across calls, so drawing and touch handling allocate none.
     */
    private final Matrix mMatrix = new Matrix();
    private final Matrix mInverseMatrix = new Matrix();

    public RotateLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isSideways() {
        return mDegree % 180 != 0;
    }

    /**
     * Maps the children's frame into the view: centre on the origin, turn by -degree, centre on
     * the view.
     */
    private Matrix updateMatrix() {
        int width = getWidth();
        int height = getHeight();
        int frameWidth = isSideways() ? height : width;
        int frameHeight = isSideways() ? width : height;
        mMatrix.setTranslate(-frameWidth / 2.0f, -frameHeight / 2.0f);
        // For a 200 x 100 view at 90, the frame is 100 x 200. Its corner (0, 0) maps to (0, 100)
        // and (100, 200) maps to (200, 0), so the frame fills the view exactly.
        mMatrix.postRotate(-mDegree);
        mMatrix.postTranslate(width / 2.0f, height / 2.0f);
        return mMatrix;
    }

    @Override
    public void setOrientation(int rotation, boolean animation) {
        // The value is a rotation in quarter turns (0 to 3), as SavingBar passes it; -1 is the
        // unknown orientation and leaves the layout as it is.
        if (rotation == -1) {
            return;
        }
        // Quarter turns are multiplied out, so 3 becomes 270.
        int degree = (rotation * 90) % 360;
        if (degree == mDegree) {
            return;
        }
        // The frame changes shape at the next layout pass, so the turn is not animated.
        mDegree = degree;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isSideways()) {
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            // LinearLayout measured the frame, so its sides are swapped back to give the view's
            // size in the parent.
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (isSideways()) {
            // Children are placed in frame coordinates from (0, 0), with the view's height as the
            // frame width.
            super.onLayout(changed, 0, 0, bottom - top, right - left);
        } else {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mDegree == 0) {
            super.dispatchDraw(canvas);
            return;
        }
        int saveCount = canvas.save();
        canvas.concat(updateMatrix());
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mDegree == 0) {
            return super.dispatchTouchEvent(event);
        }
        // The inverse maps view points back into the frame where the children sit, so hit tests
        // match what is drawn.
        updateMatrix().invert(mInverseMatrix);
        // The copy is transformed and then recycled, which leaves the caller's event untouched.
        MotionEvent frameEvent = MotionEvent.obtain(event);
        frameEvent.transform(mInverseMatrix);
        boolean handled = super.dispatchTouchEvent(frameEvent);
        frameEvent.recycle();
        return handled;
    }
}
