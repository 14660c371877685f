/*
 * RelativeLayout base for a Conflictable element. show and hide set the wish to be displayed and
 * trigger the Refresher if one is set. setVisible maps the decision to VISIBLE or GONE, so a
 * hidden layout takes no space.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class ConflictableRelativeLayout extends RelativeLayout implements Conflictable {
    private Refresher refresher;
    private boolean needShow = false;

    public ConflictableRelativeLayout(Context context) {
        super(context);
    }


    public ConflictableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public abstract int getPriority();

    @Override
    public boolean needShow() {
        return this.needShow;
    }

    @Override
    public void setRefresher(Refresher refresher) {
        this.refresher = refresher;
    }

    @Override
    public void setVisible(boolean visibl) {
        this.setVisibility(visibl?VISIBLE:GONE);
    }

    public void show() {
        this.needShow = true;
        if (this.refresher!=null){
            this.refresher.refresh();
        }
    }

    public void hide() {
        this.needShow = false;
        if (this.refresher!=null){
            this.refresher.refresh();
        }
    }

    /**
     * Sets the flag silently, so a caller that needs the change applied must trigger a refresh
     * separately.
     */
    public void setNeedShow(boolean mNeedShow) {
        this.needShow = mNeedShow;
    }
}
