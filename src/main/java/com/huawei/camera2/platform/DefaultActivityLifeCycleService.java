/*
 * Fans each lifecycle event out to every registered callback. The class also implements
 * LifeCycleCallback, so whatever drives it makes the same calls it relays, and each call loops
 * over the shared callback list. The list is the only state that registration and dispatch share.
 */
package com.huawei.camera2.platform;

import com.huawei.camera2.api.platform.service.ActivityLifeCycleService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Relays the activity lifecycle, as the camera module passes it on, to the callbacks in the order
 * they registered.
 */
public class DefaultActivityLifeCycleService implements ActivityLifeCycleService, ActivityLifeCycleService.LifeCycleCallback {
    /**
     * Copy-on-write, so a callback may add or remove callbacks while an event is being relayed.
     * The loop walks a snapshot, so a callback removed mid-dispatch still gets the current event.
     */
    private List<LifeCycleCallback> callbacks = new CopyOnWriteArrayList<>();

    @Override
    public void addCallback(LifeCycleCallback callback) {
        // Null and repeated registrations are ignored, so each callback hears each event once.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public void removeCallback(LifeCycleCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void onResume() {
        for (LifeCycleCallback callback : callbacks) {
            callback.onResume();
        }
    }

    @Override
    public void onPause() {
        for (LifeCycleCallback callback : callbacks) {
            callback.onPause();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        for (LifeCycleCallback callback : callbacks) {
            callback.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onDestroy() {
        for (LifeCycleCallback callback : callbacks) {
            callback.onDestroy();
        }
    }
}
