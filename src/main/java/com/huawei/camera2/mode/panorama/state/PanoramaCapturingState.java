package com.huawei.camera2.mode.panorama.state;

import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.PanoramaMode;

/**
 * [the class represent capturing state]
 */
public class PanoramaCapturingState extends AbstractPanoramaState {
    private static final String TAG = "osgi NCAM_" + PanoramaCapturingState.class.getSimpleName();

    public PanoramaCapturingState(PanoramaMode mode, IPanoramaModeContext modeContext, IPanoramaStateChanger stateChanger) {
        super(mode, modeContext, stateChanger);
    }

    /**
     * [start the state]
     *
     * @return void
     */
    @Override
    public void onStart() {
        super.onStart();    //call super
    }

    /**
     * [stop the state]
     *
     * @return void
     */
    @Override
    public void onStop() {
        super.onStop(); //call super
    }

    /**
     *  whether this panorama mode can be captured.
     *  In capturing state, the shutter stops the algorithm.
     * @return boolean
     */
    @Override
    public boolean onCapture() {
        // The shutter here stops the algorithm; false means no new capture. The move to saving
        // waits for onPanoramaStopped.
        mCurrentMode.algoStop();
        return false;
    }

    /**
     * [handle back press when is capturing picture]
     *
     * @param forceInterrupt force interrupt
     * @return true
     */
    @Override
    public boolean onInterrupt(boolean forceInterrupt) {
        // Always consumes the interrupt, back key or not.
        mCurrentMode.onInterrupt();
        return true;
    }

    /**
     * [focus is lost in the state]
     *
     * @return void
     */
    @Override
    public void onFocusLost() {
        // Losing focus interrupts the capture the same way as a back press.
        mCurrentMode.onInterrupt();
    }

    /**
     * [finish the state when the event is fired]
     *
     * @return void
     */
    @Override
    public void onPanoramaCanceled() {
        // A cancelled panorama returns to preview without saving.
        mStateChanger.changeState(PanoramaPreviewState.class);
    }

    /**
     * [finish the state when the event is fired]
     *
     * @return void
     */
    @Override
    public void onPanoramaStopped() {
        // A stopped panorama is saved before preview resumes.
        mStateChanger.changeState(PanoramaSavingState.class);
    }
}
