/*
 * Keeps two separate callback lists: prepare-begin and prepare-end events go to one, and fade-out
 * animation events go to the other. Each list ignores duplicates and is copy-on-write, so it can
 * change during a notification. An effect index is also held, starting at DEFAULT_EFFECT_INDEX.
 */
package com.huawei.camera2.platform;

import com.huawei.camera2.api.platform.service.ColorEffectService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultColorEffectService implements ColorEffectService, ColorEffectService.ColorEffectCallback,
        ColorEffectService.ColorEffectFadeOutCallback {
    private static final int DEFAULT_EFFECT_INDEX = 4;
    private List<ColorEffectCallback> colorEffectCallbacks;
    private List<ColorEffectFadeOutCallback> colorEffectFadeOutCallbacks;

    /**
     * Replaced only by setEffectValueIndex().
     */
    private int effectIndex = DEFAULT_EFFECT_INDEX;

    public DefaultColorEffectService() {
        this.colorEffectCallbacks = new CopyOnWriteArrayList<>();
        this.colorEffectFadeOutCallbacks = new CopyOnWriteArrayList<>();
    }

    @Override
    public void addCallback(ColorEffectCallback callback) {
        // The two lists are independent; adding a callback here does not register it for fade-out
        // events.
        if (colorEffectCallbacks.contains(callback)) {
            return;
        }

        colorEffectCallbacks.add(callback);
    }

    @Override
    public void addFadeOutCallback(ColorEffectFadeOutCallback callback) {
        // Only callbacks added through this method hear onFadeOutAlphaAnimationBegin.
        if (colorEffectFadeOutCallbacks.contains(callback)) {
            return;
        }

        colorEffectFadeOutCallbacks.add(callback);
    }

    @Override
    public void onFadeOutAlphaAnimationBegin() {
        for (ColorEffectFadeOutCallback callback : colorEffectFadeOutCallbacks) {
            callback.onFadeOutAlphaAnimationBegin();
        }
    }

    @Override
    public void onPrepareBegin() {
        // onPrepareBegin and onPrepareEnd reach the same list, in registration order.
        for (ColorEffectCallback callback : colorEffectCallbacks) {
            callback.onPrepareBegin();
        }
    }

    @Override
    public void onPrepareEnd() {
        for (ColorEffectCallback callback : colorEffectCallbacks) {
            callback.onPrepareEnd();
        }
    }

    @Override
    public void setEffectValueIndex(int effectIndex) {
        // The index is stored as given, with no range check and no notification to callbacks.
        this.effectIndex = effectIndex;
    }
}
