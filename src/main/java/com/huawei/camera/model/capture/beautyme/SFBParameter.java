/*
 * Plain mutable holder of five beauty values and five matching progress values, all starting at 0.
 * BeautyMeImpl returns one from a native read, or a fresh one left at its defaults, and passes one
 * into its write and frame-processing calls.
 */
package com.huawei.camera.model.capture.beautyme;

/**
 * Beauty parameters: skin smoothing ratio, skin toning
 * ratio, eye enlargement ratio, eye enhancement ratio and
 * face slimming ratio, each with a progress value.
 */
public class SFBParameter {
    /**
     * Each ratio pairs with a Progress field below. The setters store any int, including negative
     * ones, with no range check, so the valid ranges are set by callers and native code.
     */
    private int smoothingRatio = 0;
    private int skinToningRatio = 0;
    private int eyeEnlargmentRatio = 0;
    private int eyeEnhancementRatio = 0;
    private int faceSlimmingRatio = 0;
    /**
     * Progress values are stored apart from the ratios, and nothing here keeps a pair in step;
     * changing one leaves its partner as it was.
     */
    private int smoothingRatioProgress = 0;
    private int skinToningRatioProgress = 0;
    private int eyeEnlargmentRatioProgress = 0;
    private int eyeEnhancementRatioProgress = 0;
    private int faceSlimmingRatioProgress = 0;

    public int getEyeEnhancementRatio() {
        return this.eyeEnhancementRatio;
    }

    public int getEyeEnhancementRatioProgress() {
        return this.eyeEnhancementRatioProgress;
    }

    public int getEyeEnlargmentRatio() {
        return this.eyeEnlargmentRatio;
    }

    public int getEyeEnlargmentRatioProgress() {
        return this.eyeEnlargmentRatioProgress;
    }

    public int getFaceSlimmingRatio() {
        return this.faceSlimmingRatio;
    }

    public int getFaceSlimmingRatioProgress() {
        return this.faceSlimmingRatioProgress;
    }

    public int getSkinToningRatio() {
        return this.skinToningRatio;
    }

    public int getSkinToningRatioProgress() {
        return this.skinToningRatioProgress;
    }

    public int getSmoothingRatio() {
        return this.smoothingRatio;
    }

    public int getSmoothingRatioProgress() {
        return this.smoothingRatioProgress;
    }

    /**
     * Setters only store values; nothing reaches native code until the object is passed to
     * saveSFBParameter or setSFBParameter.
     */
    public void setEyeEnhancementRatio(int eyeEnhancementRatio) {
        this.eyeEnhancementRatio = eyeEnhancementRatio;
    }

    public void setEyeEnhancementRatioProgress(int eyeEnhancementRatioProgress) {
        this.eyeEnhancementRatioProgress = eyeEnhancementRatioProgress;
    }

    public void setEyeEnlargmentRatio(int eyeEnlargmentRatio) {
        this.eyeEnlargmentRatio = eyeEnlargmentRatio;
    }

    public void setEyeEnlargmentRatioProgress(int eyeEnlargmentRatioProgress) {
        this.eyeEnlargmentRatioProgress = eyeEnlargmentRatioProgress;
    }

    public void setFaceSlimmingRatio(int faceSlimmingRatio) {
        this.faceSlimmingRatio = faceSlimmingRatio;
    }

    public void setFaceSlimmingRatioProgress(int faceSlimmingRatioProgress) {
        this.faceSlimmingRatioProgress = faceSlimmingRatioProgress;
    }

    public void setSkinToningRatio(int skinToningRatio) {
        this.skinToningRatio = skinToningRatio;
    }

    public void setSkinToningRatioProgress(int skinToningRatioProgress) {
        this.skinToningRatioProgress = skinToningRatioProgress;
    }

    public void setSmoothingRatio(int smoothingRatio) {
        this.smoothingRatio = smoothingRatio;
    }

    public void setSmoothingRatioProgress(int smoothingRatioProgress) {
        this.smoothingRatioProgress = smoothingRatioProgress;
    }

    /**
     * Prints only the five ratios, so two objects that differ only in progress values print the
     * same; defaults give
     * smoothingRatio:0,skinToningRatio:0,eyeEnlargmentRatio:0,eyeEnhancementRatio:0,faceSlimmingRatio:0.
     */
    @Override
    public String toString() {
        return String.format("smoothingRatio:%d,skinToningRatio:%d,eyeEnlargmentRatio:%d,eyeEnhancementRatio:%d,faceSlimmingRatio:%d", new Object[]{Integer.valueOf(this.smoothingRatio), Integer.valueOf(this.skinToningRatio), Integer.valueOf(this.eyeEnlargmentRatio), Integer.valueOf(this.eyeEnhancementRatio), Integer.valueOf(this.faceSlimmingRatio)});
    }
}
