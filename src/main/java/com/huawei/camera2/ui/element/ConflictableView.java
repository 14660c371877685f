/*
 * View base for a Conflictable element whose show and hide take a flag, so a caller can change
 * several elements and request one refresh. setVisible uses INVISIBLE, which keeps the view's
 * space in the layout when hidden.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.view.View;

public abstract class ConflictableView extends View
        implements Conflictable {
    private Refresher mRefresher;
    private boolean mNeedShow = false;

    public ConflictableView(Context context) {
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
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void show(boolean refresh) {
        mNeedShow = true;
        // With refresh false, only the flag changes and the current visibility stays as it is.
        if (refresh && mRefresher != null) {
            mRefresher.refresh();
        }
    }

    public void hide(boolean refresh) {
        mNeedShow = false;
        if (refresh && mRefresher != null) {
            mRefresher.refresh();
        }
    }
}
