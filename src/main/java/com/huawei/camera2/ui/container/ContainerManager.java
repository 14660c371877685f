/*
 * Passes each container action on to every registered callback in the order they were added. A
 * callback that is already in the list is not added a second time.
 */
package com.huawei.camera2.ui.container;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ContainerManager implements ContainerActionCallback {
    private List<ContainerActionCallback> actionCallbackList = new ArrayList<>();

    public void addActionCallback(ContainerActionCallback callback) {
        if (actionCallbackList.contains(callback)) {
            return;
        }
        actionCallbackList.add(callback);
    }

    @Override
    public void onAction(Action action, Intent data) {
        // Every callback gets the same Intent instance, so changes one callback makes are seen by
        // the callbacks after it.
        for (ContainerActionCallback callback : actionCallbackList) {
            callback.onAction(action, data);
        }
    }

}
