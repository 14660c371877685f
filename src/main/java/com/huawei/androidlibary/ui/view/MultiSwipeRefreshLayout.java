/*
 * Lets the refresh gesture start over any of several descendant views given by id.
 * setSwipeableChildren must run once those views exist in the hierarchy, because it looks each id
 * up once and stores the views. canChildScrollUp, which the base layout asks before starting a
 * refresh, then reads only that stored array.
 */
package com.huawei.androidlibary.ui.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * SwipeRefreshLayout whose pull-to-refresh gesture may start over any of several children, not
 * only over its single direct child. The gesture may start as soon as one of those children that
 * is shown is scrolled to its top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private View[] mSwipeableChildren;

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the children, by view id, that the refresh gesture watches.
     *
     * @param ids ids of descendant views
     */
    public void setSwipeableChildren(final int... ids) {
        // Each call replaces the whole array; an id with no matching descendant stores null, and
        // canChildScrollUp skips it.
        mSwipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            mSwipeableChildren[i] = findViewById(ids[i]);
        }
    }

    /**
     * A shown child that is at its top lets the gesture start; hidden children are skipped.
     * Without such children the default check of the direct child applies.
     */
    @Override
    public boolean canChildScrollUp() {
        if (mSwipeableChildren != null && mSwipeableChildren.length > 0) {
            for (View view : mSwipeableChildren) {
                // canScrollVertically(-1) is false when the view cannot scroll further up. With a
                // hidden first child and a shown second child at its top, the loop returns false
                // and the refresh may start.
                if (view != null && view.isShown() && !view.canScrollVertically(-1)) {
                    return false;
                }
            }
            // When every listed view is null, hidden or still able to scroll up, this reports that
            // the child can scroll, so no refresh starts.
            return true;
        }
        return super.canChildScrollUp();
    }
}
