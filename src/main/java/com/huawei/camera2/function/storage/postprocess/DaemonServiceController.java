/*
 * Decides, when the camera pauses, whether DaemonService must be started to clean up leftovers.
 * onPause looks in the internal storage path's cache directory for any name containing .thumbnail.
 * Only then does it start the service by explicit class name. It passes the internal path and, if
 * any exist, the SD card storage paths, as the extras DaemonService stores for its later cleanup
 * pass.
 */
package com.huawei.camera2.function.storage.postprocess;

import android.content.Context;
import android.content.Intent;

import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.utils.Log;

import java.io.File;
import java.util.ArrayList;

public class DaemonServiceController {

    private static final String TAG = "osgi NCAM_" + DaemonServiceController.class.getSimpleName();

    private Context mContext;

    private PlatformService mPlatformService;

    public DaemonServiceController(Context context, PlatformService platformService) {
        this.mContext = context;
        this.mPlatformService = platformService;
    }

    /**
     * False for a null or non-directory path or an unreadable listing; matches .thumbnail anywhere
     * in a name, not only as a suffix.
     */
    private boolean isCacheBitmapExist(File cacheDirectory) {
        if (cacheDirectory == null) {
            return false;
        }
        if (!cacheDirectory.isDirectory()) {
            return false;
        }
        String[] files = cacheDirectory.list();
        if (files == null) {
            return false;
        }
        for (int j = 0; j < files.length; j++) {
            if (files[j].contains(".thumbnail")) {
                return true;
            }
        }
        return false;
    }

    public void onPause() {
        StorageService storageService = mPlatformService.getService(StorageService.class);
        Intent intent = new Intent();
        intent.setClassName(mContext.getPackageName(), "com.huawei.camera2.function.storage.postprocess.DaemonService");
        String internalDirectory = storageService.getCameraInternalStoragePath();

        // Must match the cache path that DaemonService.clearCache scans.
        File cacheDirectory = new File(internalDirectory + "/cache/");
        if (!isCacheBitmapExist(cacheDirectory)) {
            Log.d(TAG, "do not need start DaemonService");
            return;
        }
        Log.d(TAG, String.format("%s has unsaved files", internalDirectory));
        intent.putExtra("internalDirectory", internalDirectory);
        // External paths are added only when the set is non-null and non-empty; otherwise the
        // service keeps whatever list it stored before.
        Iterable<String> externalDirectories = storageService.getCameraSdcardStoragePathSet();
        if (externalDirectories != null) {
            ArrayList<String> directories = new ArrayList<String>();
            for (String aString : externalDirectories) {
                directories.add(aString);
            }
            if (directories.size() > 0) {
                intent.putStringArrayListExtra("externalDirectories", directories);
            }
        }
        Log.d(TAG, "start DaemonService");
        // Each qualifying pause starts the service again with fresh extras, which overwrite the
        // stored directories.
        mContext.startService(intent);
    }

}
