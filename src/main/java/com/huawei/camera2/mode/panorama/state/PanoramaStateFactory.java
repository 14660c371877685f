package com.huawei.camera2.mode.panorama.state;

import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.PanoramaMode;

/**
 * [This interface is an factory for new the different type of PanoramaState]
 */
public interface PanoramaStateFactory {
    /**
     * [get the state]
     *
     * @param mode PanoramaMode
     * @param context IPanoramaModeContext
     * @param changer IPanoramaStateChanger
     * @param state class
     * @return AbstractPanoramaState
     */
    AbstractPanoramaState getState(PanoramaMode mode, IPanoramaModeContext context, IPanoramaStateChanger changer, Class state);
}
