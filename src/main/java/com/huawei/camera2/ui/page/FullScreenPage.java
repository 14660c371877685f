/*
 * Page that hosts one full-screen content view supplied by a FullScreenView provider and routes
 * page events to it. Showing and hiding go through a PageSwitcher. That switcher must be set with
 * setPageSwitcher before show, hide, onPause or progress updates, since those calls use it without
 * a null check. With no provider set, the page refuses events, reports only NONE as an area to
 * hide, and is hidden on pause.
 */
package com.huawei.camera2.ui.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.huawei.camera2.api.platform.FullScreenView;

import java.util.ArrayList;
import java.util.List;

public class FullScreenPage extends RelativeLayout implements Page {

    private PageSwitcher pageSwitcher = null;

    protected View contentView = null;

    protected FullScreenView contentViewProvider;

    public FullScreenPage(Context context) {
        super(context);
    }

    public FullScreenPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Without a provider the page refuses events; otherwise the provider decides.
     */
    public boolean canAcceptEvent() {
        if (contentViewProvider == null) {
            return false;
        } else {
            return contentViewProvider.canAcceptEvent();
        }
    }

    public void hide() {
        hideImmediately();
    }

    public void hideImmediately() {
        pageSwitcher.switchOffPage(this);
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    public List<FullScreenView.MainUiAears> needHideAreas() {
        // The NONE-only list is returned only when there is no provider; otherwise the provider's
        // own list is returned.
        List<FullScreenView.MainUiAears> result = new ArrayList<>();
        result.add(FullScreenView.MainUiAears.NONE);
        if (contentViewProvider == null) {
            return result;
        } else {
            return contentViewProvider.needHideAreas();
        }
    }

    protected void notifySwitcherSwitchingProgress(float progress) {
        pageSwitcher.updateSwitchingProgress(progress);
    }

    @Override
    public boolean onBackPressed() {
        // A visible page always consumes back: the provider may handle it first, or else the page
        // hides itself. An invisible page returns false so others can handle it.
        if (isVisible()) {
            if (contentViewProvider != null && contentViewProvider.onBackPressed()) {
                return true;
            }
            hide();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        // Hides on pause unless a provider keeps the page by returning false from isHideOnPause.
        if (contentViewProvider == null || contentViewProvider.isHideOnPause()) {
            hideImmediately();
        }
    }

    @Override
    public void onResume() {
    }

    public void onVisibilityChanged(int visibility) {
        if (contentViewProvider != null) {
            contentViewProvider.onVisibilityChanged(visibility);
        }
    }

    public void setPageSwitcher(PageSwitcher switcher) {
        this.pageSwitcher = switcher;
    }

    public void setView(FullScreenView provider) {
        if (provider == null) {
            return;
        }
        // Replacing the provider removes the old content first so only one content view is a
        // child; -1, -1 means MATCH_PARENT for width and height.
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = provider.getView();
        this.contentViewProvider = provider;
        addView(contentView, new ViewGroup.LayoutParams(-1, -1));
    }

    public void setView(FullScreenView provider, ViewGroup rootViewContainer) {
        if (provider == null) {
            return;
        }
        if (contentView != null) {
            // The old view is removed from the given container, so it should be the container it
            // was added to.
            rootViewContainer.removeView(contentView);
        }
        contentView = provider.getView();
        this.contentViewProvider = provider;
        rootViewContainer.addView(contentView, new ViewGroup.LayoutParams(-1, -1));
    }

    @Override
    public void show() {
        // Passes the provider along so the switcher can use it while switching this page on.
        pageSwitcher.switchOnPage(this, contentViewProvider);
    }

}
