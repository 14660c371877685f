package com.huawei.camera.controller.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.huawei.camera2.utils.CustomConfigurationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * permission adapter
 */

public class PermissionAdapter {

    private static final String TAG = "PermissionAdapter";
    private static final String SHARED_PREFERENCES_KEY_PERMISSION_PROMPTED
            = "permission_prompted";

    private static final String KEY_HW_PERMISSION_ARRAY = "KEY_HW_PERMISSION_ARRAY";
    private static final String KEY_HW_PERMISSION_PKG = "KEY_HW_PERMISSION_PKG";
    private static final String HW_PERMISSION_MANAGER_PACKAGENAME = "com.huawei.systemmanager";
    private static final String HW_PERMISSION_MANAGER = "huawei.intent.action.REQUEST_PERMISSIONS";
    private static final String HW_REQUEST_MULTI_PERMISSION_MANAGER
            = "huawei.intent.action.REQUEST_MULTI_PERMISSIONS";
    /**
     * The multi-permission request code differs from the default code 10, so onActivityResult can
     * tell the two screens apart.
     */
    private static final int CODE_HW_REQUEST_MULTI_PERMISSION_MANAGER = 2000;
    private static final int CODE_REQUEST_PERMISSION = 10;

    /**
     * guide's user to open the permission by settings with the default request code
     * @param permissions  permissions to check
     * @param activity  current activity
     */
    public static void guideToSettings(String[] permissions, Activity activity) {
        guideToSettings(permissions,activity,CODE_REQUEST_PERMISSION);
    }

    /**
     * guide's user to open the permission by settings
     * @param permissions permission to request
     * @param activity current activity
     * @param code request code
     */
    public static void guideToSettings(String[] permissions, Activity activity, int code) {
        // check permission params
        List<String> needRequestPermission = noPermissionLists(permissions, activity);
        // Returns with no intent started when every permission is already granted or the array is
        // empty.
        if (needRequestPermission.size() == 0) {
            return;
        }
        Log.d(TAG, "guideToSettings =" + needRequestPermission.toString());
        String[] mRequestPermissions = needRequestPermission
                .toArray(new String[needRequestPermission.size()]);

        // The settings screen gets only the permissions that are not yet granted, plus this app's
        // package name.
        Intent intent = createRequestPermissionIntent(mRequestPermissions,
                activity.getPackageName());
        try {
            // If no activity handles the intent, for example because the system manager package is
            // absent, the activity is finished rather than left running without permissions.
            activity.startActivityForResult(intent, code);
        } catch (Exception e) {
            Log.w(TAG, "Activity not find!");
            activity.finish();
        }
    }

    /**
     * whether the app has requested permission from the huawei permission manager
     * @param activity activity
     * @return return whether the app has requested permission
     */
    private static boolean isHwPermissionPrompted(Activity activity) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(activity);
        // Only the key's presence is checked and the stored value is never read, so once the flag
        // is written the Huawei path is never offered again.
        return sharedPreferences.contains(SHARED_PREFERENCES_KEY_PERMISSION_PROMPTED);
    }

    /**
     * set the mark that the app has requested permission from the huawei permission manager
     * @param activity activity
     */
    private static void applyHwPermissionPrompted(Activity activity) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SHARED_PREFERENCES_KEY_PERMISSION_PROMPTED, true);
        // apply() writes asynchronously, so the flag may not be on disk yet if the process dies at
        // once.
        editor.apply();
    }

    /**
     * get permissions which are not granted
     * @param permissions permissions to check
     * @param activity current activity
     * @return list with no permission
     */
    private static List<String> noPermissionLists(String[] permissions, Activity activity) {
        List<String> needRequestPermission = new ArrayList<>();
        for (String per : permissions) {
            // Duplicate entries in the input are checked separately and can appear twice in the
            // result.
            int permissionResult = activity.checkSelfPermission(per);
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                needRequestPermission.add(per);
            }
        }
        return needRequestPermission;
    }

    /**
     * request permissions
     * @param permissions permissions to check
     * @param activity current activity
     * @param code request code
     */
    public static void requestPermissions(String[] permissions, Activity activity, int code) {
        List<String> needRequestPermission = noPermissionLists(permissions, activity);
        if (needRequestPermission.size() == 0) {
            return;
        }
        Log.d(TAG, "permission requestPermissions=" + needRequestPermission.toString());
        String[] mRequestPermissions = needRequestPermission
                .toArray(new String[needRequestPermission.size()]);
        // A single permission always uses the platform dialog, and so does any non-Huawei product.
        // On Huawei, the system manager is tried only for the first multi-permission request.
        if (mRequestPermissions.length == 1) {
            requestPermissionsWithAndroid(activity, mRequestPermissions, code);
        } else if (!CustomConfigurationUtil.isHuaweiProduct()) {
            Log.i(TAG, "current is not hw product,use android");
            requestPermissionsWithAndroid(activity, mRequestPermissions, code);
        } else if (!isHwPermissionPrompted(activity)) {//first launch
            boolean result = requestPermissionsWithHwSystemManager(activity, mRequestPermissions);
            if (!result) {
                requestPermissionsWithAndroid(activity, mRequestPermissions, code);
            }
            // The flag is set even when the system manager could not be started, so every later
            // request uses the platform dialog.
            applyHwPermissionPrompted(activity);
        } else {
            requestPermissionsWithAndroid(activity, mRequestPermissions, code);
        }
    }

    /**
     * request permission by android
     * @param activity current activity
     * @param mRequestPermissions permission to request
     * @param code request code
     */
    public static void requestPermissionsWithAndroid(Activity activity,
                                                     String[] mRequestPermissions, int code) {
        try {
            // Failures are logged and swallowed, so the caller gets no signal that nothing was
            // shown.
            activity.requestPermissions(mRequestPermissions, code);
        } catch (Exception e) {
            Log.e(TAG, "permission requestPermissions e=" + e);
        }
    }

    /**
     * request permissions through huawei's SystemManager
     * @param activity activity
     * @param permissions  permissions to request
     * @return whether request permissions successfully
     */
    public static boolean requestPermissionsWithHwSystemManager(Activity activity,
                                                                String[] permissions) {
        // check params
        if (activity == null) {
            Log.e(TAG, "requestPermissionsWithHwSystemManager "
                    + "params activity is null ");
            return false;
        }
        // Returning false here makes requestPermissions fall back to the platform dialog.
        if (permissions == null || permissions.length <= 0) {
            Log.e(TAG, "requestPermissionsWithHwSystemManager "
                    + "params permissions is empty ");
            return false;
        }
        Intent intent = new Intent(HW_REQUEST_MULTI_PERMISSION_MANAGER);
        intent.setPackage(HW_PERMISSION_MANAGER_PACKAGENAME);
        intent.putExtra(KEY_HW_PERMISSION_ARRAY, permissions);
        try {
            // True means only that the screen started, not that anything was granted; the outcome
            // arrives in onActivityResult with code 2000.
            activity.startActivityForResult(intent, CODE_HW_REQUEST_MULTI_PERMISSION_MANAGER);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "requestPermissionsWithHwSystemManager Exception");
            return false;
        }
    }

    /**
     * create request permissions' intent
     *
     * @param permissions permissions to request
     * @param pkg package name
     * @return the intent to right page
     */
    public static Intent createRequestPermissionIntent(String[] permissions, String pkg) {
        // This uses the single-request action rather than the multi-request one, and also names
        // the requesting package.
        Intent intent = new Intent(HW_PERMISSION_MANAGER);
        intent.setPackage(HW_PERMISSION_MANAGER_PACKAGENAME);
        intent.putExtra(KEY_HW_PERMISSION_ARRAY, permissions);
        intent.putExtra(KEY_HW_PERMISSION_PKG, pkg);
        return intent;
    }
}
