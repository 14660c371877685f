/*
 * Builds parameter maps describing camera failures and hands each map, with a fixed event ID, to
 * CameraBusinessMonitorService.startActionReportEvent. It can also push such a map itself through
 * a reflected event stream. Every reportXxx method except reportEvent fills a HashMap keyed by
 * small short indexes, with strings cut to a per-field limit by getAvailableInfo and numbers boxed
 * as Integer. reportEvent opens a stream, sets each entry as a parameter, then sends and closes
 * it. The storage service given to setStorageService is the only mutable state, and it only
 * affects the save-picture report.
 */
package com.huawei.camera2.utils.radar;

import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.radarservice.CameraBusinessMonitorService;
import com.huawei.camera2.storageservice.StorageUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class CameraBusinessMonitor {
    /**
     * Maps capture-no-response scene codes to short reason tags. CameraBusinessRadar looks a code
     * up here before reporting, and a code that is absent yields null as the bug type.
     */
    public static final HashMap<String, String> captureNoResponseReasonMap = new HashMap();
    /**
     * Null until setStorageService is called; read only by reportSavePictureFailedEvent to choose
     * the storage-type field.
     */
    private static StorageService mStorageService = null;

    static {
        captureNoResponseReasonMap.put("SS2001", "storage_dir_err");
        captureNoResponseReasonMap.put("SS2002", "storage_acc_err");
        captureNoResponseReasonMap.put("SS2003", "focus_hang");
        captureNoResponseReasonMap.put("SS2004", "snapshot_num_err");
        captureNoResponseReasonMap.put("SS2007", "cpt_call_fail");
        captureNoResponseReasonMap.put("SS2009", "cpt_sess_fail");
        captureNoResponseReasonMap.put("SS2010", "cpt_sess_abt");
        captureNoResponseReasonMap.put("SS2011", "cpt_sess_hang");
    }

    /**
     * Returns an empty string for null and otherwise at most the first length characters; e.g. a
     * 200-character reason with length 128 keeps characters 0 to 127.
     */
    private static String getAvailableInfo(String info, int length) {
        if (info == null) {
            return "";
        }
        if (info.length() > length) {
            return info.substring(0, length);
        }
        return info;
    }

    public static void reportAbnormalPerformanceEvent(String bugType, String body) {
        reportMonitorEvent(bugType, body, 907012107);
    }

    /**
     * Fields 0 and 1 are strings capped at 64 and 128 characters. Fields 2 and 3 are boxed
     * Integers, which reportEvent routes to the primitive-int setParam overload.
     */
    public static void reportCameraErrorEvent(int errorInfo, int errorNum, String functionName) {
        HashMap<Short, Object> map = new HashMap<>();
        map.put((short) 0, getAvailableInfo("4.1.1", 64));
        map.put((short) 1, getAvailableInfo(functionName, 128));
        map.put((short) 2, Integer.valueOf(errorInfo));
        map.put((short) 3, Integer.valueOf(errorNum));
        CameraBusinessMonitorService.startActionReportEvent(AppUtil.getContext(), map, 907012003);
    }

    public static void reportCameraOpendFailedEvent(int openErrorCode, String openErrorInfo) {
        HashMap<Short, Object> map = new HashMap<>();
        map.put((short) 0, getAvailableInfo("4.1.1", 64));
        map.put((short) 1, getAvailableInfo(openErrorInfo, 128));
        map.put((short) 2, Integer.valueOf(openErrorCode));
        CameraBusinessMonitorService.startActionReportEvent(AppUtil.getContext(), map, 907012001);
    }

    /**
     * CameraBusinessRadar calls this with a reason tag from captureNoResponseReasonMap as bugType.
     */
    public static void reportCaptureNoResponseEvent(String bugType, String body) {
        reportMonitorEvent(bugType, body, 907012105);
    }

    public static void reportDownloadedCameraModeInstallFailEvent(String modeID, String modelVersionName, String reason) {
        HashMap<Short, Object> map = new HashMap<>();
        map.put((short) 0, getAvailableInfo("4.1.1", 64));
        map.put((short) 1, getAvailableInfo(reason, 128));
        map.put((short) 2, getAvailableInfo(modeID, 64));
        map.put((short) 3, getAvailableInfo(modelVersionName, 64));
        CameraBusinessMonitorService.startActionReportEvent(AppUtil.getContext(), map, 907012010);
    }

    // Sends the event through the hidden android.util.IMonitor API, looked up by reflection.
    public static void reportEvent(HashMap<Short, Object> map, int mEventID) {
        Log.d("CameraBusinessMonitor", "reportEvent   eventId=" + mEventID);
        // A null map or an event ID of -1 turns the call into a no-op apart from the debug log.
        if (map != null && mEventID != -1) {
            try {
                String eventSteamClassName = "android.util.IMonitor$EventStream";
                // All three IMonitor methods are resolved before a stream is opened, so a missing
                // method fails before any stream exists.
                Method method = Class.forName("android.util.IMonitor").getDeclaredMethod("openEventStream", new Class[]{Integer.TYPE});
                Method method2 = Class.forName("android.util.IMonitor").getDeclaredMethod("closeEventStream", new Class[]{Class.forName(eventSteamClassName)});
                Method method3 = Class.forName("android.util.IMonitor").getDeclaredMethod("sendEvent", new Class[]{Class.forName(eventSteamClassName)});
                Object steamIObject = method.invoke(Class.forName("android.util.IMonitor"), new Object[]{Integer.valueOf(mEventID)});
                Method method4;
                // When no stream is returned, nothing is sent and nothing needs closing.
                if (steamIObject == null) {
                    return;
                }
                short param;
                for (Map.Entry<Short, Object> entry : map.entrySet()) {
                    param = ((Short) entry.getKey()).shortValue();
                    Object value = entry.getValue();
                    // Integer values must use the primitive int overload of setParam; any other
                    // value is matched by its runtime class. If no overload matches,
                    // NoSuchMethodException ends the loop and is caught below. A null value throws
                    // at getClass and is caught by the final catch.
                    if (Integer.class.equals(value.getClass())) {
                        method4 = Class.forName(eventSteamClassName).getDeclaredMethod("setParam", new Class[]{Short.TYPE, Integer.TYPE});
                    } else {
                        method4 = Class.forName(eventSteamClassName).getDeclaredMethod("setParam", new Class[]{Short.TYPE, value.getClass()});
                    }
                    method4.invoke(steamIObject, new Object[]{Short.valueOf(param), value});
                }
                // The stream returned by openEventStream is sent first and then closed, with the
                // same object passed to both calls.
                method3.invoke(Class.forName("android.util.IMonitor"), new Object[]{steamIObject});
                method2.invoke(Class.forName("android.util.IMonitor"), new Object[]{steamIObject});
            } catch (ClassNotFoundException e) {
                Log.e("CameraBusinessMonitor", " ClassNotFoundException startMonitor " + e.toString());
            } catch (NoSuchMethodException e2) {
                Log.e("CameraBusinessMonitor", " NoSuchMethodException startMonitor " + e2.toString());
            } catch (IllegalArgumentException e3) {
                Log.e("CameraBusinessMonitor", " IllegalArgumentException startMonitor " + e3.toString());
            } catch (IllegalAccessException e4) {
                Log.e("CameraBusinessMonitor", " IllegalAccessException startMonitor " + e4.toString());
            } catch (Exception e5) {
                Log.e("CameraBusinessMonitor", " Exception startMonitor " + e5.toString());
            }
        }
    }

    /**
     * Shared layout for the performance, capture-no-response and save-video events: field 0 is the
     * bug type or path cut to 16 characters, field 1 the body cut to 128.
     */
    private static void reportMonitorEvent(String bugPath, String body, int eventID) {
        HashMap<Short, Object> map = new HashMap<>();
        map.put((short) 0, getAvailableInfo(bugPath, 16));
        map.put((short) 1, getAvailableInfo(body, 128));
        CameraBusinessMonitorService.startActionReportEvent(AppUtil.getContext(), map, eventID);
    }

    public static void reportNoPictureBackEvent(String body) {
        HashMap<Short, Object> map = new HashMap<>();
        map.put((short) 0, getAvailableInfo("4.1.1", 64));
        map.put((short) 1, getAvailableInfo(body, 128));
        CameraBusinessMonitorService.startActionReportEvent(AppUtil.getContext(), map, 907012004);
    }

    public static void reportSavePictureFailedEvent(String errorFileName, String errorFilePath, int errorNumberInfo, String extremeLongInfo) {
        // Storage type is 0 when no service is set or StorageUtil judges the preferred camera path
        // internal, and 1 otherwise. E.g. a set service with a non-internal preferred path gives
        // 1.
        int errorStorageType = 0;
        if (mStorageService != null) {
            errorStorageType = 1;
            if (StorageUtil.isInternalStoragePath(mStorageService.getCameraPreferStoragePath())) {
                errorStorageType = 0;
            }
        }
        HashMap<Short, Object> map = new HashMap<>();
        map.put((short) 0, getAvailableInfo("4.1.1", 64));
        map.put((short) 1, getAvailableInfo(extremeLongInfo, 128));
        map.put((short) 2, getAvailableInfo(errorFileName, 64));
        // Fields 3 and 5 are autoboxed to Integer, so reportEvent sends them through the int
        // overload.
        map.put((short) 3, errorStorageType);
        map.put((short) 4, getAvailableInfo(errorFilePath, 64));
        map.put((short) 5, errorNumberInfo);
        CameraBusinessMonitorService.startActionReportEvent(AppUtil.getContext(), map, 907012002);
    }

    public static void reportSaveVideoFailEvent(String reason, String errorInfo) {
        reportMonitorEvent(reason, errorInfo, 907012106);
    }

    public static void reportStopRecordingTimeoutEvent(String extremeLongInfo) {
        HashMap<Short, Object> map = new HashMap<>();
        map.put((short) 0, getAvailableInfo("4.1.1", 64));
        map.put((short) 1, getAvailableInfo(extremeLongInfo, 128));
        CameraBusinessMonitorService.startActionReportEvent(AppUtil.getContext(), map, 907012009);
    }

    public static void reportSwitchCameraTimeoutEvent(int cameraOrientation, String extremeLongInfo) {
        HashMap<Short, Object> map = new HashMap<>();
        map.put((short) 0, getAvailableInfo("4.1.1", 64));
        map.put((short) 1, getAvailableInfo(extremeLongInfo, 128));
        map.put((short) 2, Integer.valueOf(cameraOrientation));
        CameraBusinessMonitorService.startActionReportEvent(AppUtil.getContext(), map, 907012008);
    }

    /**
     * Affects only later save-picture reports; passing null makes the storage type 0 again.
     */
    public static void setStorageService(StorageService newService) {
        mStorageService = newService;
    }
}
