/*
 * Holds a single static start time and end time in milliseconds for timing a rapid capture, and
 * reports both the start and the end to CameraPerformanceRadar.
 */
package com.huawei.rapidcapture;

import com.huawei.camera2.utils.CameraPerformanceRadar;

class RapidTimeUtils {

    private static double sStartTime = 0;
    private static double sEndTime = 0;

    static double getRapidStartTime() {
        return sStartTime;
    }

    static double getElapsed() {
        // Seconds between start and end: start 1000 ms and end 3500 ms give 2.5.
        return (sEndTime - sStartTime) / 1000.0f;
    }

    static void startTrace() {
        sStartTime = System.currentTimeMillis();
        CameraPerformanceRadar.reportQuickSnapshotPhotoStart();
    }

    static void stopTrace() {
        sEndTime = System.currentTimeMillis();
        CameraPerformanceRadar.reportQuickSnapshotPhotoEnd((int) (sEndTime - sStartTime));
    }

}
