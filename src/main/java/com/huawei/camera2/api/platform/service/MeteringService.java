package com.huawei.camera2.api.platform.service;

/**
 * Service to set metering mode.
 *
 */
public interface MeteringService {

    /**
     * mode to meter
     */
    enum MeteringMode {
        /**
         * setMeteringMode returns false when the mode was not applied, so callers should check it.
         */
        TOUCH_POINT, CENTER
    }

    /**
     * set metering mode.
     *
     * @param mode metering mode to set
     * @return true when the mode is set, or false
     */
    boolean setMeteringMode(MeteringService.MeteringMode mode);
}
