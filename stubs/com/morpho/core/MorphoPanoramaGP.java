/*
 * Stand-in for the native panorama engine (com.morpho.core.MorphoPanoramaGP, a JNI library no registry serves).
 * The stitching engine is not rebuilt; this plain engine lets the panorama modes run:
 * - the guidance position moves along the long side of the preview image a step per preview frame, stopping at
 *   each still's position until the app may take a still there (useImage 0), and then asks for that still;
 * - each preview frame is painted grey (its Y plane) at the current position of the preview image;
 * - still frames (JPEG, or YUV of still_width x still_height) are kept scaled down, and saveDenoiseOutputJpeg
 *   writes them side by side, cropped to the clipping rect, as a JPEG.
 * Every method returns 0 on success, as the engine does.
 */
package com.morpho.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MorphoPanoramaGP {
    private static final String TAG = "MorphoPanoramaGP";
    private static final int ERROR_STATE = 0x80000001;
    private static final int ERROR_PARAM = 0x80000002;
    private static final int ERROR_IO = 0x80000003;
    /** Direction whose sweep runs from the bottom of the preview image to the top. */
    private static final int DIRECTION_REVERSED = 2;
    /** Direction whose sweep runs along the width of the preview image. */
    private static final int DIRECTION_HORIZONTAL = 4;
    /** Preview frames from one still to the next: the pace of a steady hand, which the app does not call too fast. */
    private static final int FRAMES_PER_STILL = 15;
    private static final int MAX_STILLS = 8;
    private static final int STILL_HEIGHT = 720;
    private static final int PREVIEW_SAMPLE_SIZE = 160;

    private InitParam param;
    private boolean started;
    private final List<Bitmap> stills = new ArrayList<>();
    private int sweepLength;
    private int crossLength;
    private int stillInterval;
    private int position;
    private int nextStillId;

    public static class InitParam {
        public String format;
        public int use_threshold;
        public int preview_width;
        public int preview_height;
        public int still_width;
        public int still_height;
        public double angle_of_view_degree;
        public int direction;
        public int dst_img_width;
        public int dst_img_height;
        public int preview_img_width;
        public int preview_img_height;
        public int output_rotation;
        public int preview_shrink_ratio;
        public int draw_cur_image;
    }

    public static boolean isMorphoPanoramaGPSupported() {
        return true;
    }

    /**
     * Keeps the output and preview image sizes the caller set for its direction.
     */
    public static int calcImageSize(InitParam param, double totalAngleDegree) {
        return 0;
    }

    public synchronized int initialize(InitParam initParam, int[] outputMemorySize) {
        if (initParam == null || initParam.preview_img_width <= 0 || initParam.preview_img_height <= 0) {
            return ERROR_PARAM;
        }
        param = initParam;
        boolean horizontal = initParam.direction == DIRECTION_HORIZONTAL;
        sweepLength = horizontal ? initParam.preview_img_width : initParam.preview_img_height;
        crossLength = horizontal ? initParam.preview_img_height : initParam.preview_img_width;
        // Successive stills overlap by half a frame; there are at most MAX_STILLS of them.
        stillInterval = Math.max(Math.max(frameLength() / 2, sweepLength / MAX_STILLS), 1);
        if (outputMemorySize != null) {
            outputMemorySize[0] = initParam.dst_img_width * initParam.dst_img_height * 3 / 2;
        }
        Log.i(TAG, "initialize: direction=" + initParam.direction + ", preview image "
                + initParam.preview_img_width + "x" + initParam.preview_img_height + ", still interval " + stillInterval);
        return 0;
    }

    public int setMotionlessThreshold(int threshold) {
        return 0;
    }

    public int setUseSensorThreshold(int threshold) {
        return 0;
    }

    public int setUseSensorAssist(int useSensorAssist, int useSensorAwf) {
        return 0;
    }

    public synchronized int start() {
        if (param == null) {
            return ERROR_STATE;
        }
        recycleStills();
        position = 0;
        nextStillId = 0;
        started = true;
        return 0;
    }

    public synchronized int end() {
        started = false;
        return 0;
    }

    public synchronized int finish() {
        started = false;
        recycleStills();
        param = null;
        return 0;
    }

    /**
     * Takes a preview frame (NV21). imageId[0] is the id of the still to take now, or -1; status[0] is 0 (no warning).
     */
    public synchronized int attachPreview(byte[] image, int useImage, int[] imageId, byte[] motionData, int[] status,
            Bitmap previewImage) {
        if (!started || image == null) {
            return ERROR_STATE;
        }
        int stillPosition = nextStillId * stillInterval;
        imageId[0] = -1;
        status[0] = 0;
        if (stillPosition <= sweepLength && position >= stillPosition && useImage == 0) {
            imageId[0] = nextStillId;
            nextStillId++;
        }
        drawPreview(image, previewImage);
        int step = Math.max(stillInterval / FRAMES_PER_STILL, 1);
        stillPosition = nextStillId * stillInterval;
        // The position waits at the next still's place until that still has been asked for.
        position = stillPosition <= sweepLength ? Math.min(position + step, stillPosition) : position + step;
        return 0;
    }

    /**
     * Current and destination (next still) positions, in preview image pixels.
     */
    public synchronized int getGuidancePos(Point current, Point destination) {
        if (param == null) {
            return ERROR_STATE;
        }
        toPoint(position, current);
        toPoint(Math.min(nextStillId * stillInterval, sweepLength), destination);
        return 0;
    }

    /**
     * Takes the still asked for with imageId: a JPEG, or a YUV frame of still_width x still_height.
     */
    public synchronized int attachStillImageExt(ByteBuffer image, int imageId, ByteBuffer motionData) {
        if (param == null || image == null) {
            return ERROR_STATE;
        }
        Bitmap still = isJpeg(image) ? decodeJpeg(image) : greyFromY(image, param.still_width, param.still_height,
                param.still_width * STILL_HEIGHT / Math.max(param.still_height, 1), STILL_HEIGHT);
        if (still == null) {
            return ERROR_PARAM;
        }
        stills.add(still);
        Log.i(TAG, "attachStillImageExt: still " + imageId + " (" + stills.size() + " in all)");
        return 0;
    }

    /**
     * The area of the output image: the stills side by side.
     */
    public synchronized int getClippingRect(Rect rect) {
        if (stills.isEmpty()) {
            return ERROR_STATE;
        }
        rect.set(0, 0, outputWidth(), STILL_HEIGHT);
        return 0;
    }

    /**
     * Writes the stills side by side, cropped to clippingRect, as a JPEG to path; progress[0] ends at 100.
     */
    public synchronized int saveDenoiseOutputJpeg(String path, Rect clippingRect, int orientation, int[] progress) {
        if (stills.isEmpty()) {
            return ERROR_STATE;
        }
        Rect area = new Rect(0, 0, outputWidth(), STILL_HEIGHT);
        if (clippingRect != null && !area.intersect(clippingRect)) {
            return ERROR_PARAM;
        }
        Bitmap output = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        int left = -area.left;
        for (int i = 0; i < stills.size(); i++) {
            Bitmap still = stills.get(i);
            canvas.drawBitmap(still, left, -area.top, null);
            left += still.getWidth();
            if (progress != null) {
                progress[0] = 5 + 85 * (i + 1) / stills.size();
            }
        }
        try (OutputStream out = new FileOutputStream(path)) {
            output.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.e(TAG, "saveDenoiseOutputJpeg: " + e.getMessage());
            return ERROR_IO;
        } finally {
            output.recycle();
        }
        if (progress != null) {
            progress[0] = 100;
        }
        Log.i(TAG, "saveDenoiseOutputJpeg: " + stills.size() + " stills, " + area.width() + "x" + area.height()
                + " -> " + path);
        return 0;
    }

    /**
     * Length of one preview frame along the sweep, in preview image pixels.
     */
    private int frameLength() {
        int frameWidth = Math.max(param.preview_width, 1);
        int frameHeight = Math.max(param.preview_height, 1);
        return param.direction == DIRECTION_HORIZONTAL ? crossLength * frameWidth / frameHeight
                : crossLength * frameHeight / frameWidth;
    }

    private void toPoint(int sweepPosition, Point point) {
        if (param.direction == DIRECTION_HORIZONTAL) {
            point.set(sweepPosition, crossLength / 2);
        } else if (param.direction == DIRECTION_REVERSED) {
            point.set(crossLength / 2, sweepLength - sweepPosition);
        } else {
            point.set(crossLength / 2, sweepPosition);
        }
    }

    private void drawPreview(byte[] image, Bitmap previewImage) {
        if (previewImage == null || previewImage.isRecycled()) {
            return;
        }
        int frameWidth = param.preview_width;
        int frameHeight = param.preview_height;
        int sampleHeight = PREVIEW_SAMPLE_SIZE * frameHeight / Math.max(frameWidth, 1);
        Bitmap frame = greyFromY(ByteBuffer.wrap(image), frameWidth, frameHeight, PREVIEW_SAMPLE_SIZE,
                Math.max(sampleHeight, 1));
        if (frame == null) {
            return;
        }
        int halfFrame = frameLength() / 2;
        Point center = new Point();
        toPoint(position, center);
        Rect slot = param.direction == DIRECTION_HORIZONTAL
                ? new Rect(center.x - halfFrame, 0, center.x + halfFrame, crossLength)
                : new Rect(0, center.y - halfFrame, crossLength, center.y + halfFrame);
        new Canvas(previewImage).drawBitmap(frame, null, slot, null);
        frame.recycle();
    }

    private int outputWidth() {
        int width = 0;
        for (Bitmap still : stills) {
            width += still.getWidth();
        }
        return width;
    }

    private void recycleStills() {
        for (Bitmap still : stills) {
            still.recycle();
        }
        stills.clear();
    }

    private static boolean isJpeg(ByteBuffer image) {
        return image.capacity() > 2 && (image.get(0) & 0xff) == 0xff && (image.get(1) & 0xff) == 0xd8;
    }

    private static Bitmap decodeJpeg(ByteBuffer image) {
        byte[] bytes = new byte[image.capacity()];
        ByteBuffer source = image.duplicate();
        source.position(0);
        source.get(bytes);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outHeight / (options.inSampleSize * 2) >= STILL_HEIGHT) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (decoded == null || decoded.getHeight() <= 0) {
            return null;
        }
        int width = Math.max(decoded.getWidth() * STILL_HEIGHT / decoded.getHeight(), 1);
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, STILL_HEIGHT, true);
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }

    /**
     * A grey image of outWidth x outHeight sampled from the Y plane (the first width x height bytes) of a YUV frame.
     */
    private static Bitmap greyFromY(ByteBuffer yuv, int width, int height, int outWidth, int outHeight) {
        if (width <= 0 || height <= 0 || outWidth <= 0 || outHeight <= 0) {
            return null;
        }
        int limit = yuv.capacity();
        int[] pixels = new int[outWidth * outHeight];
        for (int y = 0; y < outHeight; y++) {
            int row = (int) ((long) y * height / outHeight) * width;
            for (int x = 0; x < outWidth; x++) {
                int index = row + (int) ((long) x * width / outWidth);
                int luma = index < limit ? yuv.get(index) & 0xff : 0;
                pixels[y * outWidth + x] = 0xff000000 | luma << 16 | luma << 8 | luma;
            }
        }
        return Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }
}
