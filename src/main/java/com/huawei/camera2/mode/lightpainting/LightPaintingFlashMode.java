/*
 * Holds one flash option, pairing its mode key with an icon, description and countdown time that
 * are set only in the constructor and read through getters.
 */
package com.huawei.camera2.mode.lightpainting;

import android.graphics.drawable.Drawable;

public class LightPaintingFlashMode {
  private FlashMode flashMode;
  private String desc;
  private Drawable icon;
  private int countDownTime;

  /**
   * Option keys only; the timing for each comes from the countDownTime passed with the instance,
   * not from the enum.
   */
  public enum FlashMode {
    off, manual, five, ten, fifteen
  }

  public LightPaintingFlashMode(FlashMode flashMode, Drawable icon, String desc, int countDownTime) {
    this.flashMode = flashMode;
    this.icon = icon;
    this.desc = desc;
    this.countDownTime = countDownTime;
  }

  public FlashMode getFlashMode() {
    return flashMode;
  }

  public Drawable getIcon() {
    return icon;
  }

  public String getDesc() {
    return desc;
  }

  public int getCountDownTime() {
    return countDownTime;
  }
}
