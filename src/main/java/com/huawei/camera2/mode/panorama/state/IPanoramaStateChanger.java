package com.huawei.camera2.mode.panorama.state;

/**
 * [This interface is state changer]
 */
public interface IPanoramaStateChanger {
    /**
     * [change the state]
     *
     * @param state class
     * @return void
     */
    void changeState(Class state);
}
