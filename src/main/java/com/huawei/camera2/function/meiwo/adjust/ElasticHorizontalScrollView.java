/*
 * Horizontal scroll view that lets the content be dragged past its right end with growing
 * resistance. overScrollBy damps touch deltas once the scroll position is at or beyond the end of
 * the range, and widens the allowed over-scroll there to one view width. onTouchEvent turns a
 * release at or past that end into a cancel before handing it to the superclass.
 */
package com.huawei.camera2.function.meiwo.adjust;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * class for ScrollView Extension
 */
public class ElasticHorizontalScrollView extends HorizontalScrollView {

    /**
     * Constructor for ElasticScrollView
     */
    public ElasticHorizontalScrollView(Context context) {
        super(context);
    }

    /**
     * Constructor for ElasticScrollView
     */
    public ElasticHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor for ElasticScrollView
     */
    public ElasticHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param inputValue input value
     * @param maxValue max Value
     * @param stiffness stiffness
     * @return interpolation value
     */
    public int getElasticInterpolation(int inputValue, int maxValue, int stiffness) {
        // Returns sqrt(|input| * stiffness + max²) − |max| with the input's sign, so the output
        // shrinks as max grows; with stiffness 250 and input 10, max 100 gives 11 and max 200
        // gives 6.
        float absDistance = Math.abs(inputValue);
        float absMax = Math.abs(maxValue);
        return (int)((Math.sqrt(
                (absDistance * stiffness) + Math.pow(absMax, 2)) - absMax) * Math.signum(inputValue));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (getChildCount() > 0) {
                    // The content width minus the visible width less the padding offsets, floored
                    // at 0, is the right end of the scroll range.
                    int max = Math.max(0, (getChildAt(0).getWidth()) - (getWidth() - getLeftPaddingOffset() - getRightPaddingOffset()));
                    if (getScrollX() >= max) {
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        return super.onTouchEvent(event);
                    }
                }
            // An ACTION_UP before the end falls through to here unchanged.
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY,
                                int scrollX, int scrollY,
                                int scrollRangeX, int scrollRangeY,
                                int maxOverScrollX, int maxOverScrollY,
                                boolean isTouchEvent) {
        if (isTouchEvent) {
            // Only touch-driven scrolls that are already at or past the right end are damped, by
            // how far past the end they are.
            if (scrollRangeX <= scrollX) {
                deltaX = getElasticInterpolation(deltaX, scrollX - scrollRangeX, 250);
            }
        }
        if ((deltaX + scrollX) >= scrollRangeX) {
            // Lets the over-scroll reach up to one view width beyond the end once the move would
            // get there.
            maxOverScrollX = getWidth();
        }
        invalidate();
        return super.overScrollBy(deltaX, deltaY,
                scrollX, scrollY,
                scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY,
                isTouchEvent);
    }
}
