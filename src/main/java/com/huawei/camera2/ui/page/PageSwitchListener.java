/*
 * Callback told when a full-screen view is switched on or off.
 */
package com.huawei.camera2.ui.page;

import com.huawei.camera2.api.platform.FullScreenView;

public interface PageSwitchListener {
    void onPageSwitchOn(FullScreenView fullScreenView);

    void onPageSwitchOff();
}
