/*
 * Stand-in for the JPEG encoder behind android.graphics.YuvImage (native code in Android, absent
 * under Robolectric, where compressToJpeg writes nothing): the YUV pixels of the rectangle
 * (NV21 or YUY2, as YuvImage takes them) are turned into RGB and compressed by the graphics
 * library, as the phone's encoder does.
 */
package com.huawei.camera.host;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;

@Implements(value = YuvImage.class)
public class ShadowHardwareYuvImage {

    /** The rectangle starts at offsets (luma, chroma) of the image, its rows strides apart. */
    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
            int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
        // tempStorage is ignored; the pixels pass through 8-bit RGB, with truncated coefficients
        // and clamped values, before Bitmap.compress encodes them, so the JPEG's colours can
        // differ from the input by rounding.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma;
                int u;
                int v;
                if (format == ImageFormat.NV21) {
                    luma = yuv[offsets[0] + y * strides[0] + x] & 0xff;
                    int vu = offsets[1] + (y / 2) * strides[1] + (x / 2) * 2;
                    v = yuv[vu] & 0xff;
                    u = yuv[vu + 1] & 0xff;
                } else {
                    // YUY2: Y0 U Y1 V for each pair of pixels.
                    int pair = offsets[0] + y * strides[0] + (x / 2) * 4;
                    luma = yuv[pair + (x % 2) * 2] & 0xff;
                    u = yuv[pair + 1] & 0xff;
                    v = yuv[pair + 3] & 0xff;
                }
                pixels[y * width + x] = rgb(luma, u - 128, v - 128);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        bitmap.recycle();
        return written;
    }

    private static int rgb(int luma, int u, int v) {
        int r = clamp(luma + (int) (1.402f * v));
        int g = clamp(luma - (int) (0.344f * u + 0.714f * v));
        int b = clamp(luma + (int) (1.772f * u));
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }
}
