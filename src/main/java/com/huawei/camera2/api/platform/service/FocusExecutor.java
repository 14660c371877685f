package com.huawei.camera2.api.platform.service;

import android.graphics.Point;
import android.hardware.camera2.params.MeteringRectangle;

/**
 * The FocusExecutor interface define all based operation of focus,
 *
 * @see FocusService focus service interface
 * there is executor and service
 * executor used to provide base operations for customer.
 * service used to provide callback for customer.
 * so you should not add listener when you use executor.
 *
 */
public interface FocusExecutor {

    /**
     * Function Desc: Start AF only once.
     *
     * @param touch        which point needs AF and metering.
     * @param stateCallback Callback used when waiting for 3A.
     *                     Do not include callback for FocusMode change.
     * @return when supported auto focus return true,if not return false,
     *     use true do next step can insure there is AF call back.
     */
    boolean autoFocus(Point touch, FocusService.FocusStateCallback stateCallback);

    /**
     * If you do not want to lock focus after 3A end ,you should set unLockable is false.
     * this should be called in before lock function and use focus point as metering parameter.
     *
     * @param isUnLockable can Unlock or not.
     * @return if unlockable changed return true or return false.
     */
    boolean setUnlockable(boolean isUnLockable);

    /**
     * If the next state of focus is unlock focus always detecting.
     *
     * @param isDetecting if next state unlock need detecting or not.
     * @return if detecting mode changed , return true or false.
     */
    boolean enableDetectingWhenNotUnlockable(boolean isDetecting);

    /**
     * Set focus mode,this will cause focus state change.
     *
     * @param focusModeTarget       focus mode you wanted changed to.
     * @param exitTypeLastFocusMode exit type for last focus mode
     * @param callback              exit callback for last focus mode
     * @return true if mode changed,false if no changed
     */
    boolean setFocusMode(FocusService.FocusMode focusModeTarget,
                             FocusService.ExitType exitTypeLastFocusMode, FocusService.OnExitListener callback);

    /**
     * lock focus,is will lock exposure and flash(flash on) later.
     *
     * @return can be lock when return true,or return false.
     */
    boolean lockFocus();

    /**
     * unlock current focus.
     *
     * @param delayMillis should unlock later or now.
     * @see FocusService current focus mode.
     * @return can be unlock when return true,or return false.
     */
    boolean unlockFocus(long delayMillis);

    /**
     * unlock focus after auto focus touch.
     *
     * @param delayTimeMillis should unlock later or now.
     * @return can be unlock when return true,or return false.
     */
    boolean unlockFocusAsTaf(long delayTimeMillis);

    /**
     * hide focus indicator immediately.
     *
     * @return true when indicator is hidden or return false.
     */
    boolean hideIndicator();

    /**
     * Touch event for show indicator at certain point.
     *
     * @param touchPoint     point
     * @param detectFocusing if you have detecting metering and focus ,you should set true
     * @return can show indicator false when indicator can not be show.
     */
    boolean showIndicatorAt(Point touchPoint, boolean detectFocusing);

    /**
     * let the indicator show at face mode or circle mode.
     *
     * @param isFaceMode indicate which mode should set.
     * @return if mode changed return true if not return false.
     */
    boolean showCafIndicator(boolean isFaceMode);

    /**
     * set TAF metering region.
     *
     * @param regions metering
     * @return region can be set or not.
     */
    boolean setTafRegion(MeteringRectangle regions);

    /**
     * set CAF metering region.
     *
     * @param regions metering
     * @return can be set true or false.
     */
    boolean setCafRegion(MeteringRectangle regions);

    /**
     * set focus distance,true set can set or false when can not set.
     *
     * @param distance which value wanted to set
     * @return true when valid distance ,or false.
     */
    boolean setFocusDistance(float distance);

    /**
     * Allow or forbidden use gesture to touch viewfinder to unlock focus.
     *
     * @param enabled allowd or not.
     * @return true when set is changed or false when need not change.
     */
    boolean enableUnlockAfterTouchFocus(boolean enabled);

    /**
     * exit focus mode to auto,
     *
     * @return focus indicator changed return true,or return false
     */
    boolean exitCurrentFocusMode();
}
