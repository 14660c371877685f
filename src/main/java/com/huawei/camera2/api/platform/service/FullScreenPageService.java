package com.huawei.camera2.api.platform.service;

import com.huawei.camera2.api.platform.FullScreenView;

/**
 * Use to add callbacks to monitor full screen page whether show or hide
 */
public interface FullScreenPageService {

    FullScreenView getShownFullScreenView();

    void addFullScreenPageCallBack(FullScreenPageCallBack callBack);

    void removeFullScreenPageCallBack(FullScreenPageCallBack callBack);

    /**
     * onShow receives the view being shown, while onHide gets no argument, so keep the view from
     * onShow if it is needed later.
     */
    interface FullScreenPageCallBack {
        void onShow(FullScreenView fullScreenView);

        void onHide();
    }
}
