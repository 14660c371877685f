/*
 * Maps the generic panorama state classes to their back-camera versions. Each call builds a new
 * preview, capturing or saving state bound to the given mode, context and changer. The key must be
 * exactly one of those three classes, because equals is used rather than instanceof.
 */
package com.huawei.camera2.mode.panorama.back;

import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.PanoramaMode;
import com.huawei.camera2.mode.panorama.state.AbstractPanoramaState;
import com.huawei.camera2.mode.panorama.state.IPanoramaStateChanger;
import com.huawei.camera2.mode.panorama.state.PanoramaCapturingState;
import com.huawei.camera2.mode.panorama.state.PanoramaPreviewState;
import com.huawei.camera2.mode.panorama.state.PanoramaSavingState;
import com.huawei.camera2.mode.panorama.state.PanoramaStateFactory;
import com.huawei.camera2.utils.AssertUtil;

public class BackPanoramaStateFactory implements PanoramaStateFactory {
    @Override
    public AbstractPanoramaState getState(PanoramaMode mode, IPanoramaModeContext context, IPanoramaStateChanger stateChanger, Class stateClass) {
        if (PanoramaPreviewState.class.equals(stateClass)) {
            return new BackPanoramaPreviewState(mode, context, stateChanger);
        }
        if (PanoramaCapturingState.class.equals(stateClass)) {
            return new BackPanoramaCapturingState(mode, context, stateChanger);
        }
        if (PanoramaSavingState.class.equals(stateClass)) {
            return new BackPanoramaSavingState(mode, context, stateChanger);
        }
        // Any other class fails the assertion; if the assertion does not stop execution, the
        // caller gets null.
        AssertUtil.Assert(false);
        return null;
    }
}
