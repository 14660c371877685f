/*
 * Immutable holder of four ints, set once by the constructor and read through getters. Nothing
 * checks the values, so zero or negative sizes pass through as given.
 */
package com.huawei.camera2.function.targettracking;

/**
 * Result of the native tracker for one preview frame: the tracked target's top-left corner and
 * size in preview coordinates.
 */
public class TargetInfo {
    private final int targetX;
    private final int targetY;
    private final int targetWidth;
    private final int targetHeight;

    public TargetInfo(int targetX, int targetY, int targetWidth, int targetHeight) {
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    public int getTargetX() {
        return targetX;
    }

    public int getTargetY() {
        return targetY;
    }

    public int getTargetWidth() {
        return targetWidth;
    }

    public int getTargetHeight() {
        return targetHeight;
    }
}
