/*
 * Checks whether the internal storage path reported by StoragePathManager has more than 100 MiB
 * free and, if so, makes it the camera's preferred storage path.
 */
package com.huawei.camera2.function.storagelocation;

import android.util.Log;

import java.util.Map;

public class InternalStorageSpaceChecker {
    private StoragePathManager mStoragePathManager;

    public InternalStorageSpaceChecker(StoragePathManager storagePathManager) {
        this.mStoragePathManager = storagePathManager;
    }

    public boolean hasEnoughStorageSpace() {
        Map<String, String> storageInfo = this.mStoragePathManager.getInternalStoragePathInformation();
        String internalStoragePath = (String) storageInfo.get("storage_path");
        String description = (String) storageInfo.get("storage_path_description");
        Log.d("InternalStorageSpace", "internal storage path is " + internalStoragePath);
        long storageSpace = this.mStoragePathManager.getAvailableSpace(internalStoragePath);
        // 100 * 1024 * 1024 is 104,857,600 bytes; exactly that amount fails, because the test is
        // strictly greater than.
        if (storageSpace > 100 * 1024 * 1024) {
            this.mStoragePathManager.updateCameraPreferStoragePath(internalStoragePath, description, storageSpace);
            Log.d("InternalStorageSpace", "internal storage has enough storage space");
            return true;
        }
        Log.d("InternalStorageSpace", "internal storage has not enough storage space");
        return false;
    }

    /**
     * Swaps the manager used by later checks, so callers can replace it without building a new
     * checker.
     */
    public void updateStoragePathManager(StoragePathManager storagePathManager) {
        this.mStoragePathManager = storagePathManager;
    }
}
