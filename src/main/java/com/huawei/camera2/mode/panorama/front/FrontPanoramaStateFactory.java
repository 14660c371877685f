/*
 * Maps a requested state class to a new front-camera state object. It accepts the three generic
 * panorama state classes and FrontPanoramaHelpState.
 */
package com.huawei.camera2.mode.panorama.front;

import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.PanoramaMode;
import com.huawei.camera2.mode.panorama.state.AbstractPanoramaState;
import com.huawei.camera2.mode.panorama.state.IPanoramaStateChanger;
import com.huawei.camera2.mode.panorama.state.PanoramaCapturingState;
import com.huawei.camera2.mode.panorama.state.PanoramaPreviewState;
import com.huawei.camera2.mode.panorama.state.PanoramaSavingState;
import com.huawei.camera2.mode.panorama.state.PanoramaStateFactory;
import com.huawei.camera2.utils.AssertUtil;

/**
 * According to the panorama's state to return the specified state class object.
 */
public class FrontPanoramaStateFactory implements PanoramaStateFactory {

    @Override
    public AbstractPanoramaState getState(PanoramaMode panoramaMode, IPanoramaModeContext panoramaModeContext,
                                          IPanoramaStateChanger stateChanger, Class state) {
        // Each call builds a new instance, so no state object is shared between calls; the generic
        // preview, capturing and saving classes are turned into their front variants.
        if (PanoramaPreviewState.class.equals(state)) {
            return new FrontPanoramaPreviewState(panoramaMode, panoramaModeContext, stateChanger);
        } else if (PanoramaCapturingState.class.equals(state)) {
            return new FrontPanoramaCapturingState(panoramaMode, panoramaModeContext, stateChanger);
        } else if (PanoramaSavingState.class.equals(state)) {
            return new FrontPanoramaSavingState(panoramaMode, panoramaModeContext, stateChanger);
        } else if (FrontPanoramaHelpState.class.equals(state)) {
            return new FrontPanoramaHelpState(panoramaMode, panoramaModeContext, stateChanger);
        }
        // Any other class fails the assertion; if execution continues, null is returned.
        AssertUtil.Assert(false);
        return null;
    }

}
