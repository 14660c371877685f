package com.huawei.camera2.function.storagelocation;

/**
 * StorageStrategy interface
 */
public interface StorageStrategy {

    /**
     * traverse the storage paths to find one that the caller can use.
     * @return true if there is a avaliable path,return false if failed.
     */
    boolean traverseAvaliableStorage(boolean isActiveCheck);
}
