/*
 * Turns its single child by -mOrientation through the child's rotation and translation properties,
 * not the canvas. setOrientation normalizes and stores the degree, then requests layout. onMeasure
 * measures the child with swapped specs when sideways, reports the turned size as this layout's
 * own, and sets the child's translation and rotation. onLayout lays the child out in its unturned
 * shape. Every pass reads mChild, so onFinishInflate must have run first.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Layout holding one child that it turns against the device orientation. At 90 and 270 degrees
 * the child is measured with width and height swapped and this layout takes the turned size, so
 * the parent places the layout by its upright footprint.
 */
public class RotateLayout extends ViewGroup implements Rotatable {
    protected View mChild;
    private int mOrientation;

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first child is handled; onMeasure and onLayout neither measure nor lay out any
        // other child.
        mChild = getChildAt(0);
        // The child turns about its top-left corner; onMeasure moves it back into this layout.
        mChild.setPivotX(0);
        mChild.setPivotY(0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        if (mOrientation % 180 == 0) {
            mChild.layout(0, 0, width, height);
        } else {
            // Sideways, the child gets this layout's height as its width and its width as its
            // height, matching the swapped measure.
            mChild.layout(0, 0, height, width);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width;
        int height;
        if (mOrientation % 180 == 0) {
            measureChild(mChild, widthSpec, heightSpec);
            width = mChild.getMeasuredWidth();
            height = mChild.getMeasuredHeight();
        } else {
            // Sideways, the child is measured against the swapped specs and its measured sides are
            // swapped back, so a 300 x 100 child at 90 makes this layout 100 x 300.
            measureChild(mChild, heightSpec, widthSpec);
            width = mChild.getMeasuredHeight();
            height = mChild.getMeasuredWidth();
        }
        setMeasuredDimension(width, height);

        // Turning by -degree about the top-left corner moves the child out of the layout; for
        // example at 90 it lies above the top edge, so it is shifted down by the layout height.
        switch (mOrientation) {
            case 90:
                mChild.setTranslationX(0);
                mChild.setTranslationY(height);
                break;
            case 180:
                mChild.setTranslationX(width);
                mChild.setTranslationY(height);
                break;
            // At 270 the turn puts the child left of the left edge, so it shifts right by the
            // layout width. At 180 it lies up and to the left, so both shifts apply.
            case 270:
                mChild.setTranslationX(width);
                mChild.setTranslationY(0);
                break;
            default:
                mChild.setTranslationX(0);
                mChild.setTranslationY(0);
                break;
        }
        // The rotation is set in every measure pass, so it follows mOrientation once requestLayout
        // has led to a new measure.
        mChild.setRotation(-mOrientation);
    }

    /**
     * The swap of width and height takes effect at the next layout pass, so the turn is not
     * animated.
     */
    @Override
    public void setOrientation(int orientation, boolean animation) {
        // -1 is the unknown orientation and leaves the layout as it is.
        if (orientation == -1) {
            return;
        }
        orientation = orientation >= 0 ? orientation % 360 : 360 + orientation % 360;
        if (mOrientation == orientation) {
            return;
        }
        mOrientation = orientation;
        // The new size and turn are applied by the measure pass that this schedules.
        requestLayout();
    }
}
