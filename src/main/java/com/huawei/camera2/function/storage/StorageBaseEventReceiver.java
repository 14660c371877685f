/*
 * Connects the bus to a StorageBase. init and destroy are called from the owner's attach and
 * detach. While registered, it forwards orientation and preview-layout-size events to the owner's
 * handlers and drops a null layout event before forwarding it.
 */
package com.huawei.camera2.function.storage;

import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.squareup.otto.Subscribe;

public class StorageBaseEventReceiver {
    private StorageBase storageBase;

    StorageBaseEventReceiver(StorageBase storageBase) {
        this.storageBase = storageBase;
    }

    public void destroy(Bus bus) {
        bus.unregister(this);
    }

    public void init(Bus bus) {
        bus.register(this);
    }

    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged orientationChanged) {
        storageBase.onOrientationChanged(orientationChanged);
    }

    @Subscribe
    public void onPreviewLayoutChanged(GlobalChangeEvent.PreviewLayoutSizeChanged size) {
        if(size == null ){
            return;
        }
        storageBase.onPreviewLayoutChanged(size);
    }
}
