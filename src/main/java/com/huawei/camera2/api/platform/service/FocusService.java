package com.huawei.camera2.api.platform.service;

import android.graphics.Point;

/**
 * The FocusService interface define callback of focus, executor copy method of executor.
 *
 * @see FocusExecutor focus executor interface
 * there is executor and service
 * executor used to provide base operations for customer.
 * service used to provide callback for customer.
 * so you should not add listener when you use executor.
 *
 */
public interface FocusService extends FocusExecutor {

    /**
     * The focus mode,AF_S,AF_C,MF,Auto
     */
    enum FocusMode {
        /**
         * Auto is the only mixed-case constant, and Enum.valueOf is case-sensitive, so a lookup
         * must spell it Auto. This enum is a separate type from ProFunctionService.ProFocusMode,
         * which has no Auto, so converting between them needs an explicit mapping.
         */
        AF_S, AF_C, MF, Auto
    }

    /**
     * Exit callback used for mode switch
     */
    interface OnExitListener {
        /**
         * Passed to setFocusMode and called when the previous focus mode is left, together with
         * the ExitType chosen for that mode.
         */
        void onExit();
    }

    /**
     * Exit type of the last focus mode.
     */
    enum ExitType {
        /**
         * Tells setFocusMode how the previous focus mode should end when switching away. The names
         * list the triggers: manual set, touch focus, touch or capture, and touch or video end.
         */
        MANUAL_SET, TOUCH_FOCUS, TOUCH_OR_CAPTURE, TOUCH_OR_VIDEO_END
    }

    /**
     * interface to set state callback
     */
    interface FocusStateCallback {

        /**
         * used when 3A start or TAF.
         *
         * @param touch     which point metering need to do focus.
         * @param isAfTouch is a AF touch event or not and using this point to do metering.
         */
        void onStart(Point touch, boolean isAfTouch);

        /**
         * Used when metering and focus are separated.
         *
         * @param enterSplitAfZone entered separate metering or not.
         */
        void onEnterMeteringSeparate(boolean enterSplitAfZone);

        /**
         * used when focused happened
         *
         * @param focused is focused or not
         * @param system  is triggered by system or not.
         * @return retrun if system or app has applied 3A triggered event.
         */
        boolean onFocused(boolean focused, boolean system);

        /**
         * Is called when in MF mode to let up know what the selected focus is.
         *
         * @param distance real distance focused.
         */
        void onManualFocusDistanceChanged(float distance);


        /**
         * Called when focus is unlocked.
         */
        void onUnLocked();

        /**
         * Called when the focus mode changes.
         *
         * @param focusMode which modee resuested
         */
        void onFocusModeChanged(FocusMode focusMode);

    }

    /**
     * Add callback for focus change received in focus executor
     *
     * @param callback which wanted to add to executor
     */
    void addStateCallback(FocusStateCallback callback);

    /**
     * Remove callback for focus change received in focus executor
     *
     * @param callback which wanted to remove from executor
     */
    void removeStateCallback(FocusStateCallback callback);
}
