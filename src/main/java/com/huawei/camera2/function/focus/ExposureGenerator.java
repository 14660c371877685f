/*
 * Supplies focus code with a visible ExposureIndicator and an ExposureOperatorImpl that drives it;
 * both getters return null until init runs.
 */
package com.huawei.camera2.function.focus;

import android.content.Context;

import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.function.focus.operation.ManualOperator;
import com.huawei.camera2.function.focus.operation.exposure.ExposureOperatorImpl;
import com.huawei.camera2.function.focus.ui.ExposureIndicator;
import com.huawei.camera2.function.focus.ui.Indicator;

/**
 * The type Exposure generator.
 */
public class ExposureGenerator implements AssistGenerator {
    private ExposureIndicator exposureIndicator;
    private ExposureOperatorImpl exposureOperator;

    @Override
    public Indicator getIndicator() {
        return exposureIndicator;
    }

    @Override
    public ManualOperator getOperator() {
        return exposureOperator;
    }

    @Override
    public void init(Context context, OperatorController controller, PlatformService platformService, Bus bus) {
        // Unlike EmptyGenerator's indicator, this one receives the controller, platform service
        // and bus.
        exposureIndicator = new ExposureIndicator(context, controller, platformService, bus);
        // Both operator flags are fixed to true here rather than taken from a constructor.
        exposureOperator = new ExposureOperatorImpl(exposureIndicator, true, true, platformService);
    }
}
