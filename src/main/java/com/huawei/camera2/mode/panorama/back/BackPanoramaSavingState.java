/*
 * Saving state for the back-camera panorama. It adds nothing to PanoramaSavingState and is what
 * BackPanoramaStateFactory returns for the saving step.
 */
package com.huawei.camera2.mode.panorama.back;

import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.PanoramaMode;
import com.huawei.camera2.mode.panorama.state.IPanoramaStateChanger;
import com.huawei.camera2.mode.panorama.state.PanoramaSavingState;

public class BackPanoramaSavingState extends PanoramaSavingState {
    public BackPanoramaSavingState(PanoramaMode mode, IPanoramaModeContext context, IPanoramaStateChanger stateChanger) {
        super(mode, context, stateChanger);
    }
}
