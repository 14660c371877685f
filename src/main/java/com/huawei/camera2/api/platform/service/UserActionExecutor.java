package com.huawei.camera2.api.platform.service;

/**
 * Abstracts a user action interface needed in most of the camera and provides camera method implementation.
 *
 */
public interface UserActionExecutor {

    /**
     * Add a user action barrier implemented by mode, platform or plug-in.
     *
     * @param barrier the specific user action barrier to be added
     * @return true if barrier inserted successfully, otherwise false
     */
    boolean insertBarrier(UserActionBarrier barrier);

    /**
     * Remove a user action barrier with class same as the caller added before.
     *
     * @param barrier barrier
     * @return true if some matched barriers are removed, otherwise false
     */
    boolean removeBarrier(UserActionBarrier barrier);

    /**
     * Check whether a barrier of the given type exists.
     *
     * @param type the type of user action barrier to be found
     * @return true if the barrier exists, otherwise false
     */
    boolean hasBarrier(UserActionBarrier.Type type);

    /**
     * Remove all user action barriers.
     *
     * @return true if any barrier has been removed, otherwise false
     */
    boolean removeAllBarriers();
}
