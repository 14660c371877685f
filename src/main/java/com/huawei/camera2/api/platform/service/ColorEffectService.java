/*
 * Selects a color effect by index, and tells registered callbacks when preparation begins and ends
 * and, through a separate callback list, when a fade-out alpha animation begins.
 */
package com.huawei.camera2.api.platform.service;

public interface ColorEffectService {

    void addCallback(ColorEffectCallback callback);

    void setEffectValueIndex(int index);

    interface ColorEffectCallback {
        void onPrepareBegin();

        void onPrepareEnd();
    }

    void addFadeOutCallback(ColorEffectFadeOutCallback fadeOutCallback);

    interface ColorEffectFadeOutCallback {

        void onFadeOutAlphaAnimationBegin();
    }
}
