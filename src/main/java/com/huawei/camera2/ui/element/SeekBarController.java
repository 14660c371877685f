package com.huawei.camera2.ui.element;

/**
 * Controller for the Seekbar, which provide necessary API for Plugin.
 *
 */
public interface SeekBarController {

    /**
     * Set the progress of a seekbar by a relative change.
     * @param relativeValue the relative change of the progress.
     */
    void setValueBy(float relativeValue);

    /**
     * Set the enable state of the view.
     * @param isEnable true means set enabled and false means set disabled.
     */
    void setEnable(boolean isEnable);

    /**
     * This method will make SeekBarElement hide immediately
     */
    void hide();

    /**
     * Before a continuous adjustment to seekbar
     */
    void setOneActionStart();

    /**
     * After a continuous adjustment to seekbar
     */
    void setOneActionStop();

    /**
     * regist a listener to seekbar when seekbar will visible or invisible
     */
    void setVisibleListener(VisibleListener listener);

    /**
     * Receives true when the seekbar is about to show and false when it is about to hide. It is
     * registered through setVisibleListener.
     */
    interface VisibleListener{
        /**
         * listener when seekbar visibility changed
         */
        void onVisible(boolean isVisible);
    }
}
