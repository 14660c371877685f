package com.huawei.camera2.api.platform;

import com.huawei.camera2.api.plugin.configuration.TipConfiguration;

/**
 * Interface to tips(Popup window show).
 *
 */
public interface TipsPlatformService {

    /**
     * Show a configuration tip with message
     *
     * @param config    configuration of this tips(icon, backgroung, ...)
     * @param message   to be show with giving tip configuration
     * @param duration  time value to show
     */
    void show(TipConfiguration config, String message, int duration);

    /**
     * A plain toast with a message and a duration, without a TipConfiguration.
     */
    void showToast(String message, int duration);

    /**
     * Hints take no duration, and hideHint also receives a message string.
     */
    void showHint(String message);

    void hideHint(String message);

    /**
     * Show bottom text tip.
     *
     * @param tipRecId text resource id
     */
    void showBottomTextTip(int tipRecId);

    /**
     * Show bottom text tip.
     *
     * @param tipStringToShow string to show.
     */
    void showBottomTextTip(String tipStringToShow);

    /**
     * Hide the showing bottom text tip.
     */
    void hideBottomTextTip();
}
