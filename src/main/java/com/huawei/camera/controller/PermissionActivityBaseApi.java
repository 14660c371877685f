/*
 * Handles camera permissions for the activity module. It checks and requests a fixed core set of
 * camera, storage read, storage write and audio, and routes both runtime-permission results and
 * activity results. Core requests use request code 1. Activity results with codes 2000 or 10
 * re-check the core set and either continue or finish the activity. The inner
 * RealPermissionServiceImp serves other callers: it hands out increasing request codes, starting
 * at 3 for permission requests and 10001 for settings guidance. It keeps each caller's callback in
 * one of two maps so the result handlers can find it again.
 */
package com.huawei.camera.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.ArrayMap;

import com.huawei.camera.controller.permission.PermissionAdapter;
import com.huawei.camera.controller.permission.PermissionInfoDialog;
import com.huawei.camera2.api.platform.service.PermissionService;
import com.huawei.camera2.controller.CameraApi2ModuleBase;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PermissionUtil;

/**
 * [Camera Framework] [Permission]
 * Camera permission handling.<br>
 */
public abstract class PermissionActivityBaseApi extends CameraApi2ModuleBase {
    private static final String TAG = "osgi NCAM_" + PermissionActivityBaseApi.class.getSimpleName();
    /**
     * Order matters: notifyUserNoPermissionAndFinish builds an array whose positions line up with
     * this one.
     */
    private static final String[] corePermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO};

    /**
     * Set when a core request is sent and cleared in onCorePermissionsGranted. It keeps repeated
     * requestCorePermissions calls from asking again while a request is pending.
     */
    private boolean isRequestCorePermissions = false;

    /**
     * Keyed by the codes RealPermissionServiceImp.requestPermissions hands out; read by
     * notifyPermissionResult.
     */
    private ArrayMap<Integer, PermissionService.Callback> requestCallbackMap = new ArrayMap
            <>();
    /**
     * Keyed by guideToSettings codes. A key's presence is what sends onActivityResult down the
     * settings path, and the entry is removed once its result is delivered.
     */
    private ArrayMap<Integer, PermissionService.Callback> requestPermissionGuideToSettingsCallbackMap = new ArrayMap
            <>();

    /**
     * Constructor.<br>
     */
    public PermissionActivityBaseApi(Activity activity) {
        super(activity);
    }

    /**
     * get if the permission is granted.<br>
     */
    private boolean getPermissionGrantResult(int[] grantResults) {
        // Stops at the first non-granted entry, so {GRANTED, DENIED, GRANTED} gives false after
        // two checks. An empty array gives true, which is why onRequestPermissionsResult rejects
        // empty results first.
        boolean isAllGranted = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false;
                break;
            }
        }
        return isAllGranted;
    }

    /**
     * Decide whether requestCode is from requestPermission not corePermissions.<br>
     *
     * @param requestCode The requestCode from onActivityResult(int requestCode, int resultCode, Intent data) function.
     */
    private boolean isRequestCodeOfPermissionNotCore(int requestCode) {
        // True only while a guideToSettings request with this code is waiting for its result.
        boolean isRequestCodeOfPermissionNotCore = false;
        if (requestPermissionGuideToSettingsCallbackMap != null) {
            isRequestCodeOfPermissionNotCore = requestPermissionGuideToSettingsCallbackMap.containsKey(requestCode);
        }
        return isRequestCodeOfPermissionNotCore;
    }

    /**
     * Notify the Permission result.<br>
     *
     * @param requestCode  The request code passed in
     *                     {@link ActivityCompat#requestPermissions(Activity, String[], int)}
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    private void notifyPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionService.Callback callback = requestCallbackMap.get(requestCode);
        if (callback != null) {
            callback.onPermissionsResult(permissions, grantResults);
        }
    }

    /**
     * Notify the Permission result from Settings.<br>
     *
     * @param requestCode  The request code passed in
     *                     {@link PermissionService#guideToSettings(String[], PermissionService.Callback)}
     * @param resultCode   The result code of the Settings activity.
     */
    private void notifyPermissionResultFromSettings(int requestCode, int resultCode) {
        // The callback receives no result code, so it has to re-check permissions itself. The
        // entry is removed even when its callback is null.
        PermissionService.Callback callback = requestPermissionGuideToSettingsCallbackMap.get
                (requestCode);
        if (callback != null) {
            callback.onPermissionsResultFromSettings();
        }
        requestPermissionGuideToSettingsCallbackMap.remove(requestCode);
    }

    /**
     * [Permission] Check the given permission.<br>
     *
     * @param permission The permission.
     * @return 0: PERMISSION_GRANTED; -1: PERMISSION_DENIED
     */
    public int checkSelfPermission(String permission) {
        // Folds the ContextCompat result into exactly PERMISSION_GRANTED (0) or PERMISSION_DENIED
        // (-1).
        if ((ContextCompat.checkSelfPermission(getContent(), permission)) == PackageManager.PERMISSION_GRANTED) {
            return PackageManager.PERMISSION_GRANTED;
        }
        return PackageManager.PERMISSION_DENIED;
    }

    /**
     * [Permission] Whether the camera has the basic permission.<br>
     *
     * @return true: has permission; false: not has permission
     */
    protected boolean hasPermission() {
        // Below API 23, permissions are granted at install time, so the core set counts as
        // granted.
        if (Build.VERSION.SDK_INT < 23) {
            Log.i(TAG, "hasPermission android version < 23, return : " + Build.VERSION.SDK_INT);
            return true;
        }
        for (String permission : corePermissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * [Permission] Notify user there is no permission and finish.<br>
     */
    void notifyUserNoPermissionAndFinish() {
        // Granted positions stay null. With only audio missing, the dialog gets {null, null, null,
        // RECORD_AUDIO}.
        String[] deniedPermissions = new String[corePermissions.length];
        for (int i = 0; i < deniedPermissions.length; i++) {
            if (checkSelfPermission(corePermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions[i] = corePermissions[i];
            }
        }
        PermissionInfoDialog permissionInfoDialog = new PermissionInfoDialog(getContent(), deniedPermissions);
        permissionInfoDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Settings results are matched first, so their codes (10001 and up) never reach the
        // switch.
        if (isRequestCodeOfPermissionNotCore(requestCode)) {
            notifyPermissionResultFromSettings(requestCode, resultCode);
            return;
        }
        // Any code other than 2000 or 10 that is not a settings code is ignored.
        switch (requestCode) {
            // recheck the core permissions on return from these requests
            case 2000:
            case 10:
                if (hasPermission()) {
                    onCorePermissionsGranted();
                } else {
                    // A core permission still missing after these requests ends the activity.
                    getContent().finish();
                }
                break;
        }
    }

    /**
     * [Permission] the core permissions are granted.<br>
     */
    protected void onCorePermissionsGranted() {
        // Subclasses override this to continue startup; clearing the flag here lets a later
        // requestCorePermissions ask again.
        isRequestCorePermissions = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 is the core request sent by requestCorePermissions.
        if (requestCode == 1) {
            // A null or empty result counts as a refusal, so the user is shown the
            // missing-permission dialog.
            if (permissions == null || grantResults == null ||
                    grantResults.length == 0 || permissions.length == 0) {
                Log.e(TAG, "onRequestPermissionsResult get null result");
                notifyUserNoPermissionAndFinish();
                return;
            }
            Log.i(TAG, "onRequestPermissionsResult counts: " + permissions.length + ":" + grantResults.length);
            if (getPermissionGrantResult(grantResults)) {
                onCorePermissionsGranted();
            } else {
                // If any core permission was refused, the user is sent to the settings screen for
                // the full core list.
                PermissionAdapter.guideToSettings(corePermissions, getContent());
            }
        }
        // Runs for every code. For code 1 the lookup finds no callback, because service codes
        // start at 3.
        notifyPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * [Permission] Request the camera permission.<br>
     */
    protected void requestCorePermissions() {
        if (hasPermission()) {
            onCorePermissionsGranted();
        } else {
            // In secure camera mode no request is made, and the missing-permission dialog is shown
            // instead.
            if (mSecureCamera) {
                notifyUserNoPermissionAndFinish();
                return;
            }
            if (!isRequestCorePermissions) {
                isRequestCorePermissions = true;
                requestPermission(1);
            }
        }
    }

    /**
     * [Permission] Request the permission.<br>
     */
    protected void requestPermission(int requestCode) {
        if (Build.VERSION.SDK_INT < 23) {
            Log.i(TAG, "requestPermission android version < 23, return : " + Build.VERSION.SDK_INT);
            return;
        }
        // Always asks for the full core set, whatever the request code.
        PermissionAdapter.requestPermissions(corePermissions, getContent(), requestCode);
    }

    /**
     * [Framework] [Permission]
     * The implement of PermissionService, it is used in Runtime.<br>
     *
     */
    protected class RealPermissionServiceImp implements PermissionService {
        /**
         * Incremented before each use, so the first code handed out is 3 and never equals the core
         * request code 1.
         */
        private int requestCode = 2;
        /**
         * Incremented before each use, so the first settings code is 10001, apart from 10 and 2000
         * handled in onActivityResult.
         */
        private int guideToSettingsCode = 10000;

        protected RealPermissionServiceImp() {
        }

        @Override
        public void guideToSettings(String[] permissions, Callback callback) {
            guideToSettingsCode++;
            if (requestPermissionGuideToSettingsCallbackMap != null) {
                Log.d(TAG, "requestPermission guideToSettingsCode:" + guideToSettingsCode);
                // Stored before the settings screen is launched, so the result can find its
                // callback.
                requestPermissionGuideToSettingsCallbackMap.put(guideToSettingsCode, callback);
            }
            PermissionAdapter.guideToSettings(permissions, getContent(), guideToSettingsCode);
        }

        @Override
        public boolean hasPermission(String permission) {
            if (Build.VERSION.SDK_INT < 23) {
                Log.i(TAG, "hasPermission android version < 23, return : " + Build.VERSION.SDK_INT);
                return true;
            }
            boolean hasPermission = true;
            if (ContextCompat.checkSelfPermission(getContent(), permission) != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            }
            return hasPermission;
        }

        @Override
        public void requestPermissions(String[] permissions, Callback callback) {
            // Below API 23 it returns without registering or calling the callback.
            if (Build.VERSION.SDK_INT < 23) {
                Log.i(TAG, "requestPermission android version < 23, return : " + Build.VERSION.SDK_INT);
                return;
            }
            requestCode++;
            if (requestCallbackMap != null) {
                Log.d(TAG, "requestPermission requestCode:" + requestCode);
                // Registered before the system request starts, so onRequestPermissionsResult can
                // find the callback by code.
                requestCallbackMap.put(requestCode, callback);
            }
            // A failure to start the request is logged and not rethrown; the callback stays in the
            // map with no result delivered.
            try {
                ActivityCompat.requestPermissions(getContent(), permissions, requestCode);
            } catch (Exception e) {
                Log.e(TAG, "requestPermissions Exception=" + e.toString());
            }
        }

        @Override
        public boolean shouldShowRequestPermissionRationale(String permission) {
            return PermissionUtil.shouldShowRequestPermissionRationale(getContent(), permission);
        }

    }
}
