package com.huawei.camera2.function.pro;

import android.content.Context;
import android.widget.ImageView;

import com.huawei.camera2.ui.element.Conflictable;

/**
 * Class for ExposureTip of pro photo mode.
 *
 */
public class ProExposureTipButton extends ImageView implements Conflictable {
    /**
     * May stay null. show and hide then only update needShow.
     */
    private Refresher refresher;
    private boolean needShow = false;

    /**
     * Constructor of ExposureTipView with context parameter.
     * @param context context instance.
     */
    public ProExposureTipButton(Context context) {
        super(context);
    }

    /**
     * get Exposure TipView priority to be conflicted.
     *
     * @return ExposureTipView priority
     */
    @Override
    public int getPriority() {
        // Fixed priority used when resolving conflicts.
        return 1;
    }

    @Override
    public void setRefresher(Refresher refresher) {
        this.refresher = refresher;
    }

    @Override
    public void setVisible(boolean visible) {
        // INVISIBLE hides the button but keeps its layout space.
        this.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Set relative attributes, then reload ExposureTipView data.
     *
     * @param isRefresh whether to refresh ExposureTipView
     */
    public void show(boolean isRefresh) {
        // The flag is reported through needShow(). A refresh is requested only when asked for and
        // a refresher is set.
        needShow = true;
        if (isRefresh && refresher != null) {
            refresher.refresh();
        }
    }

    /**
     * Set relative attributes, then reload ExposureTipView data.
     *
     * @param isRefresh whether to refresh ExposureTipView
     */
    public void hide(boolean isRefresh) {
        needShow = false;
        if (isRefresh && refresher != null) {
            refresher.refresh();
        }
    }

    @Override
    public boolean needShow() {
        return this.needShow;
    }
}
