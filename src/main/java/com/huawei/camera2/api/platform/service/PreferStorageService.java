/*
 * Registers and unregisters callbacks told when the preferred storage changes, passing true when
 * it is internal storage and false otherwise.
 */
package com.huawei.camera2.api.platform.service;

public interface PreferStorageService {

    void addCallback(PreferStorageChangedCallback prefereStorageChangedCallback);

    void removeCallback(PreferStorageChangedCallback prefereStorageChangedCallback);

    interface PreferStorageChangedCallback {
        /**
         * @param isInternal is Internal or not
         */
        void onPreferStorageChanged(boolean isInternal);
    }
}
