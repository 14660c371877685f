/*
 * Shared base for indicators drawn as conflictable views: it keeps the OperatorController given at
 * construction, the ManualOperation attached later through setOperation (null until then) and a
 * touchable flag that starts true, for subclasses to read.
 */
package com.huawei.camera2.function.focus.ui;

import android.content.Context;

import com.huawei.camera2.function.focus.OperatorController;
import com.huawei.camera2.function.focus.operation.ManualOperation;
import com.huawei.camera2.ui.element.ConflictableView;

public abstract class BaseConflictableIndicator extends ConflictableView implements Indicator {
    protected final OperatorController controller;
    protected ManualOperation operation = null;
    protected boolean isTouchable = true;

    public BaseConflictableIndicator(Context context, OperatorController controller) {
        super(context);
        this.controller = controller;
    }

    @Override
    public void setOperation(ManualOperation operation) {
        this.operation = operation;
    }

    @Override
    public void setTouchable(boolean touchable) {
        this.isTouchable = touchable;
    }
}
