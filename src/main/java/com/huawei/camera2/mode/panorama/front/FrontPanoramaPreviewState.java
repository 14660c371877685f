/*
 * Front-camera preview state that runs the shared preview behaviour and then announces itself to
 * the listeners of the front panorama parameter.
 */
package com.huawei.camera2.mode.panorama.front;

import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.PanoramaMode;
import com.huawei.camera2.mode.panorama.state.IPanoramaStateChanger;
import com.huawei.camera2.mode.panorama.state.PanoramaPreviewState;

/**
 * FrontPanoramaPreviewState is extended from PanoramaPreviewState,
 * FrontPanoramaPreviewState is created by FrontPanoramaStateFactory.
 * Panorama state class. Panorama process UI and action.
 */
public class FrontPanoramaPreviewState extends PanoramaPreviewState {

    private static final String TAG = "osgi NCAM_" + FrontPanoramaPreviewState.class.getSimpleName();

    public FrontPanoramaPreviewState(
            PanoramaMode panoramaMode, IPanoramaModeContext panoramaModeContext, IPanoramaStateChanger stateChanger) {
        super(panoramaMode, panoramaModeContext, stateChanger);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after the base start and sends show_Parameter, with a null source, to every
        // registered listener; FrontPanoramaMode itself ignores this key.
        mContext.getFrontPanoramaParameter().notifyParameterChanged(null, "show_Parameter");
    }

    @Override
    public void onStop() {
        // Only delegates; there is no front-specific cleanup.
        super.onStop();
    }

}
