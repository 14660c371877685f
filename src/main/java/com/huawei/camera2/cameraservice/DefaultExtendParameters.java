/*
 * Static helper that stamps the vendor API version onto a request builder, unless the camera's
 * characteristics mark the vendor extensions as unsupported.
 */
package com.huawei.camera2.cameraservice;

import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;

/**
 * The vendor (extended) request parameters every new preview and capture request starts with.
 */
public class DefaultExtendParameters {
    /**
     * Vendor API level the app speaks; the capture, burst and video flows set the same value.
     */
    private static final int API_VERSION = 2;

    /**
     * Holds only static members, so no instance is ever made.
     */
    private DefaultExtendParameters() {
    }

    /**
     * A camera that declares it does not support the vendor extensions (the same key that
     * prepareCamera checks) gets no vendor parameters.
     */
    public static void applyToBuilder(SilentCameraCharacteristics characteristics, CaptureRequestBuilder builder) {
        Byte notSupported = characteristics.get(CameraCharacteristicsEx.HUAWEI_DONOT_SUPPORT_HWCAMERA);
        // A missing key (null) or 0 counts as supported. For example, a value of 1 returns without
        // setting anything, while null or 0 sets the API version key to 2.
        if (notSupported != null && notSupported != 0) {
            return;
        }
        builder.set(CaptureRequestEx.HUAWEI_API_VERSION, API_VERSION);
    }
}
