/*
 * Tags each barrier with one Type that never changes after construction; barriers are checked by
 * type, as the camera module does when it filters touches against All, AllExceptShutter and Swipe.
 */
package com.huawei.camera2.api.platform.service;

/**
 * A barrier that a mode, the platform or a plug-in inserts through UserActionExecutor to block a
 * kind of user action until it removes the same barrier again.
 */
public class UserActionBarrier {
    /**
     * The kind of user action a barrier blocks.
     */
    public enum Type {
        All,
        AllExceptShutter,
        KeyEventExceptShutter,
        Swipe
    }

    private Type type;

    public UserActionBarrier(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
