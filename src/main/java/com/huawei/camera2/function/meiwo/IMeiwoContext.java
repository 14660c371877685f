/*
 * Host services the meiwo views and commander depend on: camera facing and orientation, one-frame
 * preview capture, capture-request parameters, stored state and switch parameters, UI access,
 * toasts, key-event forwarding and the switch to front beauty.
 */
package com.huawei.camera2.function.meiwo;

import android.content.Context;
import android.hardware.camera2.CaptureRequest;
import android.util.Size;

import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.utils.PluginContext;

public interface IMeiwoContext {
    void capturePreview(IMeiwoCaptureCallback callback);

    BeautyMeCommand getCommander();

    Context getContext();

    int getOrientation();

    PluginContext getPluginContext();

    Size getPreviewSize();

    BeautyMeStateParameter getStateParameter();

    MeiwoSwitchParameter getSwitchParameter();

    UIController getUIController();

    boolean isFrontCamera();

    void setEventCallback(IMeiwoEventCallback eventCallback);

    <T> void setParameter(CaptureRequest.Key<T> key, T value);

    void showToast(int resId, int duration);

    void switch2FrontBeauty();
}
