/*
 * Passes the panorama mode, its context and the state changer unchanged to PanoramaSavingState, so
 * the front panorama flow saves exactly as the shared saving state does and differs only by its
 * type.
 */
package com.huawei.camera2.mode.panorama.front;

import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.PanoramaMode;
import com.huawei.camera2.mode.panorama.state.IPanoramaStateChanger;
import com.huawei.camera2.mode.panorama.state.PanoramaSavingState;

/**
 * Adds no behaviour of its own. It gives the factory a front-specific type for the saving state.
 */
public class FrontPanoramaSavingState extends PanoramaSavingState {
    public FrontPanoramaSavingState(PanoramaMode mode, IPanoramaModeContext context, IPanoramaStateChanger stateChanger) {
        super(mode, context, stateChanger);
    }
}
