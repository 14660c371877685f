/*
 * Converts a raw YUV frame into an ARGB_8888 bitmap by compressing it to JPEG in memory and
 * decoding that JPEG back.
 */
package com.huawei.camera2.function.meiwo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.huawei.camera2.utils.FileUtil;

import java.io.ByteArrayOutputStream;

public class YUVUtil {

    private static final String TAG = YUVUtil.class.getSimpleName();

    public static Bitmap yuvToBitmap(byte[] srcYUVData, int width, int height, int imageFormat, Rect rect) {
        // convert YUV to JPEG
        YuvImage yuvImage = new YuvImage(srcYUVData, imageFormat, width, height, null);
        ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
        // A null rect means the whole frame, for example width 640 and height 480 gives Rect(0, 0,
        // 640, 480).
        if (rect == null) {
            rect = new Rect(0, 0, width, height);
        }
        // Quality 80 of 100, so the round trip is lossy.
        yuvImage.compressToJpeg(rect, 80, jpegStream);

        // decode JPEG data to bitmap
        Options options = new Options();
        // Sample size 1 keeps the full resolution of the compressed region.
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeByteArray returns null when the bytes cannot be decoded, and that null is returned
        // to the caller.
        Bitmap jpegBitmap = BitmapFactory.decodeByteArray(jpegStream.toByteArray(), 0, jpegStream.size(), options);
        FileUtil.closeSilently(jpegStream);
        return jpegBitmap;
    }

}
