/*
 * Storage facade. Path and space queries are delegated to a StorageExecutor bound at runtime, and
 * fixed defaults are returned while none is bound. Device mount and removal events, and changes of
 * the preferred storage path, fan out to two separate callback lists. The lists are copy-on-write,
 * so callbacks may register or unregister during a dispatch. Both add methods reject null and
 * duplicate callbacks.
 */
package com.huawei.camera2.platform;

import com.huawei.camera2.api.platform.StorageExecutor;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.service.ExecutorBinder;
import com.huawei.camera2.utils.Log;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultStorageLocationService implements StorageService, ExecutorBinder<StorageExecutor>, StorageService.StorageDeviceStatusChangedCallback, StorageService.CameraStoragePathChangedCallback {
    /**
     * Receives changes of the preferred storage path, independently of the device-status list
     * below.
     */
    private List<CameraStoragePathChangedCallback> cameraStoragePathChangedCallback;
    private StorageExecutor executor = null;
    private List<StorageDeviceStatusChangedCallback> storageDeviceStatusChangedCallbacks = new CopyOnWriteArrayList();

    public DefaultStorageLocationService() {
        this.cameraStoragePathChangedCallback = new CopyOnWriteArrayList();
    }

    public void addCameraStoragePathChangedCallback(CameraStoragePathChangedCallback cb) {
        // Null and already-registered callbacks are ignored, so each callback is notified at most
        // once per event.
        if (cb != null && !this.cameraStoragePathChangedCallback.contains(cb)) {
            this.cameraStoragePathChangedCallback.add(cb);
        }
    }

    public void addStorageDeviceStatusChangedCallback(StorageDeviceStatusChangedCallback cb) {
        if (cb != null && !this.storageDeviceStatusChangedCallbacks.contains(cb)) {
            this.storageDeviceStatusChangedCallbacks.add(cb);
        }
    }

    /**
     * Replaces any previously bound executor without notifying anyone. Queries made before binding
     * get the defaults below.
     */
    public void bindExecutor(StorageExecutor executor) {
        Log.i("DefaultStorageLocationService", "StorageLocationExtension bindExecutor");
        this.executor = executor;
    }

    public String getCameraPreferStoragePath() {
        if (this.executor == null) {
            return null;
        }
        return this.executor.getCameraPreferStoragePath();
    }

    public Set<String> getCameraSdcardStoragePathSet() {
        if (this.executor == null) {
            return null;
        }
        return this.executor.getCameraSdcardStoragePathSet();
    }

    public String getInternalStoragePath() {
        if (this.executor == null) {
            return null;
        }
        return this.executor.getInternalStoragePath();
    }

    public long getRemainingStorageSpaceSize() {
        if (this.executor == null) {
            // While unbound, reports 0 bytes remaining. getAvailableSpace reports -1 instead.
            return 0;
        }
        return this.executor.getRemainingStorageSpaceSize();
    }

    public boolean hasEnoughStorageSpace() {
        if (this.executor == null) {
            // While unbound, reports that space is not enough.
            return false;
        }
        return this.executor.hasEnoughStorageSpace();
    }

    public void onCameraPreferStoragePathChanged(String path) {
        for (CameraStoragePathChangedCallback cb : this.cameraStoragePathChangedCallback) {
            cb.onCameraPreferStoragePathChanged(path);
        }
    }

    public void removeCameraStoragePathChangedCallback(CameraStoragePathChangedCallback cb) {
        this.cameraStoragePathChangedCallback.remove(cb);
    }

    public void removeStorageDeviceStatusChangedCallback(StorageDeviceStatusChangedCallback cb) {
        this.storageDeviceStatusChangedCallbacks.remove(cb);
    }

    public void unbindExecutor() {
        Log.i("DefaultStorageLocationService", "StorageLocationExtension unbindExecutor");
        this.executor = null;
    }

    /**
     * While unbound, the request is dropped and the given listener is never called. A caller
     * waiting on that listener would wait indefinitely.
     */
    public void updateStorageSpace(StorageExecutor.OnStorageUpdateDoneListener callback) {
        if (this.executor != null) {
            this.executor.updateStorageSpace(callback);
        }
    }

    @Override
    public void onStorageDeviceMounted(String path) {
        for (StorageDeviceStatusChangedCallback cb : this.storageDeviceStatusChangedCallbacks) {
            cb.onStorageDeviceMounted(path);
        }
    }

    @Override
    public void onStorageDeviceRemoved(String path) {
        for (StorageDeviceStatusChangedCallback cb : this.storageDeviceStatusChangedCallbacks) {
            cb.onStorageDeviceRemoved(path);
        }
    }

    public String getCameraInternalStoragePath() {
        if (this.executor == null) {
            return null;
        }
        return this.executor.getCameraInternalStoragePath();
    }

    public long getAvailableSpace(String path) {
        if (this.executor == null) {
            // -1 marks the unbound case here, which differs from the 0 returned by
            // getRemainingStorageSpaceSize.
            return -1;
        }
        return this.executor.getAvailableSpace(path);
    }
}
