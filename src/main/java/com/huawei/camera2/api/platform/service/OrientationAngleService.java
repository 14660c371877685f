package com.huawei.camera2.api.platform.service;

public interface OrientationAngleService {

    /**
     * Add a listener for references orientation angle.
     *
     * @param callback callback
     */
    void addOrientationAngleCallback(OrientationAngleCallback callback);

    /**
     * remove a listener for references orientation angle.
     *
     * @param callback callback
     */
    void removeOrientationAngleCallback(OrientationAngleCallback callback);

    /**
     * One callback type receives both the orientation angle in degrees and the raw G-sensor axis
     * values. Implementations must provide both methods, even if they use only one.
     */
    interface OrientationAngleCallback {
        /**
         * Callback for references orientation angle.
         *
         * @param gameDegree orientation angle
         */
        void onOrientationAngleChanged(int gameDegree);

        /**
         * Callback for the G-sensor data.
         *
         * @param x sensor value on x axis
         * @param y sensor value on y axis
         * @param z sensor value on z axis
         */
        void onGSensorDataChanged(float x, float y, float z);
    }
}
