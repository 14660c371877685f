package com.huawei.camera2.api.platform;

import java.util.Set;

/**
 * A storage executor used to supply storage related information for caller
 *
 * @see StorageService
 */
public interface StorageExecutor {

    /**
     * Get internal storage path for camera usage.
     *
     * @return internal storage path
     */
    String getInternalStoragePath();

    /**
     * Get internal or external storage path for camera usage.
     *
     * @return storage path
     */
    String getCameraPreferStoragePath();

    /**
     * Get camera internal storage path.
     *
     * @return camera internal storage path
     */
    String getCameraInternalStoragePath();

    /**
     * Get external storage path set for camera usage.
     *
     * @return external storage path set
     */
    Set<String> getCameraSdcardStoragePathSet();

    /**
     * Get available space for the target path based on its file system status
     *
     * @param path the storage path to be inspected
     * @return available space size
     */
    long getAvailableSpace(String path);

    /**
     * Remaining storage space size.
     *
     * @return storage space size.
     */
    long getRemainingStorageSpaceSize();

    /**
     * Whether have enough storage space or not.
     *
     * @return whether storage space enough.
     */
    boolean hasEnoughStorageSpace();

    /**
     * Update storage space.
     *
     * @param listener listener
     */
    void updateStorageSpace(OnStorageUpdateDoneListener listener);

    /**
     * Callback for storage update.
     */
    interface OnStorageUpdateDoneListener {
        /**
         * Called when updateStorageSpace finishes, with the refreshed size as a long, so values
         * beyond the int range of about 2 GB fit without overflow.
         */
        void onStorageUpdateDone(long storageSpaceSize);
    }
}
