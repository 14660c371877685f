/*
 * Supplies focus code with an indicator that draws and handles nothing, plus an
 * ExposureOperatorImpl built on that indicator and configured by the two flags given at
 * construction. Both getters return null until init runs, and each init call replaces the
 * indicator and operator with new instances.
 */
package com.huawei.camera2.function.focus;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.function.focus.operation.ManualOperation;
import com.huawei.camera2.function.focus.operation.ManualOperator;
import com.huawei.camera2.function.focus.operation.exposure.ExposureOperatorImpl;
import com.huawei.camera2.function.focus.ui.Indicator;

/**
 * Class of Empty Generator.
 */
public class EmptyGenerator implements AssistGenerator {
    /**
     * Fixed at construction and passed unchanged to the operator in init, in this order.
     */
    private final boolean isNeedAePreCapture;
    private final boolean isNeedSetCompensation;
    private Indicator indicator;
    private ExposureOperatorImpl operator;

    /**
     * Instantiates a new Empty generator.
     *
     * @param isNeedAePreCapture    the is need ae pre capture
     * @param isNeedSetCompensation the is need set compensation
     */
    public EmptyGenerator(boolean isNeedAePreCapture, boolean isNeedSetCompensation) {
        this.isNeedAePreCapture = isNeedAePreCapture;
        this.isNeedSetCompensation = isNeedSetCompensation;
    }

    @Override
    public Indicator getIndicator() {
        return indicator;
    }

    @Override
    public ManualOperator getOperator() {
        return operator;
    }

    @Override
    public void init(Context context, OperatorController controller, PlatformService platformService, Bus bus) {
        indicator = new EmptyIndicator(context);
        // The indicator must exist first because the operator is built around it; the compensation
        // flag is whatever the constructor received, which is false in both Activator
        // registrations.
        operator = new ExposureOperatorImpl(indicator, isNeedAePreCapture, isNeedSetCompensation, platformService);
    }

    /**
     * Fulfils the Indicator contract with no visible effect: every callback body is empty, so
     * show, hide, reset and similar requests change nothing on screen.
     */
    private static class EmptyIndicator extends View implements Indicator {
        public EmptyIndicator(Context context) {
            super(context);
        }

        @Override
        public void show(Point point, boolean atFrontEnd, boolean isSmallMode) {
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning false reports the touch as unhandled, so the event is not consumed here.
            return false;
        }

        @Override
        public void setOperation(ManualOperation operation) {
        }

        @Override
        public void hide(boolean atFrontEnd, boolean isSmallMode) {
        }

        @Override
        public void showResultAt(Point point, boolean needAnimation) {
        }

        @Override
        public void reset(long duration) {
        }

        @Override
        public void keep() {
        }

        @Override
        public void setTouchable(boolean enable) {
        }
    }
}
