package com.huawei.camera2.mode.panorama.ui.front;

/**
 * Describes one arrow animation: which arrow plays, and how many extra passes follow the first.
 */
public class AnimationInfo {
    private boolean mShowLeft;
    private int mRepeatCount;

    public AnimationInfo(boolean showLeft, int repeatCount) {
        mShowLeft = showLeft;
        mRepeatCount = repeatCount;
    }

    /**
     * get RepeatCount
     *
     * @return RepeatCount
     */
    public int getRepeatCount() {
        return mRepeatCount;
    }

    /**
     * whether to show the left animation
     *
     * @return show left animation
     */
    public boolean showLeftAnimation() {
        return mShowLeft;
    }
}
