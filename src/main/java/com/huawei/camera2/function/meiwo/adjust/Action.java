package com.huawei.camera2.function.meiwo.adjust;

/**
 * Class for image beauty type
 */
public class Action {

    /**
     * The progress is on the 0–255 parameter scale, not in SeekBar steps. AdjustView clamps it
     * into that range only when it positions the thumb.
     */
    private int mNameRes;
    private int mThumbRes;
    private int mProgress;

    /**
     * Constructor for Action
     * param nameRes the resource index of type
     * param thumbRes the resource index of adjust thumb
     * param progress the init progress of SeekBar
     */
    public Action(int nameRes, int thumbRes, int progress) {
        mNameRes = nameRes;
        mThumbRes = thumbRes;
        mProgress = progress;
    }

    public int getNameRes() {
        return mNameRes;
    }

    public int getProgress() {
        return mProgress;
    }

    public int getThumbRes() {
        return mThumbRes;
    }
}
