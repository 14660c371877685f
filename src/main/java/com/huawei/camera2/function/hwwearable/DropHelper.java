/*
 * Throttles preview frames by time and counts queued decode requests, so a caller can tell whether
 * an earlier request is still pending.
 */
package com.huawei.camera2.function.hwwearable;

class DropHelper {
    private long sampleTimeStamp = 0;
    private long mMessageCount = 0;

    public void addMessageCount() {
        mMessageCount = mMessageCount + 1;
    }

    public void clearOver() {
        mMessageCount = 0;
    }

    public boolean dropFrame(long now) {
        // The first call only records the sample time and lets the frame pass, so a timestamp of 0
        // counts as unset.
        if (0 == sampleTimeStamp) {
            sampleTimeStamp = now;
            return false;
        }

        // let at most one frame through every 160 ms
        if (now - sampleTimeStamp > 160L) {
            sampleTimeStamp = now;
            return false;
        }
        return true;
    }

    public boolean needClearMessageQueue() {
        // True as soon as one request is still pending.
        return mMessageCount >= 1;

    }

    public void removeMessageCount() {
        if (mMessageCount > 0) {
            mMessageCount = mMessageCount - 1;
        }

    }
}
