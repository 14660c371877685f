package com.huawei.camera2.mode.panorama.state;

import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.PanoramaMode;

/**
 * [the class represent saving state]
 */
public class PanoramaSavingState extends AbstractPanoramaState {
    private static final String TAG = "osgi NCAM_" + PanoramaSavingState.class.getSimpleName();

    public PanoramaSavingState(PanoramaMode mode, IPanoramaModeContext modeContext, IPanoramaStateChanger stateChanger) {
        super(mode, modeContext, stateChanger);
    }

    /**
     * [client handle back key event or cmd when is saving picture]
     *
     * @param backKey back key
     * @return if need to stop, return true, otherwise return false
     */
    @Override
    public boolean onInterrupt(boolean backKey) {
        //back key is not allowed
        if (backKey) {
            // The back key is consumed while saving so the save is not abandoned; other interrupts
            // use the default, which returns false.
            return true;
        }
        return super.onInterrupt(backKey);
    }

    /**
     * [start the state]
     *
     * @return void
     */
    @Override
    public void onStart()
    {
        super.onStart();    //call super
    }

    /**
     * [finish the state when the event is fired]
     *
     * @return void
     */
    @Override
    public void onPanoramaFinished() {
        // Only a finished panorama leaves saving, back to preview; the shutter is ignored
        // meanwhile.
        mStateChanger.changeState(PanoramaPreviewState.class);
    }
}
