/*
 * Records which full-screen view is currently shown and passes show and hide events on to
 * registered listeners. The class is itself a callback: whoever drives the full screen calls
 * onShow or onHide here. Each call first updates the stored view and then forwards the same event
 * to every listener in registration order. The list is copy-on-write, so a listener may add or
 * remove itself during a dispatch without breaking the loop.
 */
package com.huawei.camera2.platform;

import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.service.FullScreenPageService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * a management of note about is full screen view showing now or hiding now.
 */

public class FullScreenPageServiceImpl implements FullScreenPageService.FullScreenPageCallBack, FullScreenPageService {

    private List<FullScreenPageService.FullScreenPageCallBack> fullScreenPageCallBacks = new CopyOnWriteArrayList<>();
    private FullScreenView showFullScreenView = null;

    @Override
    public void addFullScreenPageCallBack(FullScreenPageService.FullScreenPageCallBack mFullScreenPageCallBack) {
        // A listener already in the list is not added again, so it receives each event once.
        if (!fullScreenPageCallBacks.contains(mFullScreenPageCallBack)) {
            fullScreenPageCallBacks.add(mFullScreenPageCallBack);
        }
    }

    @Override
    public FullScreenView getShownFullScreenView() {
        return showFullScreenView;
    }

    @Override
    public void onHide() {
        // The view is cleared before listeners run, so a listener that calls
        // getShownFullScreenView inside onHide already sees null.
        showFullScreenView = null;
        for (FullScreenPageService.FullScreenPageCallBack mFullScreenPageCallBack : fullScreenPageCallBacks) {
            mFullScreenPageCallBack.onHide();
        }
    }

    @Override
    public void onShow(FullScreenView m) {
        this.showFullScreenView = m;
        for (FullScreenPageService.FullScreenPageCallBack mFullScreenPageCallBack : fullScreenPageCallBacks) {
            mFullScreenPageCallBack.onShow(m);
        }
    }

    @Override
    public void removeFullScreenPageCallBack(FullScreenPageService.FullScreenPageCallBack mFullScreenPageCallBack) {
        fullScreenPageCallBacks.remove(mFullScreenPageCallBack);
    }
}
