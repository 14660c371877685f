/*
 * Bridges the pro-function API in two directions. getFocusMode asks the bound executor and returns
 * null while none is bound. Focus-mode change notifications received through the StateCallback
 * side are fanned out to every registered callback. The copy-on-write list allows callbacks to be
 * added or removed during a dispatch.
 */
package com.huawei.camera2.platform;

import com.huawei.camera2.api.platform.service.ExecutorBinder;
import com.huawei.camera2.api.platform.service.ProFunctionExecutor;
import com.huawei.camera2.api.platform.service.ProFunctionService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultProFunctionService implements ProFunctionService, ProFunctionService.StateCallback, ExecutorBinder<ProFunctionExecutor> {
    private ProFunctionExecutor executor;
    private List<StateCallback> stateCallbacks = new CopyOnWriteArrayList();

    @Override
    public void addStateCallback(StateCallback callback) {
        // Duplicates are not filtered, so a callback added twice is notified twice. One removal
        // then drops only one of its entries.
        this.stateCallbacks.add(callback);
    }

    @Override
    public void bindExecutor(ProFunctionExecutor executor) {
        this.executor = executor;
    }

    @Override
    public ProFunctionService.ProFocusMode getFocusMode() {
        if (this.executor == null) {
            return null;
        }
        return this.executor.getFocusMode();
    }

    @Override
    public void onFocusModeChanged(ProFunctionService.ProFocusMode mode) {
        for (StateCallback callback : this.stateCallbacks) {
            callback.onFocusModeChanged(mode);
        }
    }

    @Override
    public void removeStateCallback(StateCallback callback) {
        this.stateCallbacks.remove(callback);
    }

    @Override
    public void unbindExecutor() {
        this.executor = null;
    }
}
