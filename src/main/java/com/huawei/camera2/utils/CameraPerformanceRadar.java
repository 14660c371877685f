/*
 * Sends named camera timing events to android.util.Jlog through reflection, so the code still
 * loads and runs where that class is absent. The static initializer resolves two d methods and one
 * constant Field per entry of names, storing each field at the same index as its name. sIsInit
 * turns true only if every lookup succeeds. Every report method funnels into
 * reportPerformanceRadar or reportPerformanceRadarWithParam, which map the key to its field, read
 * the int constant and invoke the logging method; when initialization failed, all reports do
 * nothing. The capture-mode text and the shot-to-see flag are shared static state.
 */
package com.huawei.camera2.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CameraPerformanceRadar {
    private static Field[] fields;
    /**
     * Key strings, index-aligned with fields. JLID_CAMERA_ONRESUME appears twice, and lookups take
     * the first match.
     */
    private static String[] names = new String[]{"JLID_CAMERA_LAUNCH_BEGIN", "JLID_CAMERA_LAUNCH_END", "JLID_CAMERA_AF_BEGIN", "JLID_CAMERA_AF_END", "JLID_CAMERA_SHUTTERLAG_ZSL_BEGIN", "JLID_CAMERA_SHUTTERLAG_ZSL_END", "JLID_CAMERA_SHUTTERLAG_NOZSL_BEGIN", "JLID_CAMERA_SHUTTERLAG_NOZSL_END", "JLID_CAMERA_SHOT_TO_SEE_BEGIN", "JLID_CAMERA_SHOT_TO_SEE_END", "JLID_CAMERA_SEE_TO_REVIEW_BEGIN", "JLID_CAMERA_SEE_TO_REVIEW_END", "JLID_CAMERA_QUICK_SNAPSHOT_BEGIN", "JLID_CAMERA_QUICK_SNAPSHOT_END", "JLID_CAMERA_START_RECORDING_BEGIN", "JLID_CAMERA_START_RECORDING_END", "JLID_CAMERA_ONRESUME", "JLID_CAMERA_COLD_START_END", "JLID_CAMERA_HOT_START_END", "JLID_CAMERA_HOT_START_BEGIN", "JLID_CAMERAAPP_CAPTURE_BEGIN", "JLID_CAMERAAPP_CAPTURE_END", "JLID_CAMERAAPP_TAF_BEGIN", "JLID_CAMERAAPP_TAF_END", "JLID_CAMERAAPP_BURST_CAPTURE_BEGIN", "JLID_CAMERAAPP_BURST_CAPTURE_END", "JLID_CAMERAAPP_VIDEO_RECORDING_BEGIN", "JLID_CAMERAAPP_VIDEO_RECORDING_END", "JLID_CAMERAAPP_SAVEPHOTO_BEGIN", "JLID_CAMERAAPP_SAVEPHOTO_END", "JLID_CAMERA_ONCREATE", "JLID_CAMERA_OPENCAMERA_BEGIN", "JLID_CAMERA_OPENCAMERA_END", "JLID_CAMERAAPP_SURFACE_AVALIABLE", "JLID_CAMERAAPP_CREATESESSION_BEGIN", "JLID_CAMERAAPP_CREATESESSION_END", "JLID_CAMERA_STARTPREVIEW_BEGIN", "JLID_CAMERA_STARTPREVIEW_END", "JLID_CAMERA_ONRESUME", "JLID_CAMERAAPP_SWITCH_CAMERA_BEGIN", "JLID_CAMERA_CLOSECAMERA_BEGIN", "JLID_CAMERA_CLOSECAMERA_END", "JLID_CAMERAAPP_SWITCH_CAMERA_END"};
    /**
     * Appended to capture begin and end messages; it stays null, and prints as null, until
     * setCaptureModeName is called.
     */
    private static String sCaptureMode = null;
    private static boolean sIsInit = false;
    private static Method sLogMethod = null;
    private static Method sLogMethodWithParam = null;
    /**
     * Set by reportShot2SeeBegin and cleared by reportShot2SeeEnd, so each end is paired with an
     * earlier begin.
     */
    private static boolean sShot2SeeTriggered = false;

    static {
        // Allocated before any lookup. If a lookup fails partway, the later slots stay null, but
        // sIsInit then stays false, so they are never read.
        fields = new Field[names.length];
        try {
            Class<?> mLogClass = Class.forName("android.util.Jlog");
            // Two overloads of d are resolved: (int, String) for plain events and (int, int,
            // String) for events that carry an extra integer.
            sLogMethod = mLogClass.getDeclaredMethod("d", new Class[]{Integer.TYPE, String.class});
            sLogMethodWithParam = mLogClass.getDeclaredMethod("d", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
            Class<?> mConstantClass = Class.forName("android.util.JlogConstants");
            for (int i = 0; i < names.length; i++) {
                // Each constant is resolved at the same index as its name, so names and fields
                // must keep the same order and length.
                fields[i] = mConstantClass.getDeclaredField(names[i]);
            }
            // Reached only when every class, method and field resolved; any missing one jumps to a
            // catch and leaves reporting off.
            sIsInit = true;
        } catch (NoSuchMethodException e) {
            Log.e("CameraPerformanceRadar", "NoSuchMethodException android.util.JLog Not supported~:" + e);
            sIsInit = false;
        } catch (ClassNotFoundException e) {
            Log.e("CameraPerformanceRadar", "ClassNotFoundException android.util.JLog Not supported~:" + e);
            sIsInit = false;
        } catch (NoSuchFieldException e) {
            Log.e("CameraPerformanceRadar", "NoSuchFieldException android.util.JLogConstants Not supported~:" + e);
            sIsInit = false;
        }
    }

    /**
     * Linear scan that returns the field at the first index whose name equals key, or null when
     * key is not listed; key must be non-null.
     */
    private static Field getFieldByName(String key) {
        for (int i = 0; i < fields.length; i++) {
            if (key.equals(names[i])) {
                return fields[i];
            }
        }
        return null;
    }

    public static void reportBurstCaptureEnd() {
        reportPerformanceRadar("JLID_CAMERAAPP_BURST_CAPTURE_END", "JLID_CAMERAAPP_BURST_CAPTURE_END");
    }

    public static void reportBurstCaptureStart() {
        reportPerformanceRadar("JLID_CAMERAAPP_BURST_CAPTURE_BEGIN", "JLID_CAMERAAPP_BURST_CAPTURE_BEGIN");
    }

    /**
     * Sends JLID_CAMERA_LAUNCH_BEGIN; no on-create key is sent from here.
     */
    public static void reportCameraApplicationOnCreate() {
        reportPerformanceRadar("JLID_CAMERA_LAUNCH_BEGIN", "JLID_CAMERA_LAUNCH_BEGIN");
    }

    public static void reportCameraCreateCaptureSessionEnd() {
        reportPerformanceRadar("JLID_CAMERAAPP_CREATESESSION_END", "JLID_CAMERAAPP_CREATESESSION_END");
    }

    public static void reportCameraCreateCaptureSessionStart() {
        reportPerformanceRadar("JLID_CAMERAAPP_CREATESESSION_BEGIN", "JLID_CAMERAAPP_CREATESESSION_BEGIN");
    }

    public static void reportCameraOnResume() {
        reportPerformanceRadar("JLID_CAMERA_ONRESUME", "JLID_CAMERA_ONRESUME");
    }

    public static void reportCameraSurfaceAvaliable() {
        reportPerformanceRadar("JLID_CAMERAAPP_SURFACE_AVALIABLE", "JLID_CAMERAAPP_SURFACE_AVALIABLE");
    }

    public static void reportCaptureEnd() {
        // The mode set by setCaptureModeName goes in brackets, so with mode name M the message
        // reads "JLID_CAMERAAPP_CAPTURE_END [M]".
        reportPerformanceRadar("JLID_CAMERAAPP_CAPTURE_END", "JLID_CAMERAAPP_CAPTURE_END [" + sCaptureMode + "]");
        Log.d("CameraPerformanceRadarJLID_CAMERAAPP_CAPTURE_END:", sCaptureMode);
    }

    public static void reportCaptureStart() {
        reportPerformanceRadar("JLID_CAMERAAPP_CAPTURE_BEGIN", "JLID_CAMERAAPP_CAPTURE_BEGIN [" + sCaptureMode + "]");
        Log.d("CameraPerformanceRadarJLID_CAMERAAPP_CAPTURE_BEGIN:", sCaptureMode);
    }

    /**
     * Does nothing until initialization has succeeded, and skips keys absent from names without
     * any log. field.getInt(null) reads the static constant, and invoke with a null receiver calls
     * the static d method with that id and msg. The three caught reflection failures are logged
     * and swallowed, so callers never see them.
     */
    public static void reportPerformanceRadar(String key, String msg) {
        if (sIsInit) {
            try {
                Field field = getFieldByName(key);
                if (field != null) {
                    sLogMethod.invoke(null, new Object[]{Integer.valueOf(field.getInt(null)), msg});
                    Log.i("CameraPerformanceRadar", " : " + key + " , " + msg);
                }
            } catch (IllegalAccessException e) {
                Log.e("CameraPerformanceRadar", "IllegalAccessException when reportPerformanceRadar:" + e);
            } catch (InvocationTargetException e) {
                Log.e("CameraPerformanceRadar", "InvocationTargetException when reportPerformanceRadar:" + e);
            } catch (IllegalArgumentException e) {
                Log.e("CameraPerformanceRadar", "IllegalArgumentException when reportPerformanceRadar:" + e);
            }
        }
    }

    /**
     * Uses the same lookup and failure handling as reportPerformanceRadar, but calls the
     * three-argument d so an extra integer travels with the event id and message.
     */
    public static void reportPerformanceRadarWithParam(String key, int param, String msg) {
        if (sIsInit) {
            try {
                Field field = getFieldByName(key);
                if (field != null) {
                    sLogMethodWithParam.invoke(null, new Object[]{Integer.valueOf(field.getInt(null)), Integer.valueOf(param), msg});
                    Log.i("CameraPerformanceRadar", " : " + key + " , " + msg + " , " + param);
                }
            } catch (IllegalAccessException e) {
                Log.e("CameraPerformanceRadar", "IllegalAccessException when reportPerformanceRadar:" + e);
            } catch (InvocationTargetException e) {
                Log.e("CameraPerformanceRadar", "InvocationTargetException when reportPerformanceRadar:" + e);
            } catch (IllegalArgumentException e) {
                Log.e("CameraPerformanceRadar", "IllegalArgumentException when reportPerformanceRadar:" + e);
            }
        }
    }

    public static void reportQuickSnapshotPhotoEnd(int quickSnapshotPhotoNum) {
        // The photo count is sent as the event's extra integer.
        reportPerformanceRadarWithParam("JLID_CAMERA_QUICK_SNAPSHOT_END", quickSnapshotPhotoNum, "JLID_CAMERA_QUICK_SNAPSHOT_END");
    }

    public static void reportQuickSnapshotPhotoStart() {
        reportPerformanceRadar("JLID_CAMERA_QUICK_SNAPSHOT_BEGIN", "JLID_CAMERA_QUICK_SNAPSHOT_BEGIN");
    }

    public static void reportSavePhotoEnd() {
        reportPerformanceRadar("JLID_CAMERAAPP_SAVEPHOTO_END", "JLID_CAMERAAPP_SAVEPHOTO_END");
    }

    public static void reportSavePhotoStart() {
        reportPerformanceRadar("JLID_CAMERAAPP_SAVEPHOTO_BEGIN", "JLID_CAMERAAPP_SAVEPHOTO_BEGIN");
    }

    public static void reportShot2SeeBegin() {
        // The flag is set before reporting, so a later end is accepted even if this begin report
        // was skipped or failed.
        sShot2SeeTriggered = true;
        reportPerformanceRadar("JLID_CAMERA_SHOT_TO_SEE_BEGIN", "JLID_CAMERA_SHOT_TO_SEE_BEGIN");
    }

    public static void reportShot2SeeEnd() {
        // An end without a preceding begin is dropped. Clearing the flag afterwards means a
        // repeated end call emits nothing.
        if (sShot2SeeTriggered) {
            reportPerformanceRadar("JLID_CAMERA_SHOT_TO_SEE_END", "JLID_CAMERA_SHOT_TO_SEE_END");
            sShot2SeeTriggered = false;
        }
    }

    public static void reportSwitchCameraEnd(String otherCameraId) {
        reportPerformanceRadar("JLID_CAMERAAPP_SWITCH_CAMERA_END", "JLID_CAMERAAPP_SWITCH_CAMERA_END [" + otherCameraId + "]");
        Log.d("CameraPerformanceRadarJLID_CAMERAAPP_SWITCH_CAMERA_END:", otherCameraId);
    }

    public static void reportSwitchCameraStart(String otherCameraId) {
        // The target camera id goes in brackets in the message, as it does for the matching end
        // report.
        reportPerformanceRadar("JLID_CAMERAAPP_SWITCH_CAMERA_BEGIN", "JLID_CAMERAAPP_SWITCH_CAMERA_BEGIN [" + otherCameraId + "]");
        Log.d("CameraPerformanceRadarJLID_CAMERAAPP_SWITCH_CAMERA_BEGIN:", otherCameraId);
    }

    public static void reportTAFEnd() {
        reportPerformanceRadar("JLID_CAMERAAPP_TAF_END", "JLID_CAMERAAPP_TAF_END");
    }

    public static void reportTAFStart() {
        reportPerformanceRadar("JLID_CAMERAAPP_TAF_BEGIN", "JLID_CAMERAAPP_TAF_BEGIN");
    }

    public static void reportVideoRecordingStart() {
        reportPerformanceRadar("JLID_CAMERAAPP_VIDEO_RECORDING_BEGIN", "JLID_CAMERAAPP_VIDEO_RECORDING_BEGIN");
    }

    public static void reportVideoRecrodingEnd() {
        reportPerformanceRadar("JLID_CAMERAAPP_VIDEO_RECORDING_END", "JLID_CAMERAAPP_VIDEO_RECORDING_END");
    }

    public static void setCaptureModeName(String Name) {
        // Only stores the name; it appears in later capture begin and end messages.
        sCaptureMode = Name;
    }
}
