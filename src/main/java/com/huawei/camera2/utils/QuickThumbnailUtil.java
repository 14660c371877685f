/*
 * Separates quick thumbnails from real captures by the header check in getThumbnailSize. It then
 * builds the bitmap in one of two ways: by copying the raw pixels directly, or by decoding a JPEG
 * through Util.makeBitmap. Both paths end turned by the rotation given.
 */
package com.huawei.camera2.utils;

import android.graphics.Bitmap;
import android.util.Size;

import java.nio.ByteBuffer;

/**
 * Tells the camera's quick thumbnails from real JPEG pictures and turns either into a thumbnail
 * bitmap. A quick thumbnail is raw pixels: a 16-byte header whose first two little-endian ints are
 * the width and height, then 4 bytes (R, G, B, A) per pixel, then optionally the 4-byte frame
 * number FrameNumberUtil reads.
 */
public class QuickThumbnailUtil {
    private static final String TAG = "osgi NCAM_" + QuickThumbnailUtil.class.getSimpleName();
    private static final int HEADER_LENGTH = 16;
    private static final int BYTES_PER_PIXEL = 4;
    private static final int FRAME_NUMBER_LENGTH = 4;
    /**
     * A JPEG is decoded to about this width, as for the other thumbnails.
     */
    private static final int THUMBNAIL_WIDTH = 540;

    private QuickThumbnailUtil() {
    }

    /**
     * Real capture data, not a quick thumbnail: a JPEG, which starts with the SOI marker FF D8, or
     * the refocus contrast table the camera sends with its JPEGs (see CameraUtil.isContrastMessage).
     */
    public static boolean isRealImage(byte[] data) {
        // Two bytes are enough for the marker; the contrast check is reached only with more than
        // three bytes.
        return data != null && data.length > 1 && ((data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8
                || data.length > 3 && CameraUtil.isContrastMessage(data));
    }

    public static boolean isQuickThumbnail(byte[] data) {
        return getThumbnailSize(data) != null;
    }

    /**
     * The size from a quick thumbnail's header, or null when data is no quick thumbnail (a JPEG,
     * or a length that does not fit the header's size).
     */
    public static Size getThumbnailSize(byte[] data) {
        // The JPEG test comes first, so a JPEG whose first bytes happen to form a plausible size
        // is never read as pixels.
        if (data == null || data.length < HEADER_LENGTH || isRealImage(data)) {
            return null;
        }
        int width = readInt(data, 0);
        int height = readInt(data, 4);
        if (width <= 0 || height <= 0) {
            return null;
        }
        // Computed in long so a large width times height cannot wrap. E.g. 4x3 needs 16 + 48 = 64
        // bytes, so only 64 bytes, or 68 with the frame number, pass.
        long pixelsLength = HEADER_LENGTH + (long) BYTES_PER_PIXEL * width * height;
        if (data.length != pixelsLength && data.length != pixelsLength + FRAME_NUMBER_LENGTH) {
            return null;
        }
        return new Size(width, height);
    }

    /**
     * The thumbnail of a quick thumbnail or a JPEG, turned clockwise by rotation degrees. Returns
     * null when data is neither.
     */
    public static Bitmap createBitmap(byte[] data, int rotation) {
        Size size = getThumbnailSize(data);
        if (size == null) {
            return Util.makeBitmap(data, THUMBNAIL_WIDTH, rotation);
        }
        Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        // Wraps only the pixel bytes after the header, so a trailing frame number is left out; the
        // bytes go in as R, G, B, A per pixel.
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data, HEADER_LENGTH,
                BYTES_PER_PIXEL * size.getWidth() * size.getHeight()));
        Log.d(TAG, "quick thumbnail " + size + " rotation " + rotation);
        return Util.rotate(bitmap, rotation);
    }

    private static int readInt(byte[] data, int offset) {
        // Little-endian: the bytes 28, 2, 0, 0 give 28 + 2 * 256 = 540.
        return Util.byteToUnsigned(data[offset]) + (Util.byteToUnsigned(data[offset + 1]) << 8)
                + (Util.byteToUnsigned(data[offset + 2]) << 16) + (Util.byteToUnsigned(data[offset + 3]) << 24);
    }
}
