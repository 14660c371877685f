package com.huawei.camera2.platform;

import android.graphics.Point;
import android.hardware.camera2.params.MeteringRectangle;

import com.huawei.camera2.api.platform.service.ExecutorBinder;
import com.huawei.camera2.api.platform.service.FocusExecutor;
import com.huawei.camera2.api.platform.service.FocusService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <br> 功能简述: 对焦服务 处理对焦请求 <br> 功能详细描述:
 */
public class DefaultFocusService implements FocusService, FocusService.FocusStateCallback, ExecutorBinder<FocusExecutor> {
    /**
     * Copy-on-write, so callbacks can be added or removed while an event is being delivered. The
     * loop keeps the snapshot it started with.
     */
    private List<FocusService.FocusStateCallback> stateCallbacks = new CopyOnWriteArrayList<>();
    private FocusExecutor executor = null;

    /**
     * 添加对焦状态回调
     *
     * @param callback 回调
     */
    public void addStateCallback(FocusService.FocusStateCallback callback) {
        if (stateCallbacks.contains(callback)) {
            return;
        }
        stateCallbacks.add(callback);
    }

    /**
     * <br> 功能简述:自动对焦
     * <br> 功能详细描述:
     *
     *
     * @param point 坐标点
     * @param stateCallback 自动对焦开始的回调
     * @return true  开始自动对焦成功
     */
    public boolean autoFocus(final Point point, FocusService.FocusStateCallback stateCallback) {
        // Returns false without calling stateCallback when no executor is bound.
        if (executor == null) {
            return false;
        }
        // stateCallback goes straight to the executor. It is not added to stateCallbacks, so it
        // gets no later broadcast events.
        return executor.autoFocus(point, stateCallback);
    }

    @Override
    public void bindExecutor(FocusExecutor executor) {
        // Replaces any earlier executor without telling it. Registered state callbacks are kept.
        this.executor = executor;
    }

    /**
     * <br> 功能简述: 不可解锁时是否使能检测
     * <br> 功能详细描述:
     *
     * @param enable true:使能  false:不使能
     * @return true:成功  false:失败
     */
    public boolean enableDetectingWhenNotUnlockable(boolean enable) {
        if (executor == null) {
            return false;
        }
        return executor.enableDetectingWhenNotUnlockable(enable);
    }

    /**
     * <br> 功能简述: 触屏对焦后是否解锁
     * <br> 功能详细描述:触屏对焦(TAF)后是否自动恢复CAF
     *
     * @param enable 触屏对焦后是否自动恢复CAF
     * @return true:成功 false:失败
     */
    public boolean enableUnlockAfterTouchFocus(boolean enable) {
        if (executor == null) {
            return false;
        }
        return executor.enableUnlockAfterTouchFocus(enable);
    }

    /**
     * <br> 功能简述: 退出当前对焦模式
     * <br> 功能详细描述:
     *
     * @return true:成功 false:失败
     */
    public boolean exitCurrentFocusMode() {
        if (executor == null) {
            return false;
        }
        return executor.exitCurrentFocusMode();
    }

    /**
     * <br> 功能简述:隐藏对焦指示框
     * <br> 功能详细描述:
     *
     * @return true:隐藏成功 false：隐藏失败
     */
    public boolean hideIndicator() {
        if (executor == null) {
            return false;
        }
        return executor.hideIndicator();
    }

    /**
     * <br> 功能简述:锁定对焦
     * <br> 功能详细描述:
     *
     * @return true:锁定成功 false:锁定失败
     */
    public boolean lockFocus() {
        if (executor == null) {
            return false;
        }
        return executor.lockFocus();
    }

    @Override
    public void onEnterMeteringSeparate(boolean isFocusLocked) {
        // Each event goes to every callback in registration order. A callback that throws stops
        // delivery to the ones after it.
        for (FocusService.FocusStateCallback stateCallback : stateCallbacks) {
            stateCallback.onEnterMeteringSeparate(isFocusLocked);
        }
    }

    @Override
    public void onFocusModeChanged(FocusService.FocusMode mode) {
        for (FocusService.FocusStateCallback stateCallback : stateCallbacks) {
            stateCallback.onFocusModeChanged(mode);
        }
    }

    @Override
    public boolean onFocused(boolean success, boolean lock) {
        // Every callback is asked, with no early exit. All run even after one returns true, and
        // the result is true if any of them returned true.
        boolean bHaveFocused = false;
        for (FocusService.FocusStateCallback stateCallback : stateCallbacks) {
            if (stateCallback.onFocused(success, lock)) {
                bHaveFocused = true;
            }
        }
        return bHaveFocused;
    }

    @Override
    public void onManualFocusDistanceChanged(float dioptre) {
        for (FocusService.FocusStateCallback stateCallback : stateCallbacks) {
            stateCallback.onManualFocusDistanceChanged(dioptre);
        }
    }

    @Override
    public void onStart(Point point, boolean lock) {
        for (FocusService.FocusStateCallback stateCallback : stateCallbacks) {
            stateCallback.onStart(point, lock);
        }
    }

    @Override
    public void onUnLocked() {
        for (FocusService.FocusStateCallback stateCallback : stateCallbacks) {
            stateCallback.onUnLocked();
        }
    }

    /**
     * <br> 功能简述: 移除对焦状态回调
     * <br> 功能详细描述:
     *
     * @param callback 回调
     */
    public void removeStateCallback(FocusService.FocusStateCallback callback) {
        stateCallbacks.remove(callback);
    }

    /**
     * <br> 功能简述: 设置CAF区域
     * <br> 功能详细描述:
     *
     * @param rectangle 区域
     * @return true:设置成功 false:设置失败
     */
    public boolean setCafRegion(MeteringRectangle rectangle) {
        if (executor == null) {
            return false;
        }
        return executor.setCafRegion(rectangle);
    }

    /**
     * <br> 功能简述: 设置对焦距离
     * <br> 功能详细描述:
     *
     * @param distance 对焦距离
     * @return true:设置成功 false:设置失败
     */
    public boolean setFocusDistance(float distance) {
        if (executor == null) {
            return false;
        }
        return executor.setFocusDistance(distance);
    }

    /**
     * <br> 功能简述: 设置对焦模式
     * <br> 功能详细描述:
     *
     * @param focusMode 对焦模式
     * @param exitType 退出的方式
     * @param listener 退出监听
     * @return true:设置成功 false:设置失败
     */
    public boolean setFocusMode(FocusService.FocusMode focusMode,
            FocusService.ExitType exitType,
            final FocusService.OnExitListener listener) {
        if (executor == null) {
            return false;
        }
        return executor.setFocusMode(focusMode, exitType, listener);
    }

    /**
     * <br> 功能简述: 设置TAF区域
     * <br> 功能详细描述:
     *
     * @param rectangle 区域
     * @return true:设置成功 false:设置失败
     */
    public boolean setTafRegion(MeteringRectangle rectangle) {
        if (executor == null) {
            return false;
        }
        return executor.setTafRegion(rectangle);
    }

    /**
     * <br> 功能简述: 设置是否可以解锁
     * <br> 功能详细描述:
     *
     * @param unlockable true:可以解锁 false:不可以解锁
     * @return true:设置成功 false:设置失败
     */
    public boolean setUnlockable(boolean unlockable) {
        if (executor == null) {
            return false;
        }
        return executor.setUnlockable(unlockable);
    }

    /**
     * <br> 功能简述: 展示持续对焦指示器
     * <br> 功能详细描述:
     *
     * @param enable true:展示 false:不展示
     * @return true: 成功 false:失败
     */
    public boolean showCafIndicator(boolean enable) {
        if (executor == null) {
            return false;
        }
        return executor.showCafIndicator(enable);
    }

    /**
     * <br> 功能简述: 指定点展示对焦指示器
     * <br> 功能详细描述:
     *
     * @param point 点
     * @param autoHide 是否自动隐藏
     * @return true:成功 false:失败
     */
    public boolean showIndicatorAt(Point point, boolean autoHide) {
        if (executor == null) {
            return false;
        }
        return executor.showIndicatorAt(point, autoHide);
    }

    @Override
    public void unbindExecutor() {
        // From here on, every command returns false until bindExecutor is called again. State
        // callbacks stay registered.
        executor = null;
    }

    /**
     * <br> 功能简述: 解除锁定
     * <br> 功能详细描述:
     *
     * @param effectiveDelay 有效的时间
     * @return true:成功 false:失败
     */
    public boolean unlockFocus(long effectiveDelay) {
        if (executor == null) {
            return false;
        }
        // effectiveDelay is passed on unchanged; this class sets no unit or range for it.
        return executor.unlockFocus(effectiveDelay);
    }

    @Override
    public boolean unlockFocusAsTaf(long effectiveDelay) {
        // Same guard as unlockFocus; only the executor method differs.
        if (executor == null) {
            return false;
        }
        return executor.unlockFocusAsTaf(effectiveDelay);
    }

}
