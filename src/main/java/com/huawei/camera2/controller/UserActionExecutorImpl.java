/*
 * Thread-safe set of user action barriers that callers add and remove as their own objects.
 * hasBarrier tells whether any barrier of a given type is still held.
 */
package com.huawei.camera2.controller;

import com.huawei.camera2.api.platform.service.UserActionBarrier;
import com.huawei.camera2.api.platform.service.UserActionExecutor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the user action barriers. Each barrier object is held once and removed by the object the
 * caller inserted; the camera module reads them to drop the blocked input.
 */
public class UserActionExecutorImpl implements UserActionExecutor {
    /**
     * Copy-on-write, so hasBarrier can iterate while barriers are inserted or removed on other
     * threads.
     */
    private List<UserActionBarrier> barriers = new CopyOnWriteArrayList<>();

    @Override
    public boolean insertBarrier(UserActionBarrier barrier) {
        // null and already-held barriers are refused with false; "already held" follows the
        // barrier's equals.
        if (barrier == null || barriers.contains(barrier)) {
            return false;
        }
        return barriers.add(barrier);
    }

    @Override
    public boolean removeBarrier(UserActionBarrier barrier) {
        return barriers.remove(barrier);
    }

    @Override
    public boolean hasBarrier(UserActionBarrier.Type type) {
        // Answers true at the first barrier of the type, so every barrier of that type must be
        // removed before it answers false.
        for (UserActionBarrier barrier : barriers) {
            if (barrier.getType() == type) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean removeAllBarriers() {
        // True only if something was cleared; an empty list gives false.
        boolean hasBarriers = !barriers.isEmpty();
        barriers.clear();
        return hasBarriers;
    }
}
