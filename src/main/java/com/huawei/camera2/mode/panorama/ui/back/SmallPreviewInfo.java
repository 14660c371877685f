/*
 * Value holder for a small preview's placement and look: its offset, size, translation, scale,
 * alpha and whether it should be shown, all fixed by the one constructor.
 */
package com.huawei.camera2.mode.panorama.ui.back;

public class SmallPreviewInfo {
    /**
     * Starts false, but the constructor always overwrites it with needShow.
     */
    private boolean mNeedShow = false;
    private int mSmallPreviewDeltaX;
    private int mSmallPreviewDeltaY;
    private int mSmallPreviewWidth;
    private int mSmallPreviewHeight;
    private float mTranslateX;
    private float mTranslateY;
    private float mScaleX;
    private float mScaleY;
    private float mAlpha;

    /**
     * Takes every field at once and there are no setters, so an instance keeps these values for
     * its lifetime.
     */
    public SmallPreviewInfo(int smallPreviewDeltaX, int smallPreviewDeltaY, int smallPreviewWidth,
                            int smallPreviewHeight, float translateX, float translateY, float scaleX, float scaleY,
                            float alpha, boolean needShow) {
        mSmallPreviewDeltaX = smallPreviewDeltaX;
        mSmallPreviewDeltaY = smallPreviewDeltaY;
        mSmallPreviewWidth = smallPreviewWidth;
        mSmallPreviewHeight = smallPreviewHeight;
        mTranslateX = translateX;
        mTranslateY = translateY;
        mScaleX = scaleX;
        mScaleY = scaleY;
        mAlpha = alpha;
        mNeedShow = needShow;
    }
}
