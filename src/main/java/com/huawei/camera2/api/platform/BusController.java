/*
 * Hands out the shared publish-subscribe Bus to whoever holds this controller.
 */
package com.huawei.camera2.api.platform;

public interface BusController {
    Bus getBus();
}
