/*
 * A capture flow that does nothing: each override returns at once without using its arguments.
 * getRequestBuilder gives null and both capture methods return -1, so callers must handle a null
 * builder and a negative capture result.
 */
package com.huawei.camera2.api.internal;

import android.hardware.camera2.CaptureRequest;

import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;

import java.util.List;

public class EmptyFlow extends BaseFlow {
    @Override
    protected void onPreCaptureHandlersFinished(CaptureRequestBuilder builder) {
        return;
    }

    @Override
    public void restart() {
        return;
    }

    @Override
    public CaptureRequestBuilder getRequestBuilder() {
        return null;
    }

    @Override
    public <T> void setParameter(CaptureRequest.Key<T> key, T t) {
        return;
    }

    @Override
    public int capture(CaptureParameter captureParameter) {
        return -1;
    }

    @Override
    public int capture(List<Mode.CaptureFlow.PreCaptureHandler> handlers, CaptureParameter captureParameter) {
        return -1;
    }
}
