/*
 * LinearLayout base for a Conflictable element. Subclasses give the priority, while show and hide
 * record whether the element wants to be shown and then ask the registered Refresher to
 * re-evaluate. setVisible applies the result, using GONE so a hidden layout takes no space.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public abstract class ConflictableLayout extends LinearLayout
        implements Conflictable {
    private Refresher mRefresher;
    private boolean mNeedShow = false;

    public ConflictableLayout(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ConflictableLayout(Context context) {
        super(context);
    }

    @Override
    public abstract int getPriority();

    @Override
    public boolean needShow() {
        return mNeedShow;
    }

    @Override
    public void setRefresher(Refresher refresher) {
        mRefresher = refresher;
    }

    @Override
    public void setVisible(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void show() {
        mNeedShow = true;
        if (mRefresher != null) {
            mRefresher.refresh();
        }
    }

    public void hide() {
        mNeedShow = false;
        if (mRefresher != null) {
            mRefresher.refresh();
        }
    }

    /**
     * Changes the flag without calling the refresher, so nothing is re-evaluated until another
     * refresh happens.
     */
    public void setNeedShow(boolean needShow) {
        this.mNeedShow = needShow;
    }
}
