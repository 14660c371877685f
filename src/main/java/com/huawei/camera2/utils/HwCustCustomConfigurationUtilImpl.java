/*
 * Answers customization queries by reading string values from Settings.System and comparing them
 * with fixed literals. A missing setting reads as null, and every query then returns false.
 * isTumbnailAnimationOff is not overridden, so it keeps the base class's false.
 */
package com.huawei.camera2.utils;

import android.content.Context;
import android.provider.Settings.System;

public class HwCustCustomConfigurationUtilImpl extends HwCustCustomConfigurationUtil {
    @Override
    public boolean isDefaultStorageLocOnPhone(Context context) {
        // Calling equals on the literal rather than on the setting means a null storageLoc yields
        // false instead of throwing.
        String storageLocOnPhone = "phone";
        String storageLoc = System.getString(context.getContentResolver(), "hw_default_camera_save_loc");
        return storageLocOnPhone.equals(storageLoc);
    }

    @Override
    public boolean isDefaultPhotoResolutionMax(Context context) {
        String photoMax = "true";
        String photoDefault = System.getString(context.getContentResolver(), "hw_default_max_photo_resolution");
        // The explicit null check gives the same result as the literal-first equals above: an
        // absent setting means "not max". Only the exact, case-sensitive string "true" enables it,
        // so values like "TRUE" or "1" read as false.
        if (photoDefault == null) {
            return false;
        }
        return photoDefault.equals(photoMax);
    }

    @Override
    public boolean isDefaultVideoResolutionMax(Context context) {
        String videoMax = "true";
        String videoDefault = System.getString(context.getContentResolver(), "hw_default_max_video_resolution");
        if (videoDefault == null) {
            return false;
        }
        return videoDefault.equals(videoMax);
    }

    @Override
    public boolean isMuteIgnoreVolume(Context context) {
        String muteIgnoreVolume = "true";
        String muteIgnoreVolumeDefault = System.getString(context.getContentResolver(), "isMuteIgnoreVolume");
        if (muteIgnoreVolumeDefault == null) {
            return false;
        }
        return muteIgnoreVolumeDefault.equals(muteIgnoreVolume);
    }

}
