/*
 * Holds one settable flag, false at first, read back through hasShownToast.
 */
package com.huawei.camera2.function.storagelocation;

class StoragePrivateToastInfo {
    private boolean hasShown = false;

    boolean hasShownToast() {
        return hasShown;
    }

    void setShownToastStatus(boolean value) {
        hasShown = value;
    }
}
