/*
 * Wraps android.util.Log so that verbose, debug and info output can be switched off. Warnings and
 * errors always pass through. The static initializer decides once, through reflection on flag
 * fields of android.util.Log, which levels may print. It also decides whether begin/end emit
 * systrace sections through a reflected android.os.Trace. If that reflection throws, all levels
 * and tracing are turned on. Gated calls that print nothing return -1, and so do calls with a null
 * tag or message.
 */
package com.huawei.camera2.utils;

import android.os.Debug;
import android.os.Debug.MemoryInfo;

import java.lang.reflect.Field;

public class Log {
    private static final String TAG = ("osgi NCAM_" + Log.class.getSimpleName());
    private static Field hwInfo = null;
    private static Field hwLog = null;
    private static Field hwModuleLog = null;
    private static boolean mIsDLogCanPrint = false;
    private static boolean mIsILogCanPrint = false;
    private static boolean mIsTraceEnable = true;
    private static boolean mIsVLogCanPrint = false;
    private static ReflectClass mTraceClass = null;
    /**
     * Used when android.os.Trace has no readable TRACE_TAG_CAMERA field.
     */
    private static long TRACE_TAG_CAMERA = 1024;

    private static Class<?> classType = null;

    private Log() {
    }

    static {
        // Order matters: the flag fields must be fetched before isNormalLogCanPrint runs, since it
        // checks them for null. Tracing is tied to the info level, so turning off info logs also
        // stops traces.
        try {
            classType = Class.forName("android.util.Log");
            mTraceClass = new ReflectClass("android.os.Trace");
            Object traceCamera = mTraceClass.getStaticField("TRACE_TAG_CAMERA");
            if (traceCamera == null) {
                TRACE_TAG_CAMERA = 1024;
            } else {
                TRACE_TAG_CAMERA = (Long) traceCamera;
            }
            hwLog = classType.getDeclaredField("HWLog");
            hwModuleLog = classType.getDeclaredField("HWModuleLog");
            hwInfo = classType.getDeclaredField("HWINFO");
            // Levels 2, 3 and 4 are Android's VERBOSE, DEBUG and INFO priorities, all checked
            // under the single "HwCamera" tag rather than the caller's tag.
            mIsVLogCanPrint = isNormalLogCanPrint("HwCamera", 2);
            mIsDLogCanPrint = isNormalLogCanPrint("HwCamera", 3);
            mIsILogCanPrint = isNormalLogCanPrint("HwCamera", 4);
            mIsTraceEnable = mIsILogCanPrint;
        } catch (ClassNotFoundException cnfe) {
            android.util.Log.e(TAG, "Initialize huawei camera log ClassNotFoundException.");
            mIsDLogCanPrint = true;
            mIsILogCanPrint = true;
            mIsVLogCanPrint = true;
            mIsTraceEnable = mIsILogCanPrint;
        } catch (Exception e) {
            android.util.Log.e(TAG, "Initialize huawei camera log Exception:" + e.getMessage());
            mIsDLogCanPrint = true;
            mIsILogCanPrint = true;
            mIsVLogCanPrint = true;
            mIsTraceEnable = mIsILogCanPrint;
        }
    }

    /**
     * Suppressed or null-argument calls return -1. Otherwise the platform's return value (bytes
     * written) is passed back.
     */
    public static int v(String tag, String msg) {
        if (tag == null || msg == null) {
            return -1;
        }
        if (mIsVLogCanPrint) {
            return android.util.Log.v(tag, msg);
        }
        return -1;
    }

    public static int d(String tag, String msg) {
        if (tag == null || msg == null) {
            return -1;
        }
        if (mIsDLogCanPrint) {
            return android.util.Log.d(tag, msg);
        }
        return -1;
    }

    /**
     * Unlike the two-argument form, this overload does no null check and passes tag and msg
     * straight to the platform.
     */
    public static int d(String tag, String msg, Throwable throwable) {
        if (mIsDLogCanPrint) {
            return android.util.Log.d(tag, msg, throwable);
        }
        return -1;
    }

    public static int i(String tag, String msg) {
        if (tag == null || msg == null) {
            return -1;
        }
        if (mIsILogCanPrint) {
            return android.util.Log.i(tag, msg);
        }
        return -1;
    }

    public static int i(String tag, String msg, Throwable throwable) {
        if (mIsILogCanPrint) {
            return android.util.Log.i(tag, msg, throwable);
        }
        return -1;
    }

    /**
     * Warnings ignore the level flags and print whenever both arguments are non-null.
     */
    public static int w(String tag, String msg) {
        if (tag == null || msg == null) {
            return -1;
        }
        return android.util.Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable throwable) {
        return android.util.Log.w(tag, msg, throwable);
    }

    public static int w(String tag, Throwable throwable) {
        return android.util.Log.w(tag, throwable);
    }

    public static int e(String tag, String msg) {
        if (tag == null || msg == null) {
            return -1;
        }
        return android.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable throwable) {
        return android.util.Log.e(tag, msg, throwable);
    }

    /**
     * Should be paired with end on the same thread, since the trace section is closed by traceEnd
     * without a name. The debug line shows the section start even when tracing is off.
     */
    public static void begin(String tag, String msg) {
        if (mIsDLogCanPrint) {
            android.util.Log.d(tag, msg + " begin.");
        }
        if (mIsTraceEnable) {
            mTraceClass.invokeS("traceBegin", new Object[]{TRACE_TAG_CAMERA, msg});
        }
    }

    public static void end(String tag, String msg) {
        if (mIsDLogCanPrint) {
            android.util.Log.d(tag, msg + " end.");
        }
        if (mIsTraceEnable) {
            mTraceClass.invokeS("traceEnd", new Object[]{TRACE_TAG_CAMERA});
        }
    }

    /**
     * Does nothing unless CustomConfigurationUtil enables memory debugging. When enabled, it logs
     * the Java heap, native heap and graphics totals from Debug.MemoryInfo, each in KB.
     */
    public static void dmem(String tag, String msg) {
        if (CustomConfigurationUtil.isDebugMemoryEnabled()) {
            MemoryInfo memInfo = new MemoryInfo();
            Debug.getMemoryInfo(memInfo);
            android.util.Log.d(tag, msg + " java: " + memInfo.getMemoryStat("summary.java-heap") + "KB");
            android.util.Log.d(tag, msg + " native: " + memInfo.getMemoryStat("summary.native-heap") + "KB");
            android.util.Log.d(tag, msg + " graphics: " + memInfo.getMemoryStat("summary.graphics") + "KB");
        }
    }

    /**
     * Returns true when the HWINFO flag is set and false when neither flag is set. When only
     * HWModuleLog is set, it defers to isLoggable for the tag and level. If either field was not
     * found, or reading it throws, the level is allowed.
     */
    private static boolean isNormalLogCanPrint(String tag, int level) {
        boolean canPrint = true;
        if (hwInfo != null && hwModuleLog != null) {
            try {
                if (hwInfo.getBoolean(null)) {
                    return true;
                }
                if (hwModuleLog.getBoolean(null)) {
                    return android.util.Log.isLoggable(tag, level);
                }
                return false;
            } catch (IllegalArgumentException e) {
                return canPrint;
            } catch (Exception e) {
                return canPrint;
            }
        }
        return canPrint;
    }
}
