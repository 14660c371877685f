/*
 * Blocks captures while a page switch or a mode switch is in progress. The page-switch and
 * mode-switch callbacks set two flags. Each time the current mode changes, a pre-capture handler
 * is added to that mode's capture flow. When a capture starts, that handler reads the flags and
 * cancels the promise while either flag is set, and completes it otherwise.
 */
package com.huawei.camera2.controller;

import android.util.Log;

import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.service.ModeSwitchService;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.ui.page.PageSwitchListener;

public class CaptureAvailableChecker
    implements PageSwitchListener, PluginManager.CurrentModeChangedListener, ModeSwitchService.ModeSwitchCallback {
    private static final String TAG = CaptureAvailableChecker.class.getSimpleName();
    /**
     * Set by onPageSwitchOn and cleared by onPageSwitchOff; modeSwitching below follows
     * onSwitchModeBegin and onSwitchModeEnd in the same way.
     */
    private boolean pageSwitching = false;
    private boolean modeSwitching = false;

    @Override
    public void onCurrentModeChanged(ModePluginWrap currentModePluginWrap) {
        // Entering burst mode clears both flags, so capture there is not held back by a switch
        // still marked as running.
        if (currentModePluginWrap.getModeConfiguration().modeName.equals("com.huawei.camera2.mode.burst.BurstMode")) {
            Log.d(TAG, "burst mode capture ability");
            pageSwitching = false;
            modeSwitching = false;
        }
        // Each mode change adds one more handler to the new mode's flow; the handler reads the
        // flags at capture time, not when it is added.
        currentModePluginWrap.plugin.getMode().getCaptureFlow().addPreCaptureHandler(
                new Mode.CaptureFlow.PreCaptureHandler() {

                    @Override
                    public int getRank() {
                        return 0;
                    }

                    @Override
                    public void handle(CaptureParameter captureParameter, Promise promise) {
                        if (pageSwitching || modeSwitching) {
                            promise.cancel();
                        } else {
                            promise.done();
                        }
                    }
                });

    }

    @Override
    public void onPageSwitchOff() {
        Log.d(TAG, " page switch off");
        pageSwitching = false;
    }

    @Override
    public void onPageSwitchOn(FullScreenView navigationExitItem) {
        Log.d(TAG, " page switch on");
        pageSwitching = true;
    }

    @Override
    public void onSwitchModeBegin(String fromMode, String toMode) {
        modeSwitching = true;
    }

    @Override
    public void onSwitchModeEnd() {
        modeSwitching = false;
    }

}
