/*
 * Keeps one boolean location-request flag that is not a counter: after two addRequest() calls and
 * one removeRequest(), queryRequest() returns false.
 */
package com.huawei.camera2.platform;

import com.huawei.camera2.api.platform.service.LocationService;

public class DefaultLocationService implements LocationService {
    private boolean requestLocation;

    public DefaultLocationService() {
        this.requestLocation = false;
    }

    @Override
    public void addRequest() {
        this.requestLocation = true;
    }

    @Override
    public boolean queryRequest() {
        return this.requestLocation;
    }

    @Override
    public void removeRequest() {
        this.requestLocation = false;
    }
}
