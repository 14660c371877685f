package com.huawei.camera2.platform;

/**
 * Element type of DefaultTouchEventService's list of touch controllers. The list is kept but
 * never filled or read, so the type has no members.
 */
public interface TouchContorller {
}
