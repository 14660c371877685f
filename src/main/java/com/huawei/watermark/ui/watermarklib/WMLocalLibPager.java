/*
 * Holds a list of bitmaps with their names and shows the one at mCurrentPage in a single centred
 * ImageView. setPages stores the lists and the listener, then shows the given page. onTouchEvent
 * records where a touch went down, and on release it passes the horizontal distance to onTouchUp,
 * which decides between a tap and a page turn.
 */
package com.huawei.watermark.ui.watermarklib;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one watermark preview at a time. A horizontal swipe turns to the next or previous page,
 * a tap picks the shown watermark.
 */
public abstract class WMLocalLibPager extends RelativeLayout {
    public interface OnPageListener {
        void onPageSelected(int index);

        void onPageClicked(int index);
    }

    private final ImageView mPageView;
    /**
     * Pixels a finger may travel and still count as a tap.
     */
    private final int mTouchSlop;
    private List<Bitmap> mPages = new ArrayList<>();
    private List<String> mPageNames = new ArrayList<>();
    private int mCurrentPage;
    private OnPageListener mListener;
    private float mDownX;

    public WMLocalLibPager(Context context) {
        super(context);
        mPageView = new ImageView(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(mPageView, params);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public abstract void setLayoutParams();

    public abstract void onOrientationChanged(int orientation);

    public void setPages(List<Bitmap> pages, List<String> pageNames, int currentPage, OnPageListener listener) {
        // The caller's lists are kept as given, not copied. Whenever they are non-empty they must
        // have the same length, with currentPage in range, or List.get throws.
        mPages = pages;
        mPageNames = pageNames;
        mListener = listener;
        setCurrentPage(currentPage);
    }

    public void setCurrentPage(int index) {
        mCurrentPage = index;
        // An empty list clears the image instead of indexing into it.
        mPageView.setImageBitmap(mPages.isEmpty() ? null : mPages.get(index));
        mPageView.setContentDescription(mPageNames.isEmpty() ? null : mPageNames.get(index));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(event.getX() - mDownX);
                break;
            default:
                break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
        // this view, so ACTION_UP arrives.
        return true;
    }

    private void onTouchUp(float deltaX) {
        if (mListener == null || mPages.isEmpty()) {
            return;
        }
        // With a slop of 24 px, a release 10 px from the down point is a tap on the current page,
        // while a release 100 px to the left turns to the next page.
        if (Math.abs(deltaX) <= mTouchSlop) {
            mListener.onPageClicked(mCurrentPage);
            return;
        }
        // A swipe to the left shows the next page.
        int page = deltaX < 0 ? mCurrentPage + 1 : mCurrentPage - 1;
        // At either end the turn is dropped with no callback.
        if (page >= 0 && page < mPages.size()) {
            setCurrentPage(page);
            mListener.onPageSelected(page);
        }
    }
}
