/*
 * Coordinates one main page and a list of full-screen sub-pages, so that at most one sub-page is
 * shown while the main page is hidden. Switching on or off first tells every listener, then passes
 * the page's hide areas to the main page, which must be a MainViewPage. Back presses and resume
 * and pause calls reach the main page first and then the sub-pages in the order they were added.
 * The switcher subscribes to the bus from its constructor to onDestroy.
 */
package com.huawei.camera2.ui.page;

import android.view.View;

import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.function.screen.BlackScreenEmptyCoverView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PageSwitcher {

    private List<FullScreenPage> subPages = new ArrayList<>();
    private Page mainPage;
    private List<PageSwitchListener> pageSwitchListeners;
    private Bus bus;

    public PageSwitcher(Page mainPage, Bus bus) {

        // A copy-on-write list lets listeners be added while a switch is looping over them.
        pageSwitchListeners = new CopyOnWriteArrayList<>();

        this.mainPage = mainPage;
        this.bus = bus;

        this.mainPage.show();
        if (this.bus != null) {
            bus.register(this);
        }
    }

    public void addListener(PageSwitchListener listener) {
        pageSwitchListeners.add(listener);
    }

    public void addPage(FullScreenPage fullScreenPage) {
        // New sub-pages start hidden and get a link back, so each can ask for its own switch.
        fullScreenPage.setVisibility(View.INVISIBLE);
        subPages.add(fullScreenPage);
        fullScreenPage.setPageSwitcher(this);
    }

    public boolean onBackPressed() {
        // The first page that consumes the press stops the search, so a sub-page never sees a
        // press the main page took.
        if (mainPage.onBackPressed()) {
            return true;
        }

        for (FullScreenPage fullScreenPage : subPages) {
            if (fullScreenPage.onBackPressed()) {
                return true;
            }
        }

        return false;
    }

    public void onDestroy() {
        if (bus != null) {
            bus.unregister(this);
        }
    }

    public void onPause() {
        mainPage.onPause();
        for (FullScreenPage fullScreenPage : subPages) {
            fullScreenPage.onPause();
        }
    }

    public void onResume() {
        mainPage.onResume();
        for (FullScreenPage fullScreenPage : subPages) {
            fullScreenPage.onResume();
        }
    }

    public void switchOffPage(FullScreenPage page) {
        if (pageSwitchListeners != null) {
            for (PageSwitchListener listener : pageSwitchListeners) {
                listener.onPageSwitchOff();
            }
        }
        // The page is made invisible before the main page shows, and gets INVISIBLE as its
        // visibility change.
        page.setVisibility(View.INVISIBLE);
        ((MainViewPage) mainPage).setHideAera(page.needHideAreas());
        mainPage.show();
        page.onVisibilityChanged(View.INVISIBLE);
    }

    public void switchOnPage(FullScreenPage page, FullScreenView fullScreenView) {
        if (pageSwitchListeners != null) {
            for (PageSwitchListener listener : pageSwitchListeners) {
                listener.onPageSwitchOn(fullScreenView);
            }
        }
        ((MainViewPage) mainPage).setHideAera(page.needHideAreas());
        mainPage.hide();
        // Every other sub-page is made invisible, compared by equals. For a black screen cover,
        // swipe pages are also hidden fully, not just made invisible.
        for (FullScreenPage fullScreenPage : subPages) {
            if (!fullScreenPage.equals(page)) {
                fullScreenPage.setVisibility(View.INVISIBLE);
                if (fullScreenView instanceof BlackScreenEmptyCoverView && fullScreenPage instanceof SwipeFullScreenPage) {
                    fullScreenPage.hide();
                }
            }
        }
        page.setVisibility(View.VISIBLE);
        page.onVisibilityChanged(View.VISIBLE);
    }

    public void updateSwitchingProgress(float progress) {
        ((MainViewPage)mainPage).onSwitchingProgressChanged(progress);
    }
}
