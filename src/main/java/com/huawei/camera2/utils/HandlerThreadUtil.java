package com.huawei.camera2.utils;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * Class HandlerThreadUtil is for the get HandlerThread's Looper
 */
public class HandlerThreadUtil {
    private static HandlerThread mHanderThread = null;

    /**
     * Get the Looper of the shared HandlerThread, starting the thread on first use.
     * @return the HandlerThread Looper
     */
    public static Looper getLooper() {
        // The thread is started lazily under the class lock, so every caller shares one thread,
        // which is never quit. getLooper waits until the thread's looper is ready.
        synchronized (HandlerThreadUtil.class) {
            if (mHanderThread == null) {
                mHanderThread = new HandlerThread("HandlerThreadUtil");
                mHanderThread.start();
            }
            return mHanderThread.getLooper();
        }
    }
}
