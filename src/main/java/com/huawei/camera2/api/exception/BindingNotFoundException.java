package com.huawei.camera2.api.exception;

/**
 * class description: thrown when there is no available binding class
 */
public class BindingNotFoundException extends RuntimeException {

    /**
     * Creates the exception for a class that has no binding.
     *
     * @param clazz the class without binding
     */
    public <T> BindingNotFoundException(Class<T> clazz) {
    }

}
