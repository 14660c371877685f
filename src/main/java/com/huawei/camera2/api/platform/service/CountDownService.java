/*
 * Registers callbacks told when a countdown starts or stops, each time given a number of seconds.
 */
package com.huawei.camera2.api.platform.service;

public interface CountDownService {
    void addCallback(CountDownCallback callback);

    void removeCallback(CountDownCallback callback);

    interface CountDownCallback {
        void onCountDownStart(int seconds);

        void onCountDownStop(int seconds);
    }
}
