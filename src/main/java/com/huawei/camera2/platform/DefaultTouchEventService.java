/*
 * Fans out touch events to registered listeners in the order they were added. Null and duplicate
 * listeners are rejected. The copy-on-write list lets listeners be added or removed during a
 * dispatch.
 */
package com.huawei.camera2.platform;

import android.view.MotionEvent;

import com.huawei.camera2.api.platform.service.TouchEventService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultTouchEventService implements TouchEventService, TouchEventService.TouchListener {
    private List<TouchContorller> touchContorllers = new CopyOnWriteArrayList();
    private List<TouchListener> touchListeners = new CopyOnWriteArrayList();

    public void addListener(TouchListener listener) {
        if (listener != null && !this.touchListeners.contains(listener)) {
            this.touchListeners.add(listener);
        }
    }

    public void dispatchTouchEvent(MotionEvent ev) {
        for (TouchListener listener : this.touchListeners) {
            listener.dispatchTouchEvent(ev);
        }
    }

    public void removeListener(TouchListener listener) {
        this.touchListeners.remove(listener);
    }
}
