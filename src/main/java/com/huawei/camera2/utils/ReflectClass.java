/*
 * Wraps one class found by name and lets callers read its static fields, call its methods and
 * build instances without naming its types at compile time. Methods and constructors are picked by
 * comparing each declared signature with the runtime types of the arguments. Calls go through
 * ReflectMethod.invokeMethod, which logs failures. Every lookup or call that fails returns null.
 */
package com.huawei.camera2.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reaches a class by name through reflection, for hidden or vendor classes the app cannot link
 * against. A class that cannot be found is logged once; every call on it then returns null.
 */
public class ReflectClass {
    private static final String TAG = "osgi NCAM_" + ReflectClass.class.getSimpleName();
    /**
     * Null when the lookup failed; each public method checks it first.
     */
    private Class<?> clazz;

    public ReflectClass(String className) {
        try {
            // Loading the class also runs its static initializer; a failure there is a
            // LinkageError and is caught along with the missing-class case.
            this.clazz = Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            Log.w(TAG, "class not found: " + className);
        }
    }

    /**
     * Package-private so that ReflectMethod can look up a single method on the same class.
     */
    Class<?> getReflectedClass() {
        return this.clazz;
    }

    /**
     * Returns the value of a static field, or null when the class or field is missing.
     */
    public Object getStaticField(String fieldName) {
        if (this.clazz == null) {
            return null;
        }
        try {
            // Looks only in this class itself, not in its superclasses.
            Field field = this.clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            // A null target works only for a static field; an instance field throws a
            // RuntimeException, which is caught below.
            return field.get(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "getStaticField " + fieldName + " failed: " + e);
            return null;
        }
    }

    /**
     * Calls the static method of this name whose parameters accept args.
     */
    public Object invokeS(String methodName, Object... args) {
        return invoke(null, methodName, args);
    }

    /**
     * Calls the method of this name whose parameters accept args on obj (null for a static
     * method). Returns the method's result, or null when it cannot be found or throws.
     */
    public Object invoke(Object obj, String methodName, Object... args) {
        Method method = findMethod(methodName, args);
        if (method == null) {
            return null;
        }
        // Refuses to call an instance method without a target, rather than letting invoke throw.
        if (obj == null && !Modifier.isStatic(method.getModifiers())) {
            return null;
        }
        return ReflectMethod.invokeMethod(method, obj, args);
    }

    /**
     * Creates an instance through the constructor whose parameters accept args.
     */
    public Object invokeCtor(Object... args) {
        if (this.clazz == null) {
            return null;
        }
        // Takes the first constructor that accepts args. When two overloads both accept them,
        // which one wins follows the order getDeclaredConstructors returns.
        for (Constructor<?> constructor : this.clazz.getDeclaredConstructors()) {
            if (accepts(constructor.getParameterTypes(), args)) {
                try {
                    constructor.setAccessible(true);
                    return constructor.newInstance(args == null ? new Object[0] : args);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    Log.w(TAG, "invokeCtor " + this.clazz.getName() + " failed: " + e);
                    return null;
                }
            }
        }
        Log.w(TAG, "no matching constructor in " + this.clazz.getName());
        return null;
    }

    private Method findMethod(String methodName, Object[] args) {
        if (this.clazz == null) {
            return null;
        }
        // Walks up from this class, so the first match wins and a subclass method is found before
        // a matching one in a superclass.
        for (Class<?> type = this.clazz; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        Log.w(TAG, "no method " + methodName + " in " + this.clazz.getName());
        return null;
    }

    /**
     * No widening is done: an Integer argument fits an int or Integer parameter but not a long
     * one. A null argument matches any parameter except a primitive.
     */
    private static boolean accepts(Class<?>[] parameterTypes, Object[] args) {
        int count = args == null ? 0 : args.length;
        if (parameterTypes.length != count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            Class<?> type = parameterTypes[i];
            Object arg = args[i];
            if (arg == null) {
                if (type.isPrimitive()) {
                    return false;
                }
            } else if (!box(type).isInstance(arg)) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        }
        // char is the only primitive left, since void never appears as a parameter type.
        return Character.class;
    }
}
