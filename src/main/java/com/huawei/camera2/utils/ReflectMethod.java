/*
 * Resolves a method once, in the constructor, by searching the class and then each superclass for
 * an exact parameter-type match, and keeps it for repeated calls. invokeMethod is shared with
 * ReflectClass and turns a thrown or failed call into a logged null.
 */
package com.huawei.camera2.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One method, looked up once by name and parameter types on a ReflectClass. When the class or
 * method is missing, the lookup is logged and every invoke returns null.
 */
public class ReflectMethod {
    private static final String TAG = "osgi NCAM_" + ReflectMethod.class.getSimpleName();
    private Method method;

    public ReflectMethod(ReflectClass reflectClass, String methodName, Class<?>... parameterTypes) {
        // A missing class returns quietly, because ReflectClass has already logged it.
        Class<?> clazz = reflectClass == null ? null : reflectClass.getReflectedClass();
        if (clazz == null) {
            return;
        }
        for (Class<?> type = clazz; type != null && this.method == null; type = type.getSuperclass()) {
            try {
                // Matches parameter types exactly, unlike ReflectClass, which accepts any
                // arguments whose types fit.
                this.method = type.getDeclaredMethod(methodName, parameterTypes);
                this.method.setAccessible(true);
            } catch (NoSuchMethodException e) {
                // Keeps looking in the superclass.
            } catch (RuntimeException | LinkageError e) {
                // Other lookup failures end the search and leave the method null.
                break;
            }
        }
        if (this.method == null) {
            Log.w(TAG, "no method " + methodName + " in " + clazz.getName());
        }
    }

    /**
     * Calls the method on obj; returns its result, or null when it is missing or throws.
     */
    public Object invoke(Object obj, Object... args) {
        if (this.method == null) {
            return null;
        }
        return invokeMethod(this.method, obj, args);
    }

    /**
     * Calls the method as a static method.
     */
    public Object invokeS(Object... args) {
        return invoke(null, args);
    }

    static Object invokeMethod(Method method, Object obj, Object[] args) {
        try {
            // A null args array becomes an empty one, as a method without parameters needs.
            return method.invoke(obj, args == null ? new Object[0] : args);
        } catch (InvocationTargetException e) {
            // Logs the exception the method itself threw rather than the wrapper around it.
            Log.w(TAG, "invoke " + method.getName() + " threw: " + e.getCause());
        } catch (IllegalAccessException | RuntimeException e) {
            Log.w(TAG, "invoke " + method.getName() + " failed: " + e);
        }
        return null;
    }
}
