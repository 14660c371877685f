package com.huawei.camera2.mode.panorama.state;

import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.PanoramaMode;
import com.huawei.camera2.mode.panorama.back.BackPanoramaMode;

/**
 * [the class represent preview state]
 */
public class PanoramaPreviewState extends AbstractPanoramaState {
    private static final String TAG = "osgi NCAM_" + PanoramaPreviewState.class.getSimpleName();

    public PanoramaPreviewState(PanoramaMode mode, IPanoramaModeContext modeContext, IPanoramaStateChanger stateChanger) {
        super(mode, modeContext, stateChanger);
    }

    /**
     *  whether this panorama mode can be captured.
     * In preview, it will try to start algorithm. if starts successfully, the state run into capturing state.
     * @return return boolean
     */
    @Override
    public boolean onCapture() {
        //Try and start algo
       //if start successfully, switch to capturing state.
        if (mCurrentMode.algoStart()) {
            // The state changes only when the algorithm actually starts.
            mStateChanger.changeState(PanoramaCapturingState.class);
            return true;
        }
        // On a failed start in back mode, capture is marked available again so the next press can
        // retry.
        if(mCurrentMode instanceof BackPanoramaMode) {
            ((BackPanoramaMode)mCurrentMode).setCaptureAvailable(true);
        }
        return false;
    }

    /**
     * [client handle back key event or cmd when is previewing picture]
     *
     * @param backKey back key
     * @return if need to stop, return true, otherwise return false
     */
    @Override
    public boolean onInterrupt(boolean backKey) {
        // Only non-back interrupts stop the state; a back key returns false and is left to the
        // caller.
        if (!backKey) {
            onStop();
        }
        return false;
    }
}
