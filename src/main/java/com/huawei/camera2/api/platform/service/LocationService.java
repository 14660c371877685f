package com.huawei.camera2.api.platform.service;

/**
 * Each addRequest opens GPS, and removeRequest closes it again.
 */
public interface LocationService {
    /**
     * Open GPS, will check permission and show dialog if
     * need permission.
     *
     */
    void addRequest();

    /**
     * Query GPS info ready or not
     *
     */
    boolean queryRequest();

    /**
     * Close GPS
     *
     */
    void removeRequest();
}
