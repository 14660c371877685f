/*
 * Forwards enable and disable requests to whichever executor is bound, and relays onEnter and
 * onExit to the registered state callbacks. bindExecutor() and unbindExecutor() set and clear the
 * executor. While none is bound, enable and disable requests are dropped rather than queued.
 */
package com.huawei.camera2.platform;

import com.huawei.camera2.api.platform.service.BlackScreenExecutor;
import com.huawei.camera2.api.platform.service.BlackScreenService;
import com.huawei.camera2.api.platform.service.ExecutorBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <br> 功能简述: 黑屏服务 使能或非使能黑屏 <br> 功能详细描述:
 */
public class DefaultBlackScreenService implements BlackScreenService,
        BlackScreenService.BlackScreenStateCallback, ExecutorBinder<BlackScreenExecutor> {
    /**
     * Copy-on-write so callbacks can register or unregister while onEnter or onExit is iterating.
     */
    private List<BlackScreenService.BlackScreenStateCallback> stateCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Null until bindExecutor() runs and again after unbindExecutor().
     */
    private BlackScreenExecutor executor = null;

    /**
     * 添加回调
     *
     * @param callback BlackScreenStateCallback callback
     */
    public void addCallback(BlackScreenService.BlackScreenStateCallback callback) {
        // Registering the same callback twice leaves it in the list once, so it is notified once
        // per event.
        if (stateCallbacks.contains(callback)) {
            return;
        }
        stateCallbacks.add(callback);
    }

    @Override
    public void bindExecutor(BlackScreenExecutor executor) {
        this.executor = executor;
    }

    /**
     * <br> 功能简述:非使能黑屏
     * <br> 功能详细描述:
     *
     */
    public void disableBlackScreen() {
        // Without a bound executor the request does nothing and the caller gets no signal.
        if (executor == null) {
            return;
        }
        executor.disableBlackScreen();
    }

    /**
     * <br> 功能简述:使能黑屏
     * <br> 功能详细描述:
     *
     */
    public void enableBlackScreen() {
        if (executor == null) {
            return;
        }
        executor.enableBlackScreen();
    }

    @Override
    public void onEnter() {
        // Callbacks are invoked in registration order on the caller's thread.
        for (BlackScreenService.BlackScreenStateCallback stateCallback : stateCallbacks) {
            stateCallback.onEnter();
        }
    }

    @Override
    public void onExit() {
        for (BlackScreenService.BlackScreenStateCallback stateCallback : stateCallbacks) {
            stateCallback.onExit();
        }
    }

    /**
     * <br> 功能简述: 移除回调
     * <br> 功能详细描述:
     *
     * @param callback 回调
     */
    public void removeCallback(BlackScreenService.BlackScreenStateCallback callback) {
        stateCallbacks.remove(callback);
    }

    @Override
    public void unbindExecutor() {
        // Later enable or disable calls become no-ops until another executor is bound.
        executor = null;
    }
}
