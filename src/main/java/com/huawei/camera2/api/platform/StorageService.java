package com.huawei.camera2.api.platform;

/**
 * A service used to supply storage related information for caller
 *
 */
public interface StorageService extends StorageExecutor {

    /**
     * Add and remove calls work in pairs. Remove the callback with the same instance so it is not
     * kept after its owner is gone.
     */
    void addCameraStoragePathChangedCallback(CameraStoragePathChangedCallback callback);

    void removeCameraStoragePathChangedCallback(CameraStoragePathChangedCallback callback);

    /**
     * Device callbacks report mounts and removals, unmount included, by device path, separately
     * from prefer path changes.
     */
    void addStorageDeviceStatusChangedCallback(StorageDeviceStatusChangedCallback callback);

    void removeStorageDeviceStatusChangedCallback(StorageDeviceStatusChangedCallback callback);

    /**
     * Callback to monitor camera storage path changed.
     *
     */
    interface CameraStoragePathChangedCallback {
        /**
         * Callback for camera prefer storage path changed.
         *
         * @param path prefer storage path.
         */
        void onCameraPreferStoragePathChanged(String path);
    }

    /**
     * Callback for storage device status change.
     */
    interface StorageDeviceStatusChangedCallback {
        /**
         * Callback for camera for storage device mounted.
         *
         * @param path device path
         */
        void onStorageDeviceMounted(String path);

        /**
         * Callback for camera for storage device removed, includes unmount.
         *
         * @param path device path
         */
        void onStorageDeviceRemoved(String path);
    }
}
