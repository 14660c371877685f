package com.huawei.camera2.function.focus.operation.focus.state;

import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.function.focus.OperatorController;
import com.huawei.camera2.function.focus.ui.Indicator;

/**
 * the base focus properties
 *
 */
public class FocusProperties {

    /**
     * the last focus mode if touch focus, exit it
     */
    public FocusService.FocusMode lastFocusMode;

    /**
     * current focus mode
     */
    public FocusService.FocusMode focusMode;

    /**
     * is the focus region the touched region
     */
    public boolean focusOnTouchedRegion = false;

    /**
     * does need to unlock after the focused
     */
    public boolean unlockableAfterTouchFocus = true;

    /**
     * Is showing CAF indicator when passive focus starts
     */
    public boolean showCafIndicator = true;

    /**
     * indicator operation
     */
    public final Indicator indicator;

    /**
     * base operator controller
     */
    public final OperatorController meteringOperator;

    /**
     * FocusProperties constructor
     *
     * @param indicator Indicator instance
     * @param operatorController OperatorController instance
     */
    public FocusProperties(Indicator indicator, OperatorController operatorController) {
        // One instance is handed from state to state. Mode fields and flags written by one state
        // are read by the next. focusMode is null while metering separately.
        this.indicator = indicator;
        this.meteringOperator = operatorController;
    }
}
