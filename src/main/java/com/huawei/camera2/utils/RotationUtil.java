/*
 * Rotates a frame by moving each luma byte, then each V/U pair, to the index rotatedIndex computes
 * for the turned picture. The same mapping serves both planes, run at full size and at half size.
 */
package com.huawei.camera2.utils;

/**
 * Rotates NV21 preview frames (a full-size Y plane followed by interleaved V/U pairs at half
 * resolution).
 */
public class RotationUtil {
    private RotationUtil() {
    }

    /**
     * Returns a new frame turned clockwise by degrees (0, 90, 180, 270; 360 counts as 0). After 90
     * or 270 the frame is height wide and width high.
     */
    public static byte[] rotateYuv(byte[] yuv, int width, int height, int degrees) {
        // Also normalizes negative degrees; for example, -90 becomes 270.
        int rotation = ((degrees % 360) + 360) % 360;
        byte[] out = new byte[yuv.length];
        if (rotation == 0) {
            // Returns a copy even when nothing turns, so the caller always gets a new array.
            System.arraycopy(yuv, 0, out, 0, yuv.length);
            return out;
        }
        int frameSize = width * height;
        // Only a 180 turn keeps the width; 90 and 270 swap it with the height.
        int outWidth = (rotation == 180) ? width : height;
        // Luma, one byte per pixel.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int target = rotatedIndex(x, y, width, height, rotation, outWidth);
                out[target] = yuv[y * width + x];
            }
        }
        // Chroma, one V/U pair per 2x2 block.
        int chromaWidth = width / 2;
        int chromaHeight = height / 2;
        int outChromaWidth = outWidth / 2;
        for (int y = 0; y < chromaHeight; y++) {
            for (int x = 0; x < chromaWidth; x++) {
                // Each chroma entry is two bytes, so the pair index is doubled.
                int source = frameSize + (y * chromaWidth + x) * 2;
                int target = frameSize
                        + rotatedIndex(x, y, chromaWidth, chromaHeight, rotation, outChromaWidth) * 2;
                out[target] = yuv[source];
                out[target + 1] = yuv[source + 1];
            }
        }
        return out;
    }

    private static int rotatedIndex(int x, int y, int width, int height, int rotation, int outWidth) {
        switch (rotation) {
            case 90:
                // E.g. a 4x2 frame turned 90 has outWidth 2, so pixel (0, 0) lands at 0 * 2 + 1 =
                // 1, the top right.
                return x * outWidth + (height - 1 - y);
            case 180:
                return (height - 1 - y) * outWidth + (width - 1 - x);
            default:
                // 270
                return (width - 1 - x) * outWidth + y;
        }
    }
}
