/*
 * Picks the default photo size index from a customized aspect ratio held in the system settings,
 * with separate keys for the front and back camera. The setting is read as "width:height", and the
 * first size in the list whose ratio is close to it wins. Any missing input, missing setting or
 * unmatched ratio gives index 0.
 */
package com.huawei.camera2.function.resolution;

import android.content.Context;
import android.provider.Settings;
import android.util.Size;

import com.huawei.camera2.utils.SizeUtil;

import java.util.List;

public class HwCustPhotoResolutionExtensionImpl extends HwCustPhotoResolutionExtension {
    private static final double RATIO_TOLERANCE = 0.05d;

    @Override
    public int getDefaultPhotoResolutionIndex(List<Size> sizes, Context context, boolean isFront) {
        if (sizes == null || context == null) {
            return 0;
        }
        String targetStr = null;
        if (isFront) {
            targetStr = Settings.System.getString(context.getContentResolver(), "photo_frontsize_cust");
        } else {
            targetStr = Settings.System.getString(context.getContentResolver(), "photo_backsize_cust");
        }
        // The customized value is an aspect ratio in the form "width:height".
        if (targetStr != null && targetStr.contains(":")) {
            String widthStr = targetStr.substring(0, targetStr.indexOf(":")).trim();
            String heightStr = targetStr.substring(targetStr.indexOf(":") + 1).trim();
            // A height of "0" is skipped so the ratio below never divides by zero.
            if (!"0".equals(heightStr)) {
                double destWidth = Double.valueOf(widthStr).doubleValue();
                double destHeight = Double.valueOf(heightStr).doubleValue();
                double targetRatio = destWidth / destHeight;
                for (int i = 0; i < sizes.size(); i++) {
                    // Example: "16:9" gives targetRatio 1.778, so the first size whose SizeUtil
                    // ratio lies strictly between 1.728 and 1.828 is returned.
                    if (Math.abs(SizeUtil.convertSizeToRatio(sizes.get(i)) - targetRatio) < RATIO_TOLERANCE) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }
}
