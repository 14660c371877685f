/*
 * Reports a low-temperature state through a LowTempService bound on the platform service at
 * construction. onResume samples Util.isLowTemp, stores 1 or 0 and notifies callbacks only when it
 * is low. onPause resets the state to -1, so getLowTempStatus answers -1 while paused or before
 * the first resume.
 */
package com.huawei.camera2.controller;

import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.LowTempService;
import com.huawei.camera2.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class LowTempController {

    private List<LowTempService.LowTempCallback> lowTempCallbacks = new ArrayList<>();

    /**
     * -1 means unknown, 1 low, 0 normal.
     */
    private int lowTempState = -1;
    private PlatformService platformService;

    private LowTempService lowTempService = new LowTempService() {
        @Override
        public void addCallback(LowTempCallback callback) {
            lowTempCallbacks.add(callback);
        }

        @Override
        public int getLowTempStatus() {
            return lowTempState;
        }

        @Override
        public void removeCallback(LowTempCallback callback) {
            lowTempCallbacks.remove(callback);
        }
    };

    /**
     * LowTempController
     *
     * @param platformService camera platform service
     */
    public LowTempController(PlatformService platformService) {
        this.platformService = platformService;
        platformService.bindService(LowTempService.class, lowTempService);
    }

    private void notifyLowTempChanged(boolean isLowTemp) {
        for (LowTempService.LowTempCallback callback : lowTempCallbacks) {
            callback.onLowTempChanged(isLowTemp);
        }
    }

    public void onResume() {
        if (Util.isLowTemp()) {
            lowTempState = 1;
            // A normal reading is stored but not sent, so callbacks hear only of low temperature.
            notifyLowTempChanged(true);
        } else {
            lowTempState = 0;
        }
    }

    public void onPause() {
        lowTempState = -1;
    }

    public void onDestroy() {
        if (platformService != null) {
            platformService.unbindService(LowTempService.class);
        }
    }

}
