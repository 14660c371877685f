/*
 * Collects speed samples into a 20-slot buffer. Once the buffer is full, each new sample first
 * averages all 20 slots into mArrayageSpeed, which is only logged, and then overwrites slot 0.
 */
package com.huawei.camera2.function.hwwearable;

import com.huawei.camera2.utils.Log;

class StaticHelper {
    private int count = 0;
    private float[] mArray;
    private float mArrayageSpeed = 0.0f;

    public StaticHelper() {
        mArray = new float[20];
        count = 0;
    }

    public void addNumber(float speed) {
        if (count < 20) {
            mArray[count] = speed;
            count++;
            return;
        }

        float allcount = 0.0f;
        for (int i = 0; i < 20; i++) {
            allcount += mArray[i];
        }

        mArrayageSpeed = allcount / 20;

        mArray[0] = speed;
        count++;
        Log.v("StaticHelper", "## arrayage speed is " + mArrayageSpeed);
        return;
    }
}
