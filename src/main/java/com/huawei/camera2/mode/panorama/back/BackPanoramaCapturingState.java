/*
 * Back-side capturing state that reuses the shared panorama capturing behavior. It passes its
 * mode, context and state changer straight to the parent, and its stop handling does only what the
 * parent does.
 */
package com.huawei.camera2.mode.panorama.back;

import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.PanoramaMode;
import com.huawei.camera2.mode.panorama.state.IPanoramaStateChanger;
import com.huawei.camera2.mode.panorama.state.PanoramaCapturingState;

public class BackPanoramaCapturingState extends PanoramaCapturingState {
    public BackPanoramaCapturingState(PanoramaMode panoramaMode, IPanoramaModeContext context, IPanoramaStateChanger stateChanger) {
        super(panoramaMode, context, stateChanger);
    }

    @Override
    public void onStop() {
        // Leaving out this super call would skip the parent's stop handling.
        super.onStop();
    }
}
