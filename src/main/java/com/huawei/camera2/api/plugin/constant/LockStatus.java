package com.huawei.camera2.api.plugin.constant;

/**
 * Each Parameter has three state ,UNLOCKABLE, LOCKABLE, LOCKED.
 */
public enum LockStatus {
    /**
     * Declaration order sets ordinal(), so reordering changes ordinal and compareTo results.
     */
    UNLOCKABLE,
    LOCKABLE,
    LOCKED;
}
