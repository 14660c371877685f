/*
 * Asks whether something is available, given the camera characteristics passed in.
 */
package com.huawei.camera2.api.platform;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;

public interface AvailableQuery {
    boolean isAvailable(SilentCameraCharacteristics characteristics);
}
