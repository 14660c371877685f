package com.huawei.camera2.api.builtin;

/**
 * Entry point that receives the register through which every built-in plugin is added.
 */
public interface BuiltinPluginActivator {
    
    /**
     * start all builtin plug-ins here.
     * @param register builtin plugins register
     */
    void start(BuiltinPluginRegister register);

}
