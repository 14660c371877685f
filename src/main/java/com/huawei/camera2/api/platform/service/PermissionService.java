/*
 * Checks single runtime permissions, asks whether a rationale should be shown, and requests
 * permissions directly or by guiding the user to settings, with the outcome delivered to the
 * supplied Callback.
 */
package com.huawei.camera2.api.platform.service;

public interface PermissionService {
    void guideToSettings(String[] permissions, Callback callback);

    void requestPermissions(String[] permissions, Callback callback);

    boolean hasPermission(String permission);

    boolean shouldShowRequestPermissionRationale(String permission);

    interface Callback {
        void onPermissionsResult(String[] permissions, int[] grantResults);

        void onPermissionsResultFromSettings();
    }

}
