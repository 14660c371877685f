/*
 * Joins the manual lock, unlock and range operations with the operator controller callbacks, and
 * adds a destroy call.
 */
package com.huawei.camera2.function.focus.operation;

import com.huawei.camera2.function.focus.OperatorController;

public interface ManualOperator<T extends Comparable<T>> extends ManualOperation<T>, OperatorController {
    /** Releases all resources */
    void destroy();
}
