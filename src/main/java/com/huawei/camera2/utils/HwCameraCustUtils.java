package com.huawei.camera2.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Encapsulation functions related to CustUtils
 */
public class HwCameraCustUtils {
    private static final String TAG = "osgi NCAM_" + HwCameraCustUtils.class.getSimpleName();
    // Get the class of HwCustUtils
    private static Class<?> mClass = null;
    // Get the methods of class HwCustUtils
    private static Method[] mMethodList = null;

    /*
     * Initialize the method list.
     */
    static {
        try {
            Log.i(TAG, "Initialize HwCustUtils methods list.");
            // This lookup runs once at class load. If it fails, mMethodList stays null and every
            // reflective call returns null.
            mClass = Class.forName("com.huawei.cust.HwCustUtils");
            mMethodList = mClass.getMethods();
        } catch (ClassNotFoundException classNotFoundEx) {
            Log.e(TAG, "Initialize HwCustUtils methods list failed, ClassNotFoundException");
        } catch (Exception exp) {
            Log.e(TAG, "Initialize HwCustUtils methods list failed.");
        }
    }

    /**
     * Calls createObj of HwCustUtils through reflection.
     *
     * @param cls The class
     * @param args Input parameters
     * @return the created object, or null if the call fails
     */
    public static Object createObj(Class<?> cls, Object... args) {
        return reflectInvokeS("createObj", cls, args);
    }

    private static Method findMethod(String name) {
        if (mMethodList == null) {
            return null;
        }

        int listSize = mMethodList.length;
        for (int i = 0; i < listSize; i++) {
            // Matching is by name only, so the first public method with that name is used whatever
            // its parameter types.
            if (mMethodList[i].getName().equals(name)) {
                return mMethodList[i];
            }
        }

        Log.e(TAG, "Can't findMethod method: " + name);
        return null;
    }

    private static Object reflectInvokeS(String methodName, Object... args) {
        Method method = findMethod(methodName);
        if (method == null) {
            return null;
        }

        try {
            // The args array is spread as the call's parameters, so createObj receives cls and the
            // caller's argument array as two parameters. Exceptions other than the two caught
            // below, such as IllegalArgumentException, reach the caller.
            return method.invoke(mClass, args);
        } catch (IllegalAccessException e) {
            Log.e(TAG, String.format("reflectInvoke(%s) IllegalAccessException", methodName));
        } catch (InvocationTargetException e) {
            Log.e(TAG, String.format("reflectInvoke(%s) InvocationTargetException", methodName));
        }

        return null;
    }
}
