/*
 * Default answers for five customization queries, each returning false for any context.
 * HwCustCustomConfigurationUtilImpl overrides four of them to read system settings instead.
 */
package com.huawei.camera2.utils;

import android.content.Context;

public class HwCustCustomConfigurationUtil {
    public boolean isDefaultStorageLocOnPhone(Context context) { return false; }
    public boolean isDefaultPhotoResolutionMax(Context context) { return false; }
    public boolean isDefaultVideoResolutionMax(Context context) { return false; }
    public boolean isMuteIgnoreVolume(Context context) { return false; }
    public boolean isTumbnailAnimationOff(Context context) { return false; }
}
