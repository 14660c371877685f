/*
 * Stand-in for the wrapper of the native document recognition engine (com.huawei.camera2.utils.DREngine, a JNI
 * library no registry serves). This plain engine reports itself supported and takes the document to be the bright
 * region of the frame: detectBoundByYuv gives the corners of its bounding box, detectAndTrimImage crops a JPEG to it.
 */
package com.huawei.camera2.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public final class DREngine {
    private static final String TAG = "DREngine";
    /** Size of the grid of luma samples the bright region is looked for in. */
    private static final int GRID_SIZE = 128;
    private static final AtomicInteger NEXT_CONTEXT = new AtomicInteger(1);

    private DREngine() {
    }

    public static boolean isDRSupported() {
        return true;
    }

    public static int initThreadContext() {
        return NEXT_CONTEXT.getAndIncrement();
    }

    public static void destroyThreadContext(int threadContext) {
        // The plain engine keeps no state per context.
    }

    /**
     * Corners of the bright region of a YUV frame (its Y plane is read), clockwise from the top left, as
     * x0, y0, x1, y1, x2, y2, x3, y3 in frame pixels; all 0 when there is none.
     */
    public static int[] detectBoundByYuv(int threadContext, byte[] yuv, int width, int height) {
        int[] corners = new int[8];
        if (yuv == null || width <= 0 || height <= 0) {
            return corners;
        }
        int gridWidth = Math.min(GRID_SIZE, width);
        int gridHeight = Math.min(GRID_SIZE, height);
        int[] luma = new int[gridWidth * gridHeight];
        for (int y = 0; y < gridHeight; y++) {
            int row = (int) ((long) y * height / gridHeight) * width;
            for (int x = 0; x < gridWidth; x++) {
                int index = row + (int) ((long) x * width / gridWidth);
                luma[y * gridWidth + x] = index < yuv.length ? yuv[index] & 0xff : 0;
            }
        }
        int[] box = findBrightBox(luma, gridWidth, gridHeight);
        if (box != null) {
            int left = box[0] * width / gridWidth;
            int top = box[1] * height / gridHeight;
            int right = box[2] * width / gridWidth;
            int bottom = box[3] * height / gridHeight;
            corners = new int[] {left, top, right, top, right, bottom, left, bottom};
        }
        return corners;
    }

    /**
     * The JPEG cropped to its bright region, compressed at the given quality; null when there is no such region.
     */
    public static byte[] detectAndTrimImage(byte[] jpeg, int quality) {
        if (jpeg == null) {
            return null;
        }
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (image == null) {
            Log.e(TAG, "detectAndTrimImage: not a decodable image");
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int gridWidth = Math.min(GRID_SIZE, width);
        int gridHeight = Math.min(GRID_SIZE, height);
        int[] luma = new int[gridWidth * gridHeight];
        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                int color = image.getPixel(x * width / gridWidth, y * height / gridHeight);
                luma[y * gridWidth + x] =
                        (77 * Color.red(color) + 150 * Color.green(color) + 29 * Color.blue(color)) >> 8;
            }
        }
        int[] box = findBrightBox(luma, gridWidth, gridHeight);
        if (box == null) {
            image.recycle();
            return null;
        }
        int left = box[0] * width / gridWidth;
        int top = box[1] * height / gridHeight;
        int right = Math.max(box[2] * width / gridWidth, left + 1);
        int bottom = Math.max(box[3] * height / gridHeight, top + 1);
        Bitmap trimmed = Bitmap.createBitmap(image, left, top, right - left, bottom - top);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        trimmed.compress(Bitmap.CompressFormat.JPEG, quality, out);
        Log.i(TAG, "detectAndTrimImage: " + width + "x" + height + " trimmed to (" + left + ", " + top + ", "
                + right + ", " + bottom + ")");
        if (trimmed != image) {
            trimmed.recycle();
        }
        image.recycle();
        return out.toByteArray();
    }

    /**
     * Bounding box {left, top, right, bottom} (right and bottom exclusive) in grid cells of the region brighter than
     * halfway between the mean and the brightest luma, counting only rows and columns where at least a quarter as
     * many cells are bright as in the brightest row or column; null when there is no such region or it fills the
     * whole grid.
     */
    private static int[] findBrightBox(int[] luma, int gridWidth, int gridHeight) {
        long sum = 0;
        int max = 0;
        for (int value : luma) {
            sum += value;
            max = Math.max(max, value);
        }
        int threshold = (int) ((sum / luma.length + max) / 2);
        int[] rowCounts = new int[gridHeight];
        int[] columnCounts = new int[gridWidth];
        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                if (luma[y * gridWidth + x] > threshold) {
                    rowCounts[y]++;
                    columnCounts[x]++;
                }
            }
        }
        int[] rows = span(rowCounts);
        int[] columns = span(columnCounts);
        if (rows == null || columns == null) {
            return null;
        }
        if (rows[0] == 0 && columns[0] == 0 && rows[1] == gridHeight && columns[1] == gridWidth) {
            return null;
        }
        return new int[] {columns[0], rows[0], columns[1], rows[1]};
    }

    /**
     * First and last-plus-one index whose count reaches a quarter of the largest count; null when all are 0.
     */
    private static int[] span(int[] counts) {
        int max = 0;
        for (int count : counts) {
            max = Math.max(max, count);
        }
        if (max == 0) {
            return null;
        }
        int first = -1;
        int last = -1;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] * 4 >= max) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
        }
        return new int[] {first, last + 1};
    }
}
