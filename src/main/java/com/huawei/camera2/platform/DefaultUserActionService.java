/*
 * Bridges user actions in two directions. Barrier queries and changes are delegated to the bound
 * executor and return false while none is bound. Action and key events fan out to registered
 * callbacks in registration order. Duplicate callbacks are rejected, and the copy-on-write list
 * tolerates changes to the list during a dispatch.
 */
package com.huawei.camera2.platform;

import android.view.KeyEvent;

import com.huawei.camera2.api.platform.service.ExecutorBinder;
import com.huawei.camera2.api.platform.service.UserActionBarrier;
import com.huawei.camera2.api.platform.service.UserActionExecutor;
import com.huawei.camera2.api.platform.service.UserActionService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultUserActionService implements UserActionService, UserActionService.Callback, ExecutorBinder<UserActionExecutor> {
    private List<Callback> callbacks = new CopyOnWriteArrayList();
    private UserActionExecutor executor;

    @Override
    public void addCallback(Callback callback) {
        // Only duplicates are rejected here, and a null callback is not filtered.
        if (!this.callbacks.contains(callback)) {
            this.callbacks.add(callback);
        }
    }

    @Override
    public void bindExecutor(UserActionExecutor executor) {
        this.executor = executor;
    }

    @Override
    public boolean hasBarrier(UserActionBarrier.Type type) {
        if (this.executor == null) {
            return false;
        }
        // While unbound, no barrier is reported, whatever the type.
        return this.executor.hasBarrier(type);
    }

    @Override
    public boolean insertBarrier(UserActionBarrier barrier) {
        if (this.executor == null) {
            return false;
        }
        // Returns false while unbound, so callers cannot tell a missing executor apart from a
        // refused insertion.
        return this.executor.insertBarrier(barrier);
    }

    @Override
    public void onAction(UserAction userAction, Object obj) {
        // The payload object is passed through unchanged to every callback.
        for (Callback callback : this.callbacks) {
            callback.onAction(userAction, obj);
        }
    }

    @Override
    public void onKeyEvent(KeyEvent keyEvent) {
        for (Callback callback : this.callbacks) {
            callback.onKeyEvent(keyEvent);
        }
    }

    @Override
    public boolean removeAllBarriers() {
        if (this.executor == null) {
            return false;
        }
        // Returns false while unbound, and the barriers held by the executor are left untouched.
        return this.executor.removeAllBarriers();
    }

    @Override
    public boolean removeBarrier(UserActionBarrier barrier) {
        if (this.executor == null) {
            return false;
        }
        return this.executor.removeBarrier(barrier);
    }

    @Override
    public void removeCallback(Callback callback) {
        this.callbacks.remove(callback);
    }

    @Override
    public void unbindExecutor() {
        // After unbinding, all barrier calls return false until bindExecutor is called again.
        // Registered callbacks remain and keep receiving events.
        this.executor = null;
    }
}
