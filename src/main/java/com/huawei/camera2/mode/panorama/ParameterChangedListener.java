/*
 * Single-method callback interface that receives a class and a string.
 */
package com.huawei.camera2.mode.panorama;

public interface ParameterChangedListener {
    void onParameterChanged(Class cls, String str);
}
