/*
 * Fans out smile-detection events to registered callbacks. The backing list is a plain ArrayList,
 * so a callback must not add or remove callbacks while a dispatch is iterating. Duplicates are
 * allowed.
 */
package com.huawei.camera2.platform;

import com.huawei.camera2.api.platform.service.SmileFaceService;

import java.util.ArrayList;
import java.util.List;

public class DefaultSmileFaceService implements SmileFaceService.SmileFaceCallback, SmileFaceService {
    private List<SmileFaceCallback> smileFaceCallbacks = new ArrayList();

    @Override
    public void addSmileFaceCallback(SmileFaceCallback callback) {
        this.smileFaceCallbacks.add(callback);
    }

    @Override
    public void onSmileFaceDetected() {
        for (SmileFaceCallback callback : this.smileFaceCallbacks) {
            callback.onSmileFaceDetected();
        }
    }

    @Override
    public void removeSmileFaceCallback(SmileFaceCallback callback) {
        this.smileFaceCallbacks.remove(callback);
    }
}
