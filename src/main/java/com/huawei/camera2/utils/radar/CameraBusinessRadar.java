/*
 * Files camera fault reports through a platform log-exception class reached by reflection; each
 * report is throttled per scene and carries recent key messages. The static block resolves two msg
 * methods and an instance, then builds a header containing the app version. If the class can't be
 * loaded, those fields stay null and reportNeedLog and appendKeyMsg drop their input with a
 * warning. The saveRadarWithLog overloads lazily start one background handler thread and post work
 * to it. On that thread, reportNeedLog asks RadarFrequencyController whether the scene may report,
 * builds the header, and attaches the matching messages that appendKeyMsg buffered.
 */
package com.huawei.camera2.utils.radar;

import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.HandlerThread;

import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CameraBusinessRadar {
    /**
     * Created once by init under the class lock; every posted report runs on its single thread, in
     * posting order.
     */
    private static Handler sCameraBusinessRadarHandler;
    private static CameraBusinessRadarMsgBuffer sCameraBusinessRadarMsgBuffer = new CameraBusinessRadarMsgBuffer();
    private static String sCategory = "camera";
    /**
     * Level used by the three-argument saveRadarWithLog; the other overloads take a level from
     * their caller.
     */
    private static int sDefaultRadarLevel = 66;
    private static String sHead = "Package: com.huawei.camera\nAPK version: ";
    private static boolean sIsInit = false;
    /**
     * Receiver of the reflected msg calls; null when the class or its no-argument constructor
     * could not be loaded.
     */
    private static Object sLogExceptionObject;
    /**
     * Passed unchanged with each report to the five-argument msg method.
     */
    private static int sLogMask = 23;
    private static Method sSaveRadarWithLogMethod;
    private static Method sSaveRadarWithoutLogMethod;
    static {
        try {
            Class<?> clazz = Class.forName("android.util.HwLogException");
            // The lookups run in order, so a failure stops the later assignments. E.g. if the
            // second lookup fails, the first method is kept but the instance stays null, and both
            // report paths then return early.
            sSaveRadarWithLogMethod = clazz.getDeclaredMethod("msg", new Class[]{String.class, Integer.TYPE, Integer.TYPE, String.class, String.class});
            sSaveRadarWithoutLogMethod = clazz.getDeclaredMethod("msg", new Class[]{String.class, Integer.TYPE, String.class, String.class});
            sLogExceptionObject = clazz.getConstructor(new Class[0]).newInstance(new Object[0]);
        } catch (NoSuchMethodException e) {
            Log.e("CameraBusinessRadar", "NoSuchMethodException android.util.HwLogException Not supported~:" + e);
        } catch (InstantiationException e2) {
            Log.e("CameraBusinessRadar", "InstantiationException android.util.HwLogException Not supported~:" + e2);
        } catch (IllegalAccessException e3) {
            Log.e("CameraBusinessRadar", "IllegalAccessException android.util.HwLogException Not supported~:" + e3);
        } catch (InvocationTargetException e4) {
            Log.e("CameraBusinessRadar", "InvocationTargetException android.util.HwLogException Not supported~:" + e4);
        } catch (ClassNotFoundException e5) {
            Log.e("CameraBusinessRadar", "ClassNotFoundException android.util.HwLogException Not supported~:" + e5);
        }
        // If the package lookup fails, versionName stays null and string concatenation writes the
        // text "null" after the version label.
        String versionName = null;
        try {
            versionName = AppUtil.getContext().getPackageManager().getPackageInfo("com.huawei.camera", 0).versionName;
        } catch (NameNotFoundException e6) {
            Log.e("CameraBusinessRadar", "NameNotFoundException: " + e6.getMessage());
        }
        sHead += versionName;
        sHead += "\n";
    }

    /**
     * Buffered messages are attached to later reports that have the same bug type and scene.
     */
    public static void appendKeyMsg(String bugType, String sceneID, String Msg) {
        if (sLogExceptionObject == null || sSaveRadarWithoutLogMethod == null) {
            Log.w("CameraBusinessRadar", "HwLogException not support");
            return;
        }
        sCameraBusinessRadarMsgBuffer.appendMsg(bugType, sceneID, Msg);
    }

    /**
     * The null check inside the class lock stops two concurrent first callers from each starting a
     * thread; sIsInit is only a pre-check outside the lock.
     */
    private static void init() {
        synchronized (CameraBusinessRadar.class) {
            if (sCameraBusinessRadarHandler == null) {
                HandlerThread thread = new HandlerThread("CameraBusinessRadarHandler", 10);
                thread.start();
                sCameraBusinessRadarHandler = new Handler(thread.getLooper());
                sIsInit = true;
            }
        }
    }

    private static void reportNeedLog(String bugType, String sceneID, String subSceneID, int level, String msg) {
        String realSceneID;
        Log.v("CameraBusinessRadar", "reportNeedLog:" + sceneID + ":" + subSceneID + ":" + msg);
        if (sLogExceptionObject == null || sSaveRadarWithLogMethod == null) {
            Log.w("CameraBusinessRadar", "HwLogException not support");
            return;
        }
        // With a sub-scene, the throttle key becomes scene_subscene. E.g. 1108 with SS2003 is
        // throttled as 1108_SS2003, separately from 1108's other sub-scenes, while the header
        // still shows only 1108.
        if (subSceneID != null) {
            realSceneID = sceneID + "_" + subSceneID;
        } else {
            realSceneID = sceneID;
        }
        // A negative result means the same scene was already reported within the throttling interval.
        int checkRadarReadyByCase = RadarFrequencyController.checkRadarReadyByCase(AppUtil.getContext(), realSceneID);
        int ignoreTimes = checkRadarReadyByCase;
        if (checkRadarReadyByCase < 0) {
            Log.w("CameraBusinessRadar", "Ignore this radar request " + realSceneID);
            return;
        }
        String head = sHead;
        head = head + "Bug type: " + bugType;
        head = head + "\n";
        head = head + "Scene def:" + sceneID;
        head = head + "\n";
        head = head + "Ignored Times:" + ignoreTimes;
        // The sub-scene is prefixed to the message, so SS2003 and "timeout" become
        // "SS2003:timeout", and SS2003 alone when msg is null.
        if (subSceneID != null) {
            if (msg != null) {
                msg = subSceneID + ":" + msg;
            } else {
                msg = subSceneID;
            }
        }
        // Buffered messages are matched on bugType and the plain sceneID, not the combined
        // throttle key.
        String msgBuffer = sCameraBusinessRadarMsgBuffer.dumpMsgBuffer(bugType, sceneID, msg);
        try {
            sSaveRadarWithLogMethod.invoke(sLogExceptionObject, new Object[]{sCategory, Integer.valueOf(level), Integer.valueOf(sLogMask), head, msgBuffer});
        } catch (InvocationTargetException e) {
            Log.e("CameraBusinessRadar", "InvocationTargetException HwLogException got exception" + e);
        } catch (IllegalAccessException e2) {
            Log.e("CameraBusinessRadar", "IllegalAccessException HwLogException got exception" + e2);
        }
    }

    /**
     * Only -4 and -3 are reported, as SS2001 and SS2002; any other value is logged and ignored.
     * The monitor event goes out immediately, while the log report is queued on the handler
     * thread.
     */
    public static void saveInternalStorageErrRadar(long storageCheckRet, String errMsg) {
        String sscode;
        if (storageCheckRet == -4) {
            sscode = "SS2001";
        } else if (storageCheckRet == -3) {
            sscode = "SS2002";
        } else {
            Log.e("CameraBusinessRadar", "reportInternalStorageErrRadar get *NO* crital error: " + storageCheckRet);
            return;
        }
        CameraBusinessMonitor.reportCaptureNoResponseEvent(CameraBusinessMonitor.captureNoResponseReasonMap.get(sscode), errMsg);
        saveRadarWithLog("103", "1108", sscode, 65, errMsg);
    }

    /**
     * Posts to the handler thread, so the caller never waits on the reflected call or on the
     * preference writes in the throttle check.
     */
    public static void saveRadarWithLog(String bugType, String sceneID, int level, String Msg) {
        if (!sIsInit) {
            init();
        }
        sCameraBusinessRadarHandler.post(new Runnable() {
            @Override
            public void run() {
                CameraBusinessRadar.reportNeedLog(bugType, sceneID, null, level, Msg);
            }
        });
    }

    public static void saveRadarWithLog(String bugType, String sceneID, String Msg) {
        if (!sIsInit) {
            init();
        }
        sCameraBusinessRadarHandler.post(new Runnable() {
            @Override
            public void run() {
                CameraBusinessRadar.reportNeedLog(bugType, sceneID, null, sDefaultRadarLevel, Msg);
            }
        });
    }

    public static void saveRadarWithLog(String bugType, String sceneID, String subSceneID, int level, String Msg) {
        if (!sIsInit) {
            init();
        }
        sCameraBusinessRadarHandler.post(new Runnable() {
            @Override
            public void run() {
                CameraBusinessRadar.reportNeedLog(bugType, sceneID, subSceneID, level, Msg);
            }
        });
    }

    /**
     * Runnable that, when run, queues a level-65 report and, for scene 1108 or 1107, also sends
     * the matching monitor event.
     */
    public static class TimeoutRadarCallback implements Runnable {
        String radarBody = null;
        String radarBug = null;
        String radarSceneID = null;
        String radarSubSceneID = null;

        public TimeoutRadarCallback(String bug, String sceneID, String subSceneID, String body) {
            this.radarBug = bug;
            this.radarSceneID = sceneID;
            this.radarSubSceneID = subSceneID;
            this.radarBody = body;
        }

        @Override
        public void run() {
            CameraBusinessRadar.saveRadarWithLog(this.radarBug, this.radarSceneID, this.radarSubSceneID, 65, this.radarBody);
            // radarSceneID must be non-null or equals throws. For 1108 the sub-scene is looked up
            // in captureNoResponseReasonMap; an unknown sub-scene sends a null bug type, which
            // getAvailableInfo turns into an empty string.
            if (this.radarSceneID.equals("1108")) {
                CameraBusinessMonitor.reportCaptureNoResponseEvent(CameraBusinessMonitor.captureNoResponseReasonMap.get(this.radarSubSceneID), this.radarBody);
            } else if (this.radarSceneID.equals("1107")) {
                CameraBusinessMonitor.reportNoPictureBackEvent(this.radarBody);
            }
        }
    }
}
