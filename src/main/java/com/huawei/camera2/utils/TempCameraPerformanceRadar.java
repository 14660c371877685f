/*
 * Reports camera performance events through the platform class android.util.Jlog, reaching it only
 * by reflection so the app still runs where that class is absent. The static initializer looks up
 * Jlog.d(int, String) and the JlogConstants field for each known event name once.
 * reportPerformanceRadar then maps a name to its field, reads the field's int id and passes it
 * with the caller's value to that method. If any lookup fails at class load, every report call
 * does nothing.
 */
package com.huawei.camera2.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Temp class to support call system JLOG with reflection.
 */
public class TempCameraPerformanceRadar {
    /**
     * Event names that can be reported; index i here pairs with index i in fields.
     */
    private static String[] names = {
        "JLID_CAMERA_OPENCAMERA_BEGIN",
        "JLID_CAMERA_OPENCAMERA_END",
        "JLID_CAMERA_STARTPREVIEW_BEGIN",
        "JLID_CAMERA_STARTPREVIEW_END",
    };
    private static Field[] fields = new Field[names.length];
    /**
     * Set true only after the method and all four fields resolve; any lookup failure leaves it
     * false.
     */
    private static boolean sInitBool = false;
    private static Method sLogMethod;

    static {
        try {
            Class<?> cls = Class.forName("android.util.Jlog");
            Class[] argsClass = new Class[]{int.class, String.class};
            sLogMethod = cls.getDeclaredMethod("d", argsClass);
            cls = Class.forName("android.util.JlogConstants");
            for (int i = 0; i < names.length; i++) {
                fields[i] = cls.getDeclaredField(names[i]);
            }
            sInitBool = true;
        } catch (NoSuchMethodException e) {
            Log.e("TempCameraPerformanceRadar", "NoSuchMethodException android.util.JLog Not supported~:" + e);
            sInitBool = false;
        } catch (ClassNotFoundException e) {
            Log.e("TempCameraPerformanceRadar", "ClassNotFoundException android.util.JLog Not supported~:" + e);
            sInitBool = false;
        } catch (NoSuchFieldException e) {
            Log.e("TempCameraPerformanceRadar", "NoSuchFieldException android.util.JLogConstants Not supported~:" + e);
            sInitBool = false;
        }
    }

    /**
     * Linear scan over the paired arrays; a name not in names gives null, and the report then
     * silently skips it.
     */
    private static Field getFieldByName(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (name.equals(names[i])) {
                return fields[i];
            }
        }
        return null;
    }

    /**
     * report performance jlog using reflection
     *
     * @param name  name of the field to report.
     * @param value value of the field to report.
     */
    public static void reportPerformanceRadar(String name, String value) {
        if (!sInitBool) {
            return;
        }
        try {
            Field field = getFieldByName(name);
            if (field != null) {
                // Both the field and the method are static, so null is the receiver; the field's
                // int value is the event id passed first.
                sLogMethod.invoke(null, field.getInt(null), value);
                Log.i("TempCameraPerformanceRadar", " : " + name + " , " + value);
            }
            return;
        } catch (IllegalAccessException e) {
            Log.e("TempCameraPerformanceRadar", "IllegalAccessException when reportPerformanceRadar:" + e);
        } catch (InvocationTargetException e) {
            Log.e("TempCameraPerformanceRadar", "InvocationTargetException when reportPerformanceRadar:" + e);
        } catch (IllegalArgumentException e) {
            Log.e("TempCameraPerformanceRadar", "IllegalArgumentException when reportPerformanceRadar:" + e);
        }
    }
}
