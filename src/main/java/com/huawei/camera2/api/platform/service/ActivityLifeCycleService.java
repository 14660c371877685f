/*
 * Keeps callbacks that are told of activity resume, pause, window focus changes and destruction,
 * added and removed one by one.
 */
package com.huawei.camera2.api.platform.service;

public interface ActivityLifeCycleService {

    void addCallback(LifeCycleCallback callback);

    void removeCallback(LifeCycleCallback callback);

    interface LifeCycleCallback {
        void onResume();

        void onPause();

        void onWindowFocusChanged(boolean hasFocus);

        void onDestroy();
    }
}
