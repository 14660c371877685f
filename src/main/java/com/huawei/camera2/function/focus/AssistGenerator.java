package com.huawei.camera2.function.focus;

import android.content.Context;

import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.function.focus.operation.ManualOperator;
import com.huawei.camera2.function.focus.ui.Indicator;

/**
 * Interface of Assist generator.
 */
public interface AssistGenerator {
    /**
     * Init.
     *
     * @param context context
     * @param controller controller
     * @param platformService platform service
     * @param bus bus
     */
    void init(Context context, OperatorController controller, PlatformService platformService, Bus bus);

    /**
     * Get indicator.
     *
     * @return indicator
     */
    Indicator getIndicator();

    /**
     * Get operator.
     *
     * @return operator
     */
    ManualOperator getOperator();
}
