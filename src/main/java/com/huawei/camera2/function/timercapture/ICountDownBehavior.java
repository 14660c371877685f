/*
 * Hooks a countdown calls when it is prepared and when it finishes.
 */
package com.huawei.camera2.function.timercapture;

import com.huawei.camera2.api.plugin.core.Promise;

public interface ICountDownBehavior
{
    public void prepareCountDown();

    public void onCountDownFinished(Promise timerHandlerPromise);

}
