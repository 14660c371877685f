/*
 * Static helpers that decode, resize, mirror, recycle and reshape Android bitmaps. Decoding takes
 * two passes: a bounds-only decode fills the Options sizes, calculateInSampleSize turns them into
 * a power-of-two step, and a second decode uses that step. newOptions and canReuse prepare or
 * check a bitmap whose memory a decode may reuse. toTumbnailBitmap picks one of two shapers, each
 * of which crops the centre square and masks it to a rounded shape; only mirrorBitmap recycles its
 * input.
 */
package com.huawei.camera2.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapUtil {
    /**
     * Returns the largest power of two that keeps both decoded sides at or above the request,
     * using outWidth and outHeight from a bounds-only decode. For 4000x3000 with a 1000x750
     * request the halves are 2000x1500: the checks at 1 and 2 pass, and the check at 4 fails (500
     * < 1000). The loop therefore stops at 4, which decodes to 1000x750. An image no larger than
     * the request on both sides gets 1.
     */
    public static int calculateInSampleSize(Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (true) {
                if (halfHeight / inSampleSize < reqHeight || halfWidth / inSampleSize < reqWidth) {
                    break;
                }
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * True only when the candidate is live and its size equals the decoded size the options imply,
     * each out dimension integer-divided by inSampleSize. For example, outWidth 4000 with
     * inSampleSize 4 needs a candidate 1000 pixels wide, so targetOptions must already hold the
     * bounds and a nonzero inSampleSize.
     */
    public static boolean canReuse(Bitmap candidate, Options targetOptions) {
        if (candidate != null && !candidate.isRecycled() && targetOptions != null && candidate.getWidth() == targetOptions.outWidth / targetOptions.inSampleSize && candidate.getHeight() == targetOptions.outHeight / targetOptions.inSampleSize) {
            return true;
        }
        return false;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        Options options = new Options();
        // The first pass fills outWidth and outHeight without allocating pixels, so the sample
        // size is known before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap mirrorBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Matrix matrix = new Matrix();
        // A -1 x scale flips the image left to right and leaves the height unchanged.
        matrix.postScale(-1.0f, 1.0f);
        Bitmap mirrorBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The source is recycled here, so callers must use only the returned bitmap afterwards.
        recycleBitmap(bitmap);
        return mirrorBitmap;
    }

    public static Options newOptions() {
        return newOptions((Bitmap) null);
    }

    public static Options newOptions(Bitmap realBmp) {
        Options options = new Options();
        options.inSampleSize = 1;
        options.inMutable = true;
        // A null or recycled bitmap is not offered for reuse, so the decode then allocates new
        // memory.
        if (!(realBmp == null || realBmp.isRecycled())) {
            options.inBitmap = realBmp;
        }
        return options;
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static Bitmap toRecRoundBitmap(Bitmap recBitmap) {
        if (recBitmap == null) {
            return null;
        }
        int width = recBitmap.getWidth();
        int height = recBitmap.getHeight();
        float left = 0.0f;
        float top = 0.0f;
        float right = (float) width;
        float bottom = (float) height;
        int realWidth = width;
        int realHeight = height;
        float roundWidth = (float) width;
        float rectHeight = (float) height;
        // Picks the centred square crop, trimming top and bottom when the image is taller and the
        // sides otherwise. For 700x1000, src is (0,150,700,850) and the output is 700x700.
        if (width <= height) {
            top = (height - width) / 2.0f;
            bottom = (float) height - top;
            right = (float) width;
            realHeight = width;
            rectHeight = (float) width;
        } else {
            left = (width - height) / 2.0f;
            right = (float) width - left;
            realWidth = height;
            roundWidth = (float) height;
        }
        Bitmap output = Bitmap.createBitmap(realWidth, realHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
        Rect dst = new Rect(0, 0, (int) rectHeight, (int) roundWidth);
        RectF rectF = new RectF(dst);
        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent so the corners outside the shape stay
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(-12434878);
        // The corner radius is the side divided by 8.75 and truncated, for example 80 for a
        // 700-pixel side.
        canvas.drawRoundRect(rectF, (float) ((int) (rectHeight / 8.75d)), (float) ((int) (rectHeight / 8.75d)), paint);
        // SRC_IN keeps image pixels only where the shape was drawn, so the fill colour is replaced
        // and the corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        canvas.drawBitmap(recBitmap, src, dst, paint);
        return output;
    }

    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        float roundPx;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float left = 0.0f;
        float top = 0.0f;
        float right = (float) width;
        float bottom = (float) height;
        int realWidth = width;
        int realHeight = height;
        float roundWidth = (float) width;
        float rectHeight = (float) height;
        // Uses the same centred square crop as the rounded-rectangle variant, but with a radius of
        // half the shorter side, so the result is a circle. For 1200x800 this gives src
        // (200,0,1000,800), an 800x800 output and radius 400.
        if (width <= height) {
            roundPx = width / 2.0f;
            left = 0.0f;
            top = (height - width) / 2.0f;
            right = (float) width;
            bottom = ((float) height) - top;
            roundWidth = (float) width;
            rectHeight = (float) width;
            realHeight = width;
        } else {
            roundPx = height / 2.0f;
            left = (width - height) / 2.0f;
            top = 0.0f;
            right = ((float) width) - left;
            bottom = (float) height;
            roundWidth = (float) height;
            rectHeight = (float) height;
            realWidth = height;
        }
        Bitmap output = Bitmap.createBitmap(realWidth, realHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
        Rect dst = new Rect(0, 0, (int) rectHeight, (int) roundWidth);
        RectF rectF = new RectF(dst);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(-12434878);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }

    public static Bitmap toTumbnailBitmap(Bitmap bitmap) {
        // When this configuration check returns true, thumbnails get rounded-rectangle corners;
        // otherwise they are circles.
        if (CustomConfigurationUtil.isDMSupported()) {
            return toRecRoundBitmap(bitmap);
        }
        return toRoundBitmap(bitmap);
    }
}
