/*
 * Shared base for indicators drawn as plain Views, with the same state as the conflictable base: a
 * fixed OperatorController, a ManualOperation that stays null until setOperation is called, and a
 * touchable flag that starts true and is changed only by setTouchable.
 */
package com.huawei.camera2.function.focus.ui;

import android.content.Context;
import android.view.View;

import com.huawei.camera2.function.focus.OperatorController;
import com.huawei.camera2.function.focus.operation.ManualOperation;

public abstract class BaseIndicator extends View implements Indicator {
    protected final OperatorController controller;
    protected ManualOperation operation = null;
    protected boolean isTouchable = true;

    public BaseIndicator(Context context, OperatorController controller) {
        super(context);
        this.controller = controller;
        this.operation = null;
    }

    @Override
    public void setOperation(ManualOperation operation) {
        this.operation = operation;
    }

    @Override
    public void setTouchable(boolean isTouchable) {
        this.isTouchable = isTouchable;
    }
}
