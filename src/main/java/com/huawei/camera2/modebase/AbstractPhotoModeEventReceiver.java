/*
 * Bridges event-bus subscriptions to an AbstractPhotoMode: init and destroy register and
 * unregister the receiver, and each subscribed event is forwarded to the matching mode method,
 * with null events dropped.
 */
package com.huawei.camera2.modebase;

import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.event.CameraEvent;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.squareup.otto.Subscribe;

public class AbstractPhotoModeEventReceiver {
    AbstractPhotoMode mode;

    AbstractPhotoModeEventReceiver(AbstractPhotoMode mode) {
        this.mode = mode;
    }

    public void destroy(Bus bus) {
        bus.unregister(this);
    }

    public void init(Bus bus) {
        bus.register(this);
    }

    /**
     * Subscribe marks these methods for the Otto bus, which dispatches each event by its parameter
     * type.
     */
    @Subscribe
    public void onCameraAvailable(CameraEvent.CameraServiceAvailable event) {
        if (event == null) {
            return;
        }
        mode.onCameraAvailable(event);
    }

    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged event) {
        if (event == null) {
            return;
        }
        mode.onOrientationChanged(event);
    }
}
