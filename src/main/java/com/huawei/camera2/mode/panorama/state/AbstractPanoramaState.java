package com.huawei.camera2.mode.panorama.state;

import com.huawei.camera2.mode.panorama.IPanoramaEventListener;
import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.PanoramaMode;
import com.huawei.camera2.utils.Log;

/**
 * [this is abstract class for panorama state]
 */
public abstract class AbstractPanoramaState implements IPanoramaEventListener {
    private static final String TAG = "osgi NCAM_" + AbstractPanoramaState.class.getSimpleName();

    //----------------------------------------------------------------------------
    // Internal members
    protected IPanoramaStateChanger mStateChanger;
    protected IPanoramaModeContext mContext;
    protected PanoramaMode mCurrentMode;

    /**
     * [the constructor of this class]
     *
     * @param mode the PanoramaMode
     * @param modeContext the IPanoramaModeContext
     * @param stateChanger the IPanoramaStateChanger
     */
    public AbstractPanoramaState(PanoramaMode mode, IPanoramaModeContext modeContext, IPanoramaStateChanger stateChanger) {
        // States move only by passing the target class to mStateChanger; the changer builds the
        // next state.
        mStateChanger = stateChanger;
        mContext = modeContext;
        mCurrentMode = mode;
    }

    /**
     *  whether this shutter can be captured
     * @return if can capture, return true, otherwise return false
     */
    public boolean onCapture() {
        // States that don't override ignore the shutter, e.g. the saving state.
        return false;
    }

    /**
     * [start the state]
     *
     * @return void
     */
    public void onStart() {
        //does nothing by default
    }

    /**
     * [stop the state]
     *
     * @return void
     */
    public void onStop() {
        //does nothing by default
    }

    /**
     * [handle hardware has interrupted state]
     * @param backKey flag back key
     * @return if need to stop, return true, otherwise return false
     */
    public boolean onInterrupt(boolean backKey) {
        Log.d(TAG, "Call onInterrupt in " + getClassName());
        // The default never asks the caller to stop.
        return false;
    }

    /**
     * [focus is lost in the state]
     *
     * @return void
     */
    public void onFocusLost() {
        Log.d(TAG, "onFocusLost in " + getClassName());
    }

    /**
     * [Event should be reported by class]
     *
     * @return void
     */
    @Override
    public void onPanoramaCanceled() {
        // The event defaults only log, so an event arriving in a state that doesn't override it
        // causes no state change.
        Log.d(TAG, "Call onPanoramaCanceled in " + getClassName());
    }

    /**
     * [This event fires when panorama output is finished]
     * @return void
     */
    @Override
    public void onPanoramaFinished() {
        Log.d(TAG, "Call onPanoramaFinished in " + getClassName());
    }

    /**
     * [This event fires when panorama capture is stopped]
     * @return void
     */
    @Override
    public void onPanoramaStopped() {
        Log.d(TAG, "Call onPanoramaStopped in " + getClassName());
    }

    /**
     * [get the class name]
     *
     * @return String
     */
    protected String getClassName() {
        return this.getClass().getSimpleName();
    }

    /**
     * [This event fires when capture becomes available]
     * @return void
     */
    @Override
    public void onCaptureAvailable() {
        Log.d(TAG, "Call onCaptureAvailable in " + getClassName());
    }
}
