package com.huawei.camera2.api.platform.service;

import android.view.MotionEvent;

/**
 * Service used to handle touch event at platform level.
 *
 */
public interface TouchEventService {

    /**
     * Listeners receive the raw MotionEvent to handle. Pass the same instance to removeListener to
     * stop delivery.
     */
    interface TouchListener {
        /**
         * Dispatch touch screen event to interested mode.
         *
         * @param event the motion event need to be handled
         */
        void dispatchTouchEvent(MotionEvent event);
    }

    /**
     * Add a touch listener.
     *
     * @param listener listener
     */
    void addListener(TouchListener listener);

    /**
     * Remove a touch listener.
     *
     * @param listener listener
     */
    void removeListener(TouchListener listener);
}
