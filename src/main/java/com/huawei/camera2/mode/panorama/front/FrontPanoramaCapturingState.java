/*
 * Capturing state for the front-camera panorama. Its onStop only calls the parent's, so stopping
 * behaves as in PanoramaCapturingState.
 */
package com.huawei.camera2.mode.panorama.front;

import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.PanoramaMode;
import com.huawei.camera2.mode.panorama.state.IPanoramaStateChanger;
import com.huawei.camera2.mode.panorama.state.PanoramaCapturingState;

public class FrontPanoramaCapturingState extends PanoramaCapturingState {
    public FrontPanoramaCapturingState(PanoramaMode mode, IPanoramaModeContext context, IPanoramaStateChanger stateChanger) {
        super(mode, context, stateChanger);
    }

    @Override
    public void onStop() {
       super.onStop();
    }
}
