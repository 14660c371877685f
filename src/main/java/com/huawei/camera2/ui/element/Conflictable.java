/*
 * Elements that compete for display by priority and request re-evaluation through a Refresher.
 */
package com.huawei.camera2.ui.element;

public interface Conflictable {

    interface Refresher {
        void refresh();
    }

    int getPriority();
    boolean needShow();
    void setVisible(boolean visible);
    void setRefresher(Refresher refresher);
}
