/*
 * Stand-in for the phone's clock under android.os.ConditionVariable's timed block: on a phone the
 * clock runs while a thread waits, so block(timeout) ends after its time. The host's clock moves
 * only as the main looper is run, so a timed block on the main thread would wait for ever; here
 * the wait is timed in real time, as the app's threads run.
 */
package com.huawei.camera.host;

import android.os.ConditionVariable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = ConditionVariable.class)
public class ShadowHardwareConditionVariable {
    @RealObject
    private ConditionVariable realCondition;

    @Implementation
    protected boolean block(long timeoutMs) {
        if (timeoutMs == 0) {
            realCondition.block();
            return true;
        }
        synchronized (realCondition) {
            // The deadline comes from System.nanoTime rather than from Android's SystemClock,
            // which Robolectric holds still, so the wait ends after its time even on the main
            // thread.
            long now = System.nanoTime() / 1000000;
            long end = now + timeoutMs;
            while (!isOpen() && now < end) {
                try {
                    realCondition.wait(end - now);
                } catch (InterruptedException e) {
                    // As on a phone, the wait goes on until its time.
                }
                now = System.nanoTime() / 1000000;
            }
            return isOpen();
        }
    }

    private boolean isOpen() {
        return ReflectionHelpers.<Boolean>getField(realCondition, "mCondition");
    }
}
