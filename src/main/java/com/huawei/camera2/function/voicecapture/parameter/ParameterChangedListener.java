/*
 * Callback for a voice capture setting whose stored value was written.
 */
package com.huawei.camera2.function.voicecapture.parameter;

public interface ParameterChangedListener {

    void  onParameterChanged(String key,String value);
}
