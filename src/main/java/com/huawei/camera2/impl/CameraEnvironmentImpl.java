package com.huawei.camera2.impl;

import com.huawei.camera2.api.exception.BindingNotFoundException;
import com.huawei.camera2.api.platform.CameraEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * CameraEnvironment implementation.
 */
public class CameraEnvironmentImpl implements CameraEnvironment {
    /**
     * Keyed by the exact Class given to bind, so a lookup by a subclass or interface does not find
     * the entry.
     */
    private Map<Class, Object> env = new HashMap<>();

    /**
     * bind relation between typeClazz and object
     *
     * @param typeClazz: used for key.To identify object type.
     * @param object: bound object
     * @param <T> object type
     */
    public <T> void bind(Class<T> typeClazz, T object) {
        // Binding the same class again replaces the earlier object.
        env.put(typeClazz, object);
    }

    /**
     * get object from environment
     *
     * @param typeClazz get stored environment object
     * @param <T> object type
     * @return environment object
     */
    @Override
    public <T> T get(Class<T> typeClazz) {
        // This checks containsKey rather than null, so a class bound to null returns null instead
        // of throwing.
        if (env.containsKey(typeClazz)) {
            return (T) env.get(typeClazz);
        }

        throw new BindingNotFoundException(typeClazz);
    }

}
