package com.huawei.camera2.api.plugin.constant;

/**
 * This enum type is used to mark the capture type.
 */
public enum ModeType {
    /**
     * Constants compare by declaration order, so add new ones with care.
     */
    SINGLE_CAPTURE,
    MULTI_CAPTURE,
    VIDEO_CAPTURE,
    API1_MODE;
}
