/*
 * Forwards each OperatorController call to one of two ManualOperator instances: assist calls go to
 * the assist operator and master calls go to the master operator. Either may be unset or set to
 * null through its setter, and then its calls are silently ignored, so operations can be invoked
 * before the operators are wired.
 */
package com.huawei.camera2.function.focus;

import android.graphics.Point;

import com.huawei.camera2.function.focus.operation.ManualOperator;

public class OperatorControllerImpl implements OperatorController {
    private ManualOperator assist;
    private ManualOperator master;

    public void applyAssistFunction(Point point) {
        if (this.assist != null) {
            this.assist.applyAssistFunction(point);
        }
    }

    public void hideAssist(boolean animation) {
        if (this.assist != null) {
            this.assist.hideAssist(animation);
        }
    }

    public void hideMaster() {
        if (this.master != null) {
            this.master.hideMaster();
        }
    }

    public void keepMaster() {
        if (this.master != null) {
            this.master.keepMaster();
        }
    }

    public void resetAssist(long delay) {
        if (this.assist != null) {
            this.assist.resetAssist(delay);
        }
    }

    public void resetMaster(long interval) {
        if (this.master != null) {
            this.master.resetMaster(interval);
        }
    }

    /**
     * Replaces the assist target; passing null turns the assist calls into no-ops.
     */
    public void setAssist(ManualOperator assist) {
        this.assist = assist;
    }

    public void setMaster(ManualOperator master) {
        this.master = master;
    }

    public void showAssist(Point point) {
        if (this.assist != null) {
            this.assist.showAssist(point);
        }
    }
}
