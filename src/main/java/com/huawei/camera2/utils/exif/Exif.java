/*
 * Static shortcuts over the app's ExifInterface. getExif always returns an object, so callers can
 * query tags without null checks, and getOrientation turns the orientation tag into degrees. The
 * byte-array getOrientation goes through ExifUtil instead of this parsing.
 */
package com.huawei.camera2.utils.exif;

import com.huawei.camera2.utils.ExifUtil;
import com.huawei.camera2.utils.Log;

import java.io.IOException;

/**
 * Shortcuts to the EXIF data of a JPEG held in memory.
 */
public class Exif {
    private static final String TAG = "osgi NCAM_" + Exif.class.getSimpleName();

    private Exif() {
    }

    /**
     * The EXIF data of jpeg; empty (every tag null) when it has none or cannot be read.
     */
    public static ExifInterface getExif(byte[] jpeg) {
        ExifInterface exif = new ExifInterface();
        if (jpeg == null) {
            return exif;
        }
        try {
            exif.readExif(jpeg);
        } catch (IOException e) {
            Log.w(TAG, "failed to read exif data: " + e.getMessage());
        }
        return exif;
    }

    /**
     * The clockwise rotation in degrees (0, 90, 180, 270) the orientation tag asks for.
     */
    public static int getOrientation(ExifInterface exif) {
        // A tag changed through setTagValue but not yet written is already seen here.
        String value = exif.getTagStringValue(ExifInterface.TAG_ORIENTATION);
        if (value == null) {
            return 0;
        }
        try {
            // Only the three rotations map to degrees; normal, flipped and transposed values,
            // unknown numbers and non-numeric text all give 0.
            switch (Integer.parseInt(value.trim())) {
                case android.media.ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case android.media.ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case android.media.ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int getOrientation(byte[] jpeg) {
        return ExifUtil.getOrientation(jpeg);
    }
}
