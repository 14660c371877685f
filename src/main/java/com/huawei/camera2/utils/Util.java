/*
 * Static helpers for a camera app. They convert units, clamp values and decode JPEG bytes or files
 * into downsampled, rotated or mirrored bitmaps. They also read video thumbnails and durations,
 * register recorded videos in the media store, launch gallery and other activities, and probe
 * hidden platform APIs by reflection. The class also holds process-wide static state:
 * launch-source flags, low-temperature dialog flags, a saved fingerprint setting, start and resume
 * timestamps, cached total memory and a cached typeface. On the decode paths, computeSampleSize
 * feeds one makeBitmap overload, and several overloads hand their result to rotate, which
 * delegates to rotateAndMirror. activeFingerPrintCaptureKey and deactiveFingerPrintCaptureKey must
 * be called as a pair, because the first saves a setting in a static field that the second writes
 * back.
 */
package com.huawei.camera2.utils;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.WindowManager;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.radar.CameraBusinessMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Util {
    private static final String TAG = "osgi NCAM_" + Util.class.getSimpleName();
    /**
     * Last result of isCurveScreen; when the reflective lookup fails it keeps its earlier value,
     * which starts as false.
     */
    private static boolean sIsCurveScreen;
    private static Typeface sDroidSansChineseLimFont = null;
    private static Typeface sDroidSansChineseFont = null;
    private static Typeface sDroidRobotLightFont = null;
    private static Typeface sDroidRobotRegularFont = null;
    /**
     * Total memory parsed from /proc/meminfo; 0 means it has not been read yet, so
     * isSmallMemoryFeature reads it lazily.
     */
    private static int mTotalMemory = 0;

    private static Typeface typeface = null;
    /**
     * Cached typeface built from the app's asset on first demand; createLKTypeFace fills it under
     * the class lock and setLKTypeFace overwrites it.
     */
    private static Typeface lkTypeface = null;
    /**
     * Language codes checked by suffix in isLKSupportedLanguages.
     */
    private static final String[] lkSupportLanguages = {"en", "it", "fr", "de", "ru", "es"};

    /**
     * Value of the fingerprint slide setting saved by activeFingerPrintCaptureKey, so that
     * deactiveFingerPrintCaptureKey can put it back.
     */
    private static int mTmpFpSlideSwitch = 0;
    private static boolean hasShowLowTempDialog = false;
    private static boolean isLowTemp = false;
    private static boolean sShow = false;

    /**
     * Launch-source flags set by callers elsewhere; the start-only flag is cleared whenever the
     * rapid flag is set to false.
     */
    private static boolean sCameraFromRapid = false;
    private static boolean sCameraFromRapidStartOnly = false;
    private static boolean sCameraFromFlip = false;
    private static boolean sCameraFromGlobal = false;
    private static boolean sUsingSecondarySensorOnly = false;
    private static List<Long> sOnePictureDuration = new ArrayList<>();

    /**
     * Wall-clock timestamps in milliseconds; 0 means not recorded yet.
     */
    private static long sStartTime = 0;
    private static long sResumeTime = 0;

    /**
     * Reads the density of the default display on every call and rounds dp times density to the
     * nearest pixel, e.g. 10.5 dp at density 3.0 gives 31.5, which rounds to 32.
     */
    public static int dpToPixel(float dp, Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        return Math.round(dp * metrics.density);
    }

    /**
     * The max test runs first, so if min exceeds max, any x above max returns max without the min
     * check.
     */
    public static float clamp(float x, float min, float max) {
        if (x > max) {
            return max;
        }

        if (x < min) {
            return min;
        }

        return x;
    }

    public static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }

        if (x < min) {
            return min;
        }

        return x;
    }

    /**
     * Masks off sign extension so byte values map to 0..255, e.g. (byte) -1 gives 255.
     */
    public static int byteToUnsigned(byte byteData) {
        return byteData & 0xff;
    }

    /*
     * Compute the sample size as a function of minSideLength
     * and maxNumOfPixels.
     * minSideLength is used to specify that minimal width or height of a
     * bitmap.
     * maxNumOfPixels is used to speicfy the maximal size in pixels that is
     * tolerable in terms of memory usage.
     *
     * The function returns a sample size based on the constraints.
     * Both size and minSideLength can be passed in as -1
     * which indicates no care of the corresponding constraint.
     * The functions prefers returning a sample size that
     * generates a smaller bitmap, unless minSideLength = -1.
     *
     * Also, the function rounds up the sample size to a power of 2 or multiple
     * of 8 because BitmapFactory only honors sample size this way.
     * For example, BitmapFactory downsamples an image by 2 even though the
     * request is 3. So we round up the sample size to avoid OOM.
     */
    public static int computeSampleSize(BitmapFactory.Options options,
            int minSideLength, int maxNumOfPixels) {
        // The raw size is rounded up to a power of two up to 8, or to a multiple of 8 above that:
        // 3 becomes 4, 5 becomes 8, and 9 becomes (9 + 7) / 8 * 8 = 16.
        int initialSize = computeInitialSampleSize(options, minSideLength,
                maxNumOfPixels);

        int roundedSize = 1;
        // For initialSize 1 or less the loop never runs and the result stays 1.
        if (initialSize <= 8) {
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    private static int computeInitialSampleSize(BitmapFactory.Options options,
            int minSideLength, int maxNumOfPixels) {
        // Uses the header dimensions, so options must come from a bounds-only decode.
        double w = options.outWidth;
        double h = options.outHeight;

        // Smallest factor that keeps the pixel count under the budget: 4000x3000 with 1,000,000
        // pixels gives ceil(sqrt(12)) = ceil(3.46) = 4.
        int lowerBound = (maxNumOfPixels < 0) ? 1 :
                (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        // Largest factor that keeps both sides at least minSideLength: 4000x3000 with 500 gives
        // min(8, 6) = 6; without that limit the cap is 128.
        int upperBound = (minSideLength < 0) ? 128 :
                (int) Math.min(Math.floor(w / minSideLength),
                Math.floor(h / minSideLength));

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        // With both limits off the result is 1. With only the pixel budget set it is the lower
        // bound. Otherwise it is the side-length bound, which is never below the lower bound at
        // this point.
        if ((maxNumOfPixels < 0) && (minSideLength < 0)) {
            return 1;
        } else if (minSideLength < 0) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * Any failure to load the font file is logged and turns into null, so callers must handle a
     * null typeface.
     */
    public static Typeface createTypeface(String fontPath) {
        try {
            Typeface newTypeface = Typeface.createFromFile(fontPath);
            return newTypeface;
        } catch (Exception e) {
            Log.e(TAG, "set font failure");
            return null;
        }
    }

    /**
     * Announces the same URI twice, once with the platform action and once with the
     * camera-specific action, so listeners of either hear about the new picture.
     */
    public static void broadcastNewPicture(Context context, Uri uri) {
        Intent callForRefreshGallery = new Intent("android.hardware.action.NEW_PICTURE", uri);
        context.sendBroadcast(callForRefreshGallery);
        callForRefreshGallery = new Intent("com.android.camera.NEW_PICTURE", uri);
        context.sendBroadcast(callForRefreshGallery);
    }

    public static void broadcastNewVideo(Context context, Uri uri) {
        Intent callForRefreshGallery = new Intent("android.hardware.action.NEW_VIDEO", uri);
        context.sendBroadcast(callForRefreshGallery);
    }

    /**
     * Prefers the file descriptor over the path when both are given. A time of -1 lets the
     * retriever return whatever frame it considers representative. Any runtime failure leaves the
     * result null, and the retriever is released in every case.
     */
    public static Bitmap getVideoFrame(String fileName, FileDescriptor fd) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Log.i(TAG, "Start create video thumbnail");
        try {
            if (fd != null) {
                retriever.setDataSource(fd);
            } else {
                retriever.setDataSource(fileName);
            }
            Log.i(TAG, "create video thumbnail setDataSource end");
            bitmap = retriever.getFrameAtTime(-1);
            Log.i(TAG, "create video thumbnail getFrameAtTime end");
        } catch (IllegalArgumentException ex) {
            // Assume this is a corrupt video file
        } catch (RuntimeException ex) {
            // Assume this is a corrupt video file.
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | java.io.IOException ex) {
                // Ignore failures while cleaning up.
            }
        }
        return bitmap;
    }

    /**
     * Returns the duration metadata, which is in milliseconds, or -1 on failure. When the key is
     * absent, extractMetadata returns null and Integer.valueOf throws a NumberFormatException,
     * which the IllegalArgumentException catch turns into -1.
     */
    public static int getVideDuration(String filePath, FileDescriptor fd) {
        int duration = -1;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Log.i(TAG, "Start get video duration");
        try {
            if (fd != null) {
                retriever.setDataSource(fd);
            } else {
                retriever.setDataSource(filePath);
            }
            Log.i(TAG, "get video duration setDataSource end");
            Integer integerDur = Integer.valueOf(retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            duration = (integerDur != null) ? integerDur : -1;
            Log.i(TAG, "get video duration extractMetadata end");

        } catch (IllegalArgumentException ex) {
            // Assume this is a corrupt video file
        } catch (RuntimeException ex) {
            // Assume this is a corrupt video file.
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | java.io.IOException ex) {
                // Ignore failures while cleaning up.
            }
        }
        return duration;
    }

    /**
     * Works on a copy of tempValues so the caller's values are not changed. File.length gives 0
     * for a missing file, and the duration is stored only when positive. The row is inserted
     * first, then the temporary file is renamed to the _data path, and then the row is updated. A
     * missing temporary file or any exception reports a failure event, deletes the inserted row
     * and returns null.
     */
    public static Uri storeVideo(ContentResolver resolver, String filePath,
            ContentValues tempValues, long duration) {
        long time = System.currentTimeMillis();
        ContentValues values = new ContentValues(tempValues);
        File file = new File(filePath);
        long fileSize = file.length();
        long newDuration = duration;
        values.put("_size", Long.valueOf(fileSize));
        if (newDuration > 0) {
            values.put("duration", Long.valueOf(duration));
        }
        Uri videoUri = null;
        try {
            videoUri = resolver.insert(
                    Uri.parse("content://media/external/video/media"), values);
            String dataPath = values.getAsString("_data");
            File realFile = new File(filePath);
            if (realFile.exists()) {
                // The update below runs whether or not the rename succeeded; only success is
                // logged.
                if (realFile.renameTo(new File(dataPath))) {
                    Log.d(TAG, "video file rename success.");
                }
                resolver.update(videoUri, values, null, null);
            } else {
                CameraBusinessMonitor.reportSaveVideoFailEvent("no_vdo_tmp_file",
                        "tmp video file " + realFile.getPath() + " not exists");
                if (videoUri != null) {
                    resolver.delete(videoUri, null, null);
                    videoUri = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to add video to media store", e);
            CameraBusinessMonitor.reportSaveVideoFailEvent(
                    "rename_vdo_fail", e.getMessage());
            if (videoUri != null) {
                resolver.delete(videoUri, null, null);
                videoUri = null;
            }
        } finally {
            Log.v(TAG, "Current video URI: " + videoUri);
        }
        // Logs the elapsed milliseconds of the whole insert, rename and update sequence.
        Log.v(TAG, String.format("[schedule] storeVideo cost: %d",
                (System.currentTimeMillis() - time)));
        return videoUri;
    }

    /**
     * Returns null for null data or an unreadable header. With maxNumOfPixels of 0 or less,
     * options stay null and the image decodes at full size. The result is rotated by orientation
     * degrees.
     */
    public static Bitmap makeBitmap(byte[] jpegData, int maxNumOfPixels, int orientation) {
        if (jpegData == null) {
            return null;
        }

        BitmapFactory.Options options = null;
        if (maxNumOfPixels > 0) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
            // A cancelled decode or dimensions of -1 mean the header could not be parsed.
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                return null;
            }

            // Integer division of the width acts as the sample size, so the parameter behaves as a
            // target width: 4000 wide with 1000 gives 4, and a target wider than the image gives
            // 0, which the decoder treats as 1.
            options.inSampleSize = options.outWidth / maxNumOfPixels;
            options.inJustDecodeBounds = false;
            options.inInputShareable = true;
            options.inPurgeable = true;
        }

        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0,
                    jpegData.length, options);
            return rotate(bitmap, orientation);
        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "Got oom exception ", ex);
            return null;
        }
    }

    /**
     * Treats maxNumOfPixels as a pixel budget run through computeSampleSize, e.g. 4000x3000 with
     * 1,000,000 gives 4 and a 1000x750 bitmap. A non-positive budget decodes at full size. No
     * rotation is applied.
     */
    public static Bitmap makeBitmap(byte[] jpegData, int maxNumOfPixels) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
            if (options.mCancel || options.outWidth == -1
                    || options.outHeight == -1) {
                return null;
            }

            options.inSampleSize = maxNumOfPixels > 0 ? computeSampleSize(options,
                    -1, maxNumOfPixels) : 1;

            Log.i(TAG, "sample size : " + options.inSampleSize);
            options.inJustDecodeBounds = false;
            options.inDither = false;
            // Forces full 32-bit colour and turns off dithering for the final decode.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "Got oom exception ", ex);
            return null;
        }
    }

    /**
     * Fits the image inside a box of maxNumOfPixelsX by maxNumOfPixelsY using the larger of the
     * two ratios, truncated. The Y limit is only read when the X limit is positive.
     */
    public static Bitmap makeBitmap(byte[] jpegData, int maxNumOfPixelsX, int maxNumOfPixelsY,
                                    int orientation) {
        if (jpegData == null) {
            return null;
        }

        BitmapFactory.Options options = null;
        if (maxNumOfPixelsX > 0) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                return null;
            }

            float dx = (float) options.outWidth / maxNumOfPixelsX;
            float dy = (float) options.outHeight / maxNumOfPixelsY;
            // 4000x3000 into 1000x1000 gives dx 4.0 and dy 3.0, so the sample size is 4; ratios
            // below 1 truncate to 0, which the decoder treats as 1.
            int sampleSize = (int) (dx > dy ? dx : dy);

            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            options.inInputShareable = true;
            options.inPurgeable = true;
        }

        try {
            return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "Got oom exception ", ex);
            return null;
        }
    }

    /**
     * Same width-based sampling as the byte-array overload, but decodes from the file path; null
     * or missing files return null.
     */
    public static Bitmap makeBitmap(File imageFile, int maxNumOfPix, int orientation) {
        if (imageFile == null || !imageFile.exists()) {
            return null;
        }

        BitmapFactory.Options options = null;
        if (maxNumOfPix > 0) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getPath(), options);
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                return null;
            }

            options.inSampleSize = options.outWidth / maxNumOfPix;
            options.inJustDecodeBounds = false;
            options.inInputShareable = true;
            options.inPurgeable = true;
        }

        try {
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);
            return rotate(bitmap, orientation);
        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "Got oom exception ", ex);
            return null;
        }
    }

    /**
     * Delegates with 0 degrees, so no rotation is applied.
     */
    public static Bitmap makeBitmap(File imageFile, int maxNumOfPix) {
        return makeBitmap(imageFile, maxNumOfPix, 0);
    }

    public static Bitmap rotate(Bitmap b, int degrees) {
        return rotateAndMirror(b, degrees, false);
    }

    /**
     * Does nothing when there is no rotation, no mirror, or no bitmap. Mirroring scales x by -1
     * and then shifts the image back into positive coordinates by the width, or by the height for
     * quarter turns. Rotation is about the bitmap centre. The input is recycled when a new bitmap
     * is produced; on out-of-memory the input is returned unchanged.
     */
    public static Bitmap rotateAndMirror(Bitmap b, int degrees, boolean mirror) {
        if ((degrees != 0 || mirror) && b != null) {
            Matrix m = new Matrix();
            if (mirror) {
                m.postScale(-1, 1);
                // Normalises before the check, so -90 becomes 270; values that are not multiples
                // of 90 throw.
                degrees = (degrees + 360) % 360;
                if (degrees == 0 || degrees == 180) {
                    m.postTranslate(b.getWidth(), 0);
                } else if (degrees == 90 || degrees == 270) {
                    m.postTranslate(b.getHeight(), 0);
                } else {
                    throw new IllegalArgumentException("Invalid degrees=" + degrees);
                }
            }
            if (degrees != 0) {
                m.postRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
            }

            try {
                Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
                        m, true);
                if (b != b2) {
                    b.recycle();
                    b = b2;
                }
            } catch (OutOfMemoryError ex) {
                // We have no memory to rotate. Return the original bitmap.
            }
        }
        return b;
    }

    /**
     * Rotates about the centre and recycles the source only when a new bitmap comes back. Any
     * Throwable during creation is logged, and the original bitmap is returned.
     */
    public static Bitmap rotateImage(Bitmap bitmap, int degrees) {

        if (degrees != 0) {
            Matrix m = new Matrix();
            m.setRotate(degrees, ((float) bitmap.getWidth()) * 0.5f,
                    ((float) bitmap.getHeight()) * 0.5f);
            try {
                Bitmap b2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(),
                        m, true);
                if (b2 != bitmap) {
                    bitmap.recycle();
                }
                return b2;
            } catch (Throwable e) {
                Log.w(TAG, "Failed to rotate bitmap", e);
            }
        }
        return bitmap;
    }

    public static void clearBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static Bitmap makeSquareBitmap(Bitmap source) {
        return makeSquareBitmap(source, false);
    }

    /**
     * Crops the centre square from the longer side, e.g. 3000x4000 gives top 500 and a 3000x3000
     * bitmap. An already square source is returned as is, or copied when isDeepCopy is set.
     */
    public static Bitmap makeSquareBitmap(Bitmap source, boolean isDeepCopy) {
        if (source == null) {
            return null;
        }

        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap bitmap = null;
        if (width != height) {
            if (height > width) {
                int top = (height - width) / 2;
                bitmap = Bitmap.createBitmap(source, 0, top, width, width);
            } else {
                int left = (width - height) / 2;
                bitmap = Bitmap.createBitmap(source, left, 0, height, height);
            }
        } else {
            if (isDeepCopy) {
                bitmap = Bitmap.createBitmap(source);
            } else {
                bitmap = source;
            }
        }

        return bitmap;
    }

    /**
     * Only "1" maps to front; "0", any other id and null or empty ids all give back.
     */
    public static String convertCamerIdToDetail(String cameraId) {
        String returnString = "back";
        if (TextUtils.isEmpty(cameraId)) {
            return returnString;
        }

        if (cameraId.equals("0")) {
            returnString = "back";
        } else if (cameraId.equals("1")) {
            returnString = "front";
        }

        return returnString;
    }

    /**
     * Rounds to the nearest multiple of 90 and wraps 360 to 0: 44 gives 0, 45 gives 90 and 315
     * gives 0.
     */
    public static int roundOrientation(int orientation) {
        return ((orientation + 45) / 90 * 90) % 360;
    }

    // Rounds to one decimal place, then truncates that to an int
    public static int roundFloatToInt(float value) {
        // 2.96 becomes (int) 30.1 = 30, then 3; 2.94 becomes 29, then 2; -2.96 becomes (int) -30.1
        // = -30, then -3.
        if (value > 0.0f) {
            return (int) (value * 10.0f + 0.5) / 10;
        }
        return (int) (value * 10.0f - 0.5) / 10;
    }

    /**
     * A null activity or intent is logged and ignored, and a missing target activity is logged
     * instead of thrown.
     */
    public static void startActivityForResultSafe(Activity activity,
                                                  Intent intent,
                                                  int requestCode,
                                                  boolean flag) {
        if (activity == null || intent == null) {
            Log.e(TAG,
                    "startActivityForResultSafe, activity or intent is null, can not start new activity");
            return;
        }

        // setFlags replaces every flag already on the intent, not just adding the no-animation
        // flag.
        if (!flag) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startActivityForResultSafe get exception, " + e.getMessage());
        }
    }

    /**
     * Bounds-only decode, so no pixel memory is allocated; returns null when the header cannot be
     * parsed.
     */
    public static Size getJpegSize(byte[] jpegData) {
        Size jpegSize = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                return null;
            }
            jpegSize = new Size(options.outWidth, options.outHeight);
        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "Got oom exception ", ex);
            return null;
        }
        return jpegSize;
    }

    /**
     * Expects "WIDTHxHEIGHT" with a lowercase x, e.g. "4000x3000" gives Size(4000, 3000);
     * non-numeric parts return null.
     */
    public static Size convertStringToSize(String jpegSize) {
        Size captureSize = null;
        int width = 0;
        int height = 0;
        String[] sizes = jpegSize.split("x");
        try {
            width = Integer.parseInt(sizes[0]);
            height = Integer.parseInt(sizes[1]);
        } catch (NumberFormatException e) {
            Log.w(TAG, "convertStringToSize exception : " + e.getMessage());
            return null;
        }

        captureSize = new Size(width, height);
        return captureSize;
    }

    public static boolean isSecureKeyguard(Context context) {
        KeyguardManager kgmgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return kgmgr.isKeyguardSecure();
    }

    /**
     * Null maps to 0.
     */
    public static int convertIntegerToInt(Integer data) {
        int value = 0;
        if (data != null) {
            value = data.intValue();
        }
        return value;
    }

    public static boolean isCameraShown() {
        return sShow;
    }

    public static void setCameraShow(boolean show) {
        sShow = show;
    }

    public static boolean isStartingFromRapid() {
        Log.d(TAG, "isStartingFromRapid:" + sCameraFromRapid);
        return sCameraFromRapid;
    }

    /**
     * Turning the rapid flag off also clears the start-only flag, but turning it on leaves the
     * start-only flag as it was.
     */
    public static void setStartingFromRapid(boolean fromRapid) {
        Log.d(TAG, "setStartingFromRapid:" + fromRapid);
        sCameraFromRapid = fromRapid;
        if (!sCameraFromRapid) {
            sCameraFromRapidStartOnly = false;
        }
    }

    public static boolean isStartingFromRapidStartOnly() {
        return sCameraFromRapidStartOnly;
    }

    public static void setStartingFromRapidStartOnly(boolean startOnly) {
        sCameraFromRapidStartOnly = startOnly;
    }

    public static boolean isUsingSecondarySensorOnly() {
        return sUsingSecondarySensorOnly;
    }

    public static void setUsingSecondarySensorOnly(boolean usingSecondarySensor) {
        Log.d(TAG, "setUsingSecondarySensorOnly: " + usingSecondarySensor);
        sUsingSecondarySensorOnly = usingSecondarySensor;
    }

    /**
     * Saves the current secure setting (0 when absent) before forcing it to 1. Any exception, such
     * as a refused write, is logged, and in that case the saved value may not be set.
     */
    public static void activeFingerPrintCaptureKey(Context context) {
        try {
            mTmpFpSlideSwitch = Settings.Secure.getInt(context.getContentResolver(),
                    "fingerprint_slide_switch", 0);
            Settings.Secure.putInt(context.getContentResolver(),
                    "fingerprint_slide_switch", 1);
        } catch (Exception e) {
            Log.e(TAG, "Settings not found exception");
        }
    }

    /**
     * Writes back the saved value and then resets it to 0, so a second call without a new
     * activation writes 0.
     */
    public static void deactiveFingerPrintCaptureKey(Context context) {
        try {
            Settings.Secure.putInt(context.getContentResolver(),
                    "fingerprint_slide_switch", mTmpFpSlideSwitch);
            mTmpFpSlideSwitch = 0;
        } catch (Exception e) {
            Log.e(TAG, "Settings not found exception");
        }
    }

    public static boolean isStartFromGlobal() {
        return sCameraFromGlobal;
    }

    public static void setStartFromGlobal(boolean fromGlobal) {
        sCameraFromGlobal = fromGlobal;
    }

    public static boolean isLowTemp() {
        return isLowTemp;
    }

    public static void setLowTemp(boolean lowTemp) {
        isLowTemp = lowTemp;
    }

    public static boolean hasShowLowTempDialog() {
        return hasShowLowTempDialog;
    }

    public static void setHasShowLowTempDialog(boolean hasShown) {
        hasShowLowTempDialog = hasShown;
    }

    /**
     * Returns null when context is null or the configuration check fails. Otherwise the font is
     * created from the asset once under the class lock and reused afterwards. A RuntimeException
     * leaves the cache null, so the next call tries again.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("LI_LAZY_INIT_STATIC")
    public static Typeface createLKTypeFace(Context context) {
        Typeface typeface = null;
        synchronized (Util.class) {
            try {
                if (context == null || !CustomConfigurationUtil.isDMSupported()) {
                    return typeface;
                }
                if (lkTypeface == null) {
                    Log.d(TAG, "createFromAsset");
                    lkTypeface = Typeface.createFromAsset(context.getAssets(),
                            "LG1055_Regular.ttf");
                }
                typeface = lkTypeface;
            } catch (RuntimeException e) {
                Log.e(TAG, "cannot create Leica Font");
            }
        }
        return typeface;
    }


    public static Typeface getProLKTypeFace(Context context) {
        return createLKTypeFace(context);
    }

    /**
     * Compares the configured locale's language code by suffix rather than by equality.
     */
    public static boolean isLKSupportedLanguages(Context context) {
        if (context == null) {
            return false;
        }
        String language = context.getResources().getConfiguration().locale.getLanguage();
        for (String str : lkSupportLanguages) {
            if (language.endsWith(str)) {
                return true;
            }
        }
        return false;
    }

    public static Typeface getLKTypeFace(Context context) {
        if (!isLKSupportedLanguages(context)) {
            return null;
        }
        return createLKTypeFace(context);
    }

    /**
     * Does nothing for an empty view list or an unavailable font, and skips null views. The
     * fetched font replaces the cached one.
     */
    public static void setLKTypeFace(Context context, TextView... textViews) {

        if (textViews == null || textViews.length == 0) {
            return;
        }

        lkTypeface = getLKTypeFace(context);
        if (lkTypeface == null) {
            return;
        }

        for (TextView textView : textViews) {
            if (textView != null) {
                textView.setTypeface(lkTypeface);
            }
        }
    }

    /**
     * Calls the hidden static UserHandle.getUserId through reflection; the receiver passed to
     * invoke is ignored for a static method. Any reflection failure leaves -1.
     */
    public static int getUserId(int uid) {
        int userId = -1;
        Class<?> userHandle;
        try {
            userHandle = Class.forName("android.os.UserHandle");
            Method getUserId = userHandle.getMethod("getUserId",
                    int.class);
            userId = (Integer) getUserId.invoke(userHandle, uid);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException" + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "NoSuchMethodException" + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException" + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(TAG, "InvocationTargetException" + e.getMessage());
        }
        return userId;
    }

    /**
     * True only when the process belongs to user 0, the system user; a failed lookup returns -1
     * and therefore false.
     */
    public static boolean isDeviceOwner() {
        int genuineUserId = 0;
        int myUid = android.os.Process.myUid();
        int myUserId = getUserId(myUid);
        return myUserId == genuineUserId;
    }

    /**
     * Checks the text form of the default locale by containment, so a value such as "zh_CN_#Hans"
     * also matches.
     */
    public static boolean isSimplifiedChinese() {
        String language = Locale.getDefault().toString();
        Log.d(TAG, "language is " + language);
        String simplifiedChinese = "zh_CN";
        String singaporeChinese = "zh_SG";
        if (!TextUtils.isEmpty(language) && language.contains(simplifiedChinese)) {
            return true;
        } else if (!TextUtils.isEmpty(language) && language.contains(singaporeChinese)) {
            return true;
        }
        return false;
    }

    /**
     * Upper-cases with the configuration locale only when text is non-empty, context is present
     * and the configuration check passes; otherwise text comes back unchanged.
     */
    public static String toUpperCase(String text, Context context) {
        String returnString = text;
        if (!StringUtil.isEmptyString(text) && context != null
                && CustomConfigurationUtil.isDMSupported()) {
            java.util.Locale locale = context.getResources().getConfiguration().locale;
            returnString = text.toUpperCase(locale);
        }
        return returnString;
    }

    /**
     * A missing telephony service counts as not ringing.
     */
    public static boolean isPhoneRingingCompat(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
            return true;
        }
        return false;
    }


    // Stable when the variance of both coordinates, divided by the point count, stays below the cut-off
    public static boolean isPointsStable(List<Point> points) {
        // Fewer than three points never count as stable.
        if (CollectionUtil.isEmptyCollection(points)) {
            return false;
        }
        if (points.size() < 3) {
            return false;
        }
        int x_sum = 0;
        int y_sum = 0;
        double x_s = 0;
        double y_s = 0;
        int pointsNum = points.size();
        int[] pointx = new int[pointsNum];
        int[] pointy = new int[pointsNum];
        int i = 0;
        for (Point p : points) {
            x_sum += p.x;
            pointx[i] = p.x;
            y_sum += p.y;
            pointy[i] = p.y;
            i++;
        }
        float x_average = (float) x_sum * 1.0f / pointsNum;
        float y_average = (float) y_sum * 1.0f / pointsNum;
        for (i = 0; i < pointsNum; i++) {
            x_s += Math.pow((pointx[i] - x_average), 2);
            y_s += Math.pow((pointy[i] - y_average), 2);
        }
        // Squared deviations are divided by n squared. For four points with x = 0, 0, 10, 10, the
        // mean is 5, the sum of squares is 100 and 100 / 16 = 6.25, which is below the cut-off of
        // 10.
        double xds = x_s / (pointsNum * pointsNum);
        double yds = y_s / (pointsNum * pointsNum);
        double cutOffVar = 10.0d;
        if (xds < cutOffVar && yds < cutOffVar) {
            return true;
        } else {
            return false;
        }
    }

    public static long getStartTime() {
        return sStartTime;
    }

    public static void recordStartTime() {
        sStartTime = System.currentTimeMillis();
        Log.d(TAG, "recordStartTime: " + sStartTime);
    }

    /**
     * The first read without a prior setResumeTime records the current time, so later reads return
     * that same instant.
     */
    public static long getResumeTime() {
        if (0 == sResumeTime) {
            setResumeTime();
        }
        return sResumeTime;
    }

    public static void setResumeTime() {
        sResumeTime = System.currentTimeMillis();
    }

    // Reads the first line of /proc/meminfo and keeps its numeric value
    private static void getTotalMemorySize() {

        // On Linux the first line is "MemTotal:" followed by a number in kB, so the second
        // whitespace-separated token is the total.
        String dir = "/proc/meminfo";
        FileInputStream fileReader = null;
        InputStreamReader inputReader = null;
        BufferedReader bufferReader = null;
        String line = null;
        try {
            fileReader = new FileInputStream(dir);
            inputReader = new InputStreamReader(fileReader, "UTF-8");
            bufferReader = new BufferedReader(inputReader);
            line = bufferReader.readLine();
            if (line != null) {
                String[] subLine = line.split("\\s+");
                mTotalMemory = Util.convertIntegerToInt(Integer.valueOf(subLine[1]));
                Log.i(TAG, "total memory size is " + mTotalMemory);
            }
        } catch (IOException e) {
            Log.e(TAG, String.format("getTotalMemorySize failed , get exception %s"
                    , e.getMessage()));
        } finally {
            // Closes the readers from the outermost inward, each in its own try, so one failed
            // close does not skip the others.
            if (bufferReader != null) {
                try {
                    bufferReader.close();
                } catch (IOException e) {
                    Log.e(TAG, String.format("bufferReader close failed , get exception %s"
                            , e.getMessage()));
                }
            }
            if (inputReader != null) {
                try {
                    inputReader.close();
                } catch (IOException e) {
                    Log.e(TAG, String.format("inputReader close failed , get exception %s"
                            , e.getMessage()));
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    Log.e(TAG, String.format("input close failed , get exception %s"
                            , e.getMessage()));
                }
            }

        }
    }

    /**
     * The threshold of 1,048,576 kB is 1 GiB. If the read fails, the total stays 0, the result is
     * true and the next call reads again.
     */
    public static boolean isSmallMemoryFeature() {
        if (mTotalMemory == 0) {
            getTotalMemorySize();
        }
        return (mTotalMemory <= 1048576);
    }

    /**
     * Reads the global animator duration scale through reflection on a static method, falling back
     * to 1 when the method cannot be found or invoked.
     */
    public static float getAnimatorDurationScale() {
        try {
            Method getDurationScale = ValueAnimator.class.getMethod("getDurationScale");
            return (float) getDurationScale.invoke(ValueAnimator.class);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.w(TAG, "Failed to getDurationScale.\n" + e.getMessage());
        }
        return 1;
    }

    /**
     * Logs a synthetic exception whose stack keeps frames 1 to 3. Frame 0 is this method, so the
     * trace starts at the caller and the two frames above it.
     */
    public static void printIgnoredMethod(String method, String cause) {
        RuntimeException exception = new RuntimeException(method + " : <"
                + cause + "> is ignored.\n");
        StackTraceElement[] elements = exception.getStackTrace();
        StackTraceElement[] subElements = { elements[1], elements[2], elements[3] };
        exception.setStackTrace(subElements);
        Log.w(TAG, exception);
    }

    /**
     * Looks up a platform manager class by name, gets its singleton and asks it about the screen.
     * Any listed exception or error is logged, and the last cached answer is returned.
     */
    public static boolean isCurveScreen(Context context) {

        try {
            Class<?> clazz = Class.forName("huawei.android.os.HwGeneralManager");
            Method method = clazz.getMethod("isCurveScreen");
            Object manager = clazz.getMethod("getInstance").invoke(null);
            sIsCurveScreen = (boolean) method.invoke(manager);
        } catch (Exception e) {
            Log.e(TAG, "isCurveScreen fail", e);
        } catch (NoClassDefFoundError e) {
            Log.e(TAG, "isCurveScreen HwGeneralManager not support", e);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "HwGeneralManager isSupportForce UnsatisfiedLinkError", e);
        } catch (NoSuchMethodError e) {
            Log.e(TAG, "HwGeneralManager isSupportForce NoSuchMethodError", e);
        }
        return sIsCurveScreen;
    }

    /**
     * Euclidean distance between the two points.
     */
    public static float distance(float p1X, float p1Y, float p2X, float p2Y) {
        float x = p1X - p2X;
        float y = p1Y - p2Y;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Null faces report the largest float, so they sort as farthest when comparing distances.
     */
    public static float distance(RectF face1, RectF face2) {
        if (face1 != null && face2 != null) {
            return distance(face1.centerX(), face1.centerY(), face2.centerX(), face2.centerY());
        }
        return Float.MAX_VALUE;
    }

    /**
     * Null or empty rectangles have area 0.
     */
    public static float getArea(RectF face) {
        if (face == null || face.isEmpty()) {
            return 0.0f;
        }
        return face.width() * face.height();
    }

    public static void setStartingFromFlip(boolean startFromFlip) {
        sCameraFromFlip = startFromFlip;
    }

    /**
     * A component is set only when both package and class are non-empty, the action only when
     * non-empty, and extras with an empty key or value are skipped.
     */
    public static Intent makeActivityIntent(String pkg, String className,
                                            String action, Map<String, String> extras) {
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(className)) {
            intent.setComponent(new ComponentName(pkg, className));
        }
        if (!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        }
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    intent.putExtra(key, value);
                }
            }
        }
        return intent;
    }

    public static String getTitleFromPicPath(String filepath) {
        String title = null;
        if (filepath != null) {
            // Takes the text between the last slash and the last dot, e.g. "/a/b/IMG_1.jpg" gives
            // "IMG_1".
            title = filepath.substring(filepath.lastIndexOf('/') + 1, filepath.lastIndexOf('.'));
        }
        return title;
    }

    /**
     * Queries the data column and reads it from the first row. A null URI, a null cursor or any
     * exception gives null, and the cursor is closed in every case.
     */
    public static String picUri2Path(ContentResolver resolver, Uri uri) {
        if (uri == null) {
            return null;
        }
        String[] proj = { MediaStore.Images.Media.DATA };
        String value = null;
        Cursor cursor = null;
        try {
            Log.d(TAG, "picUri2Path uri: " + uri);
            cursor = resolver.query(uri, proj, null, null, null);
            if (cursor != null) {
                int columnId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                value = cursor.getString(columnId);
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("uri2Path got a exception: %s", e.getMessage()));
        } finally {
            if (null != cursor) {
                FileUtil.closeSilently(cursor);
            }
        }
        return value;
    }

    /**
     * Rounds each edge independently into the caller's rect, e.g. 1.5 becomes 2 and 1.4 becomes 1.
     */
    public static void rectFToRect(RectF rectF, Rect rect) {
        rect.left = Math.round(rectF.left);
        rect.top = Math.round(rectF.top);
        rect.right = Math.round(rectF.right);
        rect.bottom = Math.round(rectF.bottom);
    }

    /**
     * Opens the saved image in the gallery's camera view. Secure or remote-control launches also
     * pass the capture start time and a secure-album flag. If no activity handles that action, a
     * plain view intent is tried next, and failure there is only logged.
     */
    public static void goToGallery(Context context, Bundle mData, Uri mSaveUri) {
        Intent intent = new Intent();
        intent.setAction("com.huawei.gallery.action.VIEW_PHOTO_FROM_HWCAMERA");
        intent.putExtra("local-merge-camera-album", true);
        if (mData != null) {
            boolean isSecure = mData.getBoolean("is-secure-camera",
                    false);
            boolean isRemoteControl = mData.getBoolean(
                    "is_remote_control", false);
            if (isSecure || isRemoteControl) {
                intent.putExtra("start-taken-time",
                        mData.getLong("start-taken-time", 0));
                intent.putExtra("is-secure-camera-album", true);
            }
        }
        intent.setDataAndType(mSaveUri, "image/*");
        intent.putExtra("camera_to_gallery_mode",
                "thumbnail");
        Log.d(TAG, "goToGallery before startActivity");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "try to launch action.view");
            Intent viewIntent = new Intent();
            viewIntent.setAction(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(mSaveUri, "image/*");
            try {
                context.startActivity(viewIntent);
            } catch (ActivityNotFoundException e1) {
                Log.w(TAG, "ActivityNotFoundException: " + e1);
            }
        }

        // This casts the context to Activity to set the transition, so on this branch the caller
        // must pass an Activity.
        if (CustomConfigurationUtil.isHuaweiProduct()) {
            Activity activity = (Activity) context;
            activity.overridePendingTransition(R.anim.camera_to_gallery_open_enter,
                    R.anim.camera_to_gallery_open_exit);
        }
    }

}
