package com.huawei.pluginmarket.ui;

/**
 * BasePresenter.
 */

public interface BasePresenter {
    /**
     * startRetrievingData
     */
    void startRetrievingData();
}
