/*
 * Relays changes of the biggest detected face rectangle to every registered callback. Duplicate
 * registrations are ignored, and the copy-on-write list tolerates changes during notification.
 */
package com.huawei.camera2.platform;

import android.graphics.Rect;

import com.huawei.camera2.api.platform.service.FaceRectService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultFaceRectService implements FaceRectService, FaceRectService.FaceRectChangedCallback {
    private List<FaceRectService.FaceRectChangedCallback> callbackList;

    public DefaultFaceRectService() {
        this.callbackList = new CopyOnWriteArrayList<>();
    }

    @Override
    public void addFaceRectChangedCallback(FaceRectChangedCallback callback) {
        // Registering twice still yields a single notification per change.
        if (callbackList.contains(callback)) {
            return;
        }

        callbackList.add(callback);
    }

    @Override
    public void onBiggestFaceRectChanged(Rect rect) {
        // The same Rect instance is passed to every callback, so a change made by one callback is
        // seen by the ones after it.
        for (FaceRectService.FaceRectChangedCallback callback : callbackList) {
            callback.onBiggestFaceRectChanged(rect);
        }
    }

    @Override
    public void removeFaceRectChangedCallback(FaceRectChangedCallback callback) {
        callbackList.remove(callback);
    }
}
