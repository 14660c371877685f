/*
 * Switches the camera's image post-process mode on or off through a vendor request key, and
 * reports whether the camera advertises that feature. Each switch writes the same key, 1 to open
 * and 0 to close, to both the preview and capture flows, then calls capture(null) on the preview
 * flow.
 */
package com.huawei.camera2.function.storage.Utils;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;

public class PostProcessUtil {

    public static void closeImagePostProcess(Mode modeApi) {
        Log.d("osgi NCAM_" + "PostProcessUtil", "closeImagePostProcess");
        modeApi.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_IMAGE_POST_PROCESS_MODE, (byte) 0);
        modeApi.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_IMAGE_POST_PROCESS_MODE, (byte) 0);

        // Called only after both flows carry the new value.
        modeApi.getPreviewFlow().capture(null);
    }

    public static boolean isPostProcessSupported(SilentCameraCharacteristics characteristics) {
        if (characteristics == null) {
            return false;
        }
        Byte b = characteristics.get(CameraCharacteristicsEx.HUAWEI_POST_PROCESS_SUPPORTED);
        // Null characteristics, a missing key, or any byte other than 1 all report unsupported.
        if (b != null && b == 1) {
            return true;
        }
        return false;
    }

    public static void openImagePostProcess(Mode modeApi) {
        Log.d("osgi NCAM_" + "PostProcessUtil", "openImagePostProcess");
        modeApi.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_IMAGE_POST_PROCESS_MODE, (byte) 1);
        modeApi.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_IMAGE_POST_PROCESS_MODE, (byte) 1);

        modeApi.getPreviewFlow().capture(null);
    }
}
