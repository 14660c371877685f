/*
 * Works for the card reader on top of the old android.hardware.Camera API. It picks preview and
 * picture sizes from the camera's lists and turns the display rotation and device orientation into
 * the degrees that API wants. It also checks storage, writes the captured JPEG to the caller's
 * path, decodes an upright review bitmap and finishes the activity with a result. All methods are
 * static and keep no state; the sizing ones share the 0.05 ratio tolerance and the 1600x1200
 * bound.
 */
package com.huawei.cardreader.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera.Size;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.ExifUtil;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Helpers of the card reader: sizes and rotations for the old camera API, saving the card picture
 * to the path the caller gave, and handing the result back to the caller.
 */
public class CardUtil {
    private static final String TAG = "osgi NCAM_" + CardUtil.class.getSimpleName();

    /**
     * 2 MP at 4:3.
     */
    private static final int TWO_MEGA_WIDTH = 1600;
    private static final int TWO_MEGA_HEIGHT = 1200;
    /**
     * A size matches a target ratio when its width/height is within this of it: 1440x1080 gives
     * 1.333 and matches 4/3, while 1920x1080 gives 1.778 and does not.
     */
    private static final double ASPECT_TOLERANCE = 0.05;
    /**
     * Below 100 MB free a picture is refused, as in the camera's own storage checks.
     */
    private static final long LOW_SPACE_BYTES = 100 * 1024 * 1024L;

    /**
     * Rounds to the nearest multiple of 90 in 0..270.
     */
    public static int roundOrientation(int orientation) {
        return Util.roundOrientation(orientation);
    }

    /**
     * Ends the activity with the result code; the extra "mode" says how it ended: "single",
     * "multiple", or "view" when the user asked for the gallery instead.
     */
    public static void setActivityResult(Activity activity, int resultCode, String mode) {
        Log.i(TAG, "setActivityResult " + resultCode + " mode : " + mode);
        // The result is set before finish so that it is delivered with the finish; the mode
        // travels in a new intent that carries nothing else.
        Intent data = new Intent();
        data.putExtra("mode", mode);
        activity.setResult(resultCode, data);
        activity.finish();
    }

    /**
     * Maps the display's Surface rotation constant to degrees, with any other value counting as 0,
     * and leaves the rest to CameraUtil.getDisplayOrientationOld with the camera id.
     */
    public static int getCameraDisplayOrientation(Activity activity, int cameraId) {
        int degrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        return CameraUtil.getDisplayOrientationOld(degrees, cameraId);
    }

    /**
     * The size at the ratio whose short side is nearest to the screen's short side; without one
     * at the ratio, the size nearest to the screen regardless of ratio. Null only for no sizes.
     */
    public static Size getOptimalPreviewSize(Activity activity, List<Size> sizes, double targetRatio) {
        // No sizes at all is the only null result, and the activity is not read in that case.
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The smaller screen dimension is the short side in either orientation, and the code
        // compares it with each size's height; a 1080x2340 screen gives 1080.
        int targetHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
        Size optimalSize = null;
        int minDiff = Integer.MAX_VALUE;
        for (Size size : sizes) {
            // Sizes off the ratio are skipped. With targetRatio 4/3 and a short side of 1080,
            // 1440x1080 (diff 0) beats 960x720 (diff 360).
            if (Math.abs((double) size.width / size.height - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            // The strict comparison keeps the first of several sizes with the same difference.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        // minDiff is still Integer.MAX_VALUE here because no size passed the ratio test, so the
        // fallback starts afresh, and a non-empty list always yields a size.
        if (optimalSize == null) {
            for (Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * The 1600x1200 size, or null when the camera does not list it.
     */
    public static Size get2MPictureSize(List<Size> sizes) {
        for (Size size : sizes) {
            if (size.width == TWO_MEGA_WIDTH && size.height == TWO_MEGA_HEIGHT) {
                return size;
            }
        }
        return null;
    }

    /**
     * The smallest size at the ratio with more pixels than 2 MP, or null when there is none.
     */
    public static Size getMinimalPictureSizeBiggerThan2M(List<Size> sizes, double targetRatio) {
        Size result = null;
        for (Size size : sizes) {
            // The area must be strictly above 1600*1200 = 1,920,000, so 1600x1200 itself is left
            // to get2MPictureSize. At 4/3, 2048x1536 wins over 3264x2448.
            if (Math.abs((double) size.width / size.height - targetRatio) > ASPECT_TOLERANCE
                    || size.width * size.height <= TWO_MEGA_WIDTH * TWO_MEGA_HEIGHT) {
                continue;
            }
            // The first of several sizes with equal area is kept.
            if (result == null || size.width * size.height < result.width * result.height) {
                result = size;
            }
        }
        return result;
    }

    public static int getJpegRotation(int orientation, int cameraId) {
        return CameraUtil.getJpegRotationOld(orientation, cameraId);
    }

    /**
     * Whether the folder of the output path has room for a picture. Without an output path
     * nothing is written, so no room is needed.
     */
    public static boolean getAvailableSpace(String path) {
        if (path == null) {
            return true;
        }
        // getAbsoluteFile lets a relative path still yield a parent folder; a path with no parent
        // counts as having no room.
        File folder = new File(path).getAbsoluteFile().getParentFile();
        return folder != null && FileUtil.getAvailableSpace(folder.getPath()) > LOW_SPACE_BYTES;
    }

    /**
     * Writes the JPEG to the path, making its folder if needed. False when there is no path or
     * data, or the write fails.
     */
    public static boolean saveData(String path, byte[] data) {
        if (path == null || data == null) {
            Log.w(TAG, "saveData nothing to save, path : " + path);
            return false;
        }
        File file = new File(path);
        File folder = file.getAbsoluteFile().getParentFile();
        // Missing parent folders are created; an existing folder skips mkdirs, and a failed mkdirs
        // ends the save before the file is opened.
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            Log.e(TAG, "saveData cannot make folder " + folder);
            return false;
        }
        FileOutputStream out = null;
        try {
            // FileOutputStream truncates a file that already exists at the path, so a picture
            // written there earlier is replaced.
            out = new FileOutputStream(file);
            out.write(data);
            Log.i(TAG, "saveData " + data.length + " bytes to " + path);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "saveData failed: " + e.getMessage());
            return false;
        } finally {
            // The close runs after a successful write too; a close failure is only logged and
            // leaves the returned true unchanged.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "saveData close failed: " + e.getMessage());
                }
            }
        }
    }

    /**
     * The picture for the review page: decoded at about the screen's width and turned upright by
     * the JPEG's orientation.
     */
    public static Bitmap create3rdThumbnail(Activity activity, byte[] data, Size size) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The longer screen side is used as the decode width, so a 1080x2340 screen decodes at
        // 2340; the orientation is read from the JPEG's own data.
        int targetWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        return Util.makeBitmap(data, targetWidth, ExifUtil.getOrientation(data));
    }
}
