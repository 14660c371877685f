/*
 * Reports the SD card's state and checks whether any SD card path has more than 100 MiB free,
 * making the first such path the camera's preferred storage path. Both methods read the path list
 * from the StoragePathManager held in a field, which updateStoragePathManager can replace.
 */
package com.huawei.camera2.function.storagelocation;

import android.util.Log;

import java.util.List;
import java.util.Map;

public class SdCardStorageSapceChecker {
    private StoragePathManager mStoragePathManager;

    public SdCardStorageSapceChecker(StoragePathManager storagePathManager) {
        this.mStoragePathManager = storagePathManager;
    }

    public String getStorageState() {
        List<Map<String, String>> sdcardInfoList = this.mStoragePathManager.getSdcardStoragePathInformation();
        String removedState = "removed";
        // A null or empty list counts as no card, so the state is reported as removed without
        // asking the manager.
        if (sdcardInfoList != null && sdcardInfoList.size() != 0) {
            Log.d("SdcardStorageSpace", "sdcard storage is mounted");
            // Only the first entry's state is queried, even when several SD card paths are listed.
            String storagePath = (String) sdcardInfoList.get(0).get("storage_path");
            return this.mStoragePathManager.getStoragePathState(storagePath);
        }
        return removedState;
    }

    public boolean hasEnoughStorageSpace() {
        List<Map<String, String>> sdcardInfoList = this.mStoragePathManager.getSdcardStoragePathInformation();
        if (sdcardInfoList != null && sdcardInfoList.size() != 0) {
            int i = 0;
            // Paths are tried in list order. The first with more than 104,857,600 bytes free wins,
            // and later entries are not checked.
            while (i < sdcardInfoList.size()) {
                Map<String, String> sdcardInfo = sdcardInfoList.get(i);
                String storagePath = (String) sdcardInfo.get("storage_path");
                Log.d("SdcardStorageSpace", "sdcard storage path is " + storagePath);
                String description = (String) sdcardInfo.get("storage_path_description");
                long storageSpace = this.mStoragePathManager.getAvailableSpace(storagePath);
                if (storageSpace > 100 * 1024 * 1024) {
                    this.mStoragePathManager.updateCameraPreferStoragePath(storagePath, description, storageSpace);
                    Log.d("SdcardStorageSpace", "sdcard storage has enough storage space");
                    return true;
                }
                i++;
            }
            Log.d("SdcardStorageSpace", "sdcard storage has not enough storage space");
            return false;
        }
        return false;
    }

    public void updateStoragePathManager(StoragePathManager storagePathManager) {
        this.mStoragePathManager = storagePathManager;
    }
}
