package com.huawei.camera2.platform;

import com.huawei.camera2.api.platform.service.CountDownService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Relays countdown start and stop to callbacks. It remembers whether a countdown is running so
 * that callbacks registering late still hear about the start.
 */
public class DefaultCountDownService implements CountDownService, CountDownService.CountDownCallback {
    // when callback was added after onCountDownStart, make up to call it.
    private boolean bCountDownStart;
    private int mCameraType;

    private List<CountDownService.CountDownCallback> callbackList = new CopyOnWriteArrayList<>();

    public DefaultCountDownService() {
        bCountDownStart = false;
        // Stays -1 until the first onCountDownStart. The replay in addCallback only happens after
        // that call, so callbacks never receive -1 from it.
        mCameraType = -1;
    }

    @Override
    public void addCallback(CountDownService.CountDownCallback callback) {
        if (callbackList.contains(callback)) {
            return;
        }

        callbackList.add(callback);
        // countdown start before listener was added, add it up.
        if (bCountDownStart) {
            callback.onCountDownStart(mCameraType);
        }
    }

    /**
     * <br> 功能简述:通知countdown开始
     * <br> 功能详细描述:
     *
     * @param cameraType 前后摄类型
     */
    public void onCountDownStart(int cameraType) {
        // The flag and type are set before notifying. A callback registered during the loop gets
        // the start once, by replay, because the loop runs over a snapshot.
        bCountDownStart = true;
        mCameraType = cameraType;
        for (CountDownService.CountDownCallback callback : callbackList) {
            callback.onCountDownStart(mCameraType);
        }
    }

    /**
     * <br> 功能简述:通知countdown停止
     * <br> 功能详细描述:
     *
     * @param cameraType 前后摄类型
     */
    public void onCountDownStop(int cameraType) {
        // Clears the flag so callbacks added after the stop get no replay. mCameraType keeps its
        // last value.
        bCountDownStart = false;
        for (CountDownService.CountDownCallback callback : callbackList) {
            callback.onCountDownStop(cameraType);
        }
    }

    @Override
    public void removeCallback(CountDownService.CountDownCallback callback) {
        callbackList.remove(callback);
    }
}
