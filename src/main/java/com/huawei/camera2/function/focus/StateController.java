/*
 * Focus state callback that is also told when pre-capture finishes and can switch to a given
 * BaseState.
 */
package com.huawei.camera2.function.focus;

import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.function.focus.operation.focus.state.BaseState;

public interface StateController extends FocusService.FocusStateCallback {
    void onPreCaptureFinish();

    void switchState(BaseState baseState);
}
