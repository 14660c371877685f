/*
 * A default photo resolution index hook that returns 0 for any size list, context or camera.
 */
package com.huawei.camera2.function.resolution;

import android.content.Context;
import android.util.Size;

import java.util.List;

public class HwCustPhotoResolutionExtension {

    public int getDefaultPhotoResolutionIndex(List<Size> sizeList, Context context, boolean isFrontCamera) {
        return 0;
    }

}
