package com.huawei.camera2.function.focus.operation;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.plugin.core.Mode;

/**
 * Callers must set both values before using an implementation; ExposureOperationImpl reads them
 * without null checks.
 */
public interface ParameterSetter {
    /**
     * Sets the SilentCameraCharacteristics.
     * @param characteristics   the characteristics.
     */
    void setCharacteristics(SilentCameraCharacteristics characteristics);

    /**
     * Sets the mode.
     * @param mode the mode to be set.
     */
    void setMode(Mode mode);
}
