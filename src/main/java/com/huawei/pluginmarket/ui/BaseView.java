package com.huawei.pluginmarket.ui;

/**
 * BaseView.
 */

public interface BaseView<T> {
    /**
     * setPresenter
     * @param presenter
     */
    void setPresenter(T presenter);

    /**
     * is visible for user
     * @return is visible
     */
    boolean isVisibleForUser();
}
