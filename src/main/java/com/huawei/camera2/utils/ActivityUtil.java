/*
 * Static helpers that read how the camera activity was launched and handle output for external
 * capture requests. Intent reads go through two private accessors that, like setIntent and
 * getVideoQuality, lock on the class, so reading the action or extras does not interleave with the
 * intent being replaced. The public queries first match the launch action against the standard
 * capture actions and a combined image-and-video action, then read one extra, falling back to
 * null, 0, -1 or false when the action or extras are missing. The rest runs work on the UI thread,
 * toggles immersive system UI with a listener callback, vibrates, and writes bytes to a temporary
 * file or a content URI, reporting write failures to the monitoring classes.
 */
package com.huawei.camera2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import com.huawei.camera2.utils.radar.CameraBusinessMonitor;
import com.huawei.camera2.utils.radar.CameraBusinessRadar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ActivityUtil {
    /**
     * Maps each display rotation constant to a degree value, for example ROTATION_90 to 0 and
     * ROTATION_180 to 270; filled once in the static block.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    private static final String TAG = ActivityUtil.class.getSimpleName();
    /**
     * Single static listener notified by showSystemUI; setting another one replaces it, and null
     * turns the callback off.
     */
    private static NavigationBarVisibilityListener navigationBarVisibilityListener;

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    public static void clearForceTouchTagIfNeed(Intent activityIntent) {
        Bundle bundle = activityIntent.getExtras();
        // The tag is overwritten with a different string rather than removed, so
        // isCalledFromForceTouch returns false afterwards; putExtras writes the changed bundle
        // back into the intent.
        if (bundle != null && "force_touch_tag".equals(bundle.getString("force_touch_tag"))) {
            bundle.putString("force_touch_tag", "not_force_touch_tag");
            activityIntent.putExtras(bundle);
        }
    }

    public static void deleteTempFile(Context context, String fileName) {
        if (context == null) {
            return;
        }
        // A failed delete, including when no such file exists, is only logged.
        if (!context.getFileStreamPath(fileName).delete()) {
            android.util.Log.e(TAG, "delete file failure.");
        }
    }

    private static String getActivityAction(Activity activity) {
        // Same class lock as setIntent, so the intent read here is not swapped out midway.
        synchronized (ActivityUtil.class) {
            if (activity != null) {
                Intent intent = activity.getIntent();
                return intent == null ? null : intent.getAction();
            } else {
                Log.e(TAG, "getActivityAction:context is null");
                return null;
            }
        }
    }

    private static Bundle getActivityExtras(Activity activity) {
        synchronized (ActivityUtil.class) {
            Bundle bundle = null;
            if (activity != null) {
                Intent intent = activity.getIntent();
                if (intent == null) {
                    return null;
                }
                // A failure while reading extras is logged and yields null, which callers treat
                // the same as having no extras.
                try {
                    bundle = intent.getExtras();
                } catch (Exception e) {
                    Log.e(TAG, "get ActivityExtras failed, e: " + e);
                }
                return bundle;
            }
            Log.e(TAG, "getActivityExtras:context is null");
            return null;
        }
    }

    /**
     * Classifies the launch into a numeric entry type: no action or an unrecognised action gives
     * 16, video capture 1, secure still camera 32 and the combined action 4; for the two image
     * capture actions, is_camcard true gives 8, a start_from of start_from_watch sets the watch
     * flag and gives 16, and anything else gives 2.
     */
    public static int getCameraEntryType(Activity activity) {
        String action = getActivityAction(activity);
        if (action == null) {
            return 16;
        }
        String keyStartFrom = null;
        Bundle bundle = getActivityExtras(activity);
        boolean keyIsCamcard = false;
        if (action.equals("android.media.action.VIDEO_CAPTURE")) {
            return 1;
        }
        if (action.equals("android.media.action.STILL_IMAGE_CAMERA_SECURE")) {
            return 32;
        }
        if (action.equals("android.media.action.IMAGE_CAPTURE_SECURE") || action.equals("android.media.action.IMAGE_CAPTURE")) {
            if (bundle != null) {
                keyIsCamcard = bundle.getBoolean("is_camcard", false);
                keyStartFrom = bundle.getString("start_from", null);
                Log.d(TAG, "startFrom=" + keyStartFrom);
            }
            // is_camcard is checked before start_from, so a camcard launch that also comes from
            // the watch still gives 8 and leaves the watch flag unset.
            if (keyIsCamcard) {
                return 8;
            }
            if ("start_from_watch".equals(keyStartFrom)) {
                AppUtil.setFromeWatchFlag(true);
                return 16;
            }
            return 2;
        } else if (action.equals("com.huawei.media.action.IMAGE_AND_VIDEO_CAPTURE")) {
            return 4;
        } else {
            return 16;
        }
    }

    public static String getCropValue(Activity activity) {
        String action = getActivityAction(activity);
        if (action == null) {
            return null;
        }
        Bundle extras = getActivityExtras(activity);
        // Crop is read only for the two image capture actions and the combined action; a video
        // capture launch always gets null.
        if (extras != null && (action.equals("android.media.action.IMAGE_CAPTURE") 
        		|| action.equals("android.media.action.IMAGE_CAPTURE_SECURE")
                || action.equals("com.huawei.media.action.IMAGE_AND_VIDEO_CAPTURE"))) {
            return extras.getString("crop");
        }
        return null;
    }

    public static Size getDefaultDisplaySize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return new Size(point.x, point.y);
    }

    public static int getDisplayRotation(Context context) {
        return 0;
    }

    public static Uri getExtraOutput(Activity activity) {
        String action = getActivityAction(activity);
        if (action == null) {
            return null;
        }
        Bundle extras = getActivityExtras(activity);
        // The output URI is honoured for video, both image capture actions and the combined
        // action; any other action, or absent extras, gives null.
        if (extras == null || (!(action.equals("android.media.action.VIDEO_CAPTURE") || action.equals("android.media.action.IMAGE_CAPTURE")
                || action.equals("android.media.action.IMAGE_CAPTURE_SECURE")
                || action.equals("com.huawei.media.action.IMAGE_AND_VIDEO_CAPTURE")))) {
            return null;
        }
        return (Uri) extras.getParcelable("output");
    }

    public static String getForceTouchCameraID(Intent activityIntent) {
        Bundle bundle = activityIntent.getExtras();
        // With extras present but no cameraId key the result is "0"; with no extras at all it is
        // null.
        return bundle == null ? null : bundle.getString("cameraId", "0");
    }

    public static String getForceTouchMode(Intent activityIntent) {
        Bundle bundle = activityIntent.getExtras();
        return bundle == null ? null : bundle.getString("mode");
    }

    public static long getMaxFileSizeLimit(Activity activity) {
        String action = getActivityAction(activity);
        if (action == null) {
            return 0;
        }
        Bundle extras = getActivityExtras(activity);
        // Only video and combined launches carry a size limit; 0 is returned both when the extra
        // is absent and when the action does not qualify.
        if (extras == null || (!(action.equals("android.media.action.VIDEO_CAPTURE") 
        		|| action.equals("com.huawei.media.action.IMAGE_AND_VIDEO_CAPTURE")))) {
            return 0;
        }
        return extras.getLong("android.intent.extra.sizeLimit", 0);
    }

    public static int getMaxVideoDurationLimit(Activity activity) {
        String action = getActivityAction(activity);
        if (action == null) {
            return 0;
        }
        Bundle extras = getActivityExtras(activity);
        if (extras == null || (!(action.equals("android.media.action.VIDEO_CAPTURE") 
        		|| action.equals("com.huawei.media.action.IMAGE_AND_VIDEO_CAPTURE")))) {
            return 0;
        }
        return extras.getInt("android.intent.extra.durationLimit", 0);
    }

    public static int getVideoQuality(Activity activity) {
        synchronized (ActivityUtil.class) {
            String action = getActivityAction(activity);
            // The whole check holds the class lock; the nested accessors take the same lock again,
            // which Java monitors allow because they are reentrant.
            if (action == null || getActivityExtras(activity) == null) {
                return -1;
            } else if (!action.equals("android.media.action.VIDEO_CAPTURE") 
            		&& !action.equals("com.huawei.media.action.IMAGE_AND_VIDEO_CAPTURE")) {
                return -1;
            } else {
                return getVideoQuality(activity.getIntent());
            }
        }
    }

    /**
     * Maps the raw extra to -1 when absent, 4 when it is exactly 4, 1 for any other positive value
     * and 0 for zero or negative; for example 2 gives 1 and -3 gives 0.
     */
    private static int getVideoQuality(Intent intent) {
        int quality = -1;
        if (intent.hasExtra("android.intent.extra.videoQuality")) {
            int value = intent.getIntExtra("android.intent.extra.videoQuality", 0);
            if (value > 0) {
                quality = 1;
            } else {
                quality = 0;
            }
            // Checked after the sign test so that 4 replaces the 1 just assigned.
            if (4 == value) {
                quality = 4;
            }
        }
        return quality;
    }

    public static boolean isCalledFromForceTouch(Intent activityIntent) {
        Bundle bundle = activityIntent.getExtras();
        if (bundle == null || !"force_touch_tag".equals(bundle.getString("force_touch_tag"))) {
            return false;
        }
        return true;
    }

    public static boolean isExternalCaptureIntent(Activity activity) {
        // The photo and calling-card checks split the image capture actions on is_camcard, so for
        // those actions exactly one of the two is true.
        if (ismPhotoCaptureIntent(activity) || ismVideoCaptureIntent(activity) || ismImageAndVideoCaptureIntent(activity) || ismCallingCardCaptureIntent(activity)) {
            return true;
        }
        return false;
    }

    private static boolean ismCallingCardCaptureIntent(Activity activity) {
        String action = getActivityAction(activity);
        Bundle extras = getActivityExtras(activity);
        boolean isCamCard = false;
        // Only the two image capture actions can be a calling-card launch; a null action fails
        // both equals checks and returns false.
        if (!"android.media.action.IMAGE_CAPTURE".equals(action) && !"android.media.action.IMAGE_CAPTURE_SECURE".equals(action)) {
            return false;
        }
        if (extras != null) {
            isCamCard = extras.getBoolean("is_camcard", false);
        }
        if (isCamCard) {
            return true;
        }
        return false;
    }

    private static boolean ismImageAndVideoCaptureIntent(Activity activity) {
        if ("com.huawei.media.action.IMAGE_AND_VIDEO_CAPTURE".equals(getActivityAction(activity))) {
            return true;
        }
        return false;
    }

    private static boolean ismPhotoCaptureIntent(Activity activity) {
        String action = getActivityAction(activity);
        Bundle extras = getActivityExtras(activity);
        boolean isCamCard = false;
        if (!"android.media.action.IMAGE_CAPTURE".equals(action) && !"android.media.action.IMAGE_CAPTURE_SECURE".equals(action)) {
            return false;
        }
        if (extras != null) {
            isCamCard = extras.getBoolean("is_camcard", false);
        }
        if (isCamCard) {
            return false;
        }
        return true;
    }

    private static boolean ismVideoCaptureIntent(Activity activity) {
        if ("android.media.action.VIDEO_CAPTURE".equals(getActivityAction(activity))) {
            return true;
        }
        return false;
    }

    public static ParcelFileDescriptor openFileDescriptor(Activity activity, Uri uri, String mode) {
        try {
            return activity.getContentResolver().openFileDescriptor(uri, mode);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    public static OutputStream openOutputStream(Activity activity, Uri uri) {
        try {
            return activity.getContentResolver().openOutputStream(uri);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "openOutputStream fail: uri=" + uri);
            // Open failures are reported to both monitors here, so writeDataToUri reports only its
            // own write failures.
            CameraBusinessMonitor.reportSavePictureFailedEvent(null, uri.getPath(), 1, null);
            CameraBusinessRadar.saveRadarWithLog("100", "1101", 65, "openOutputStream fail: uri=" + uri);
            return null;
        }
    }

    public static void runOnUiThread(Activity activity, Handler handler, Runnable runnable) {
        if (activity == null) {
            return;
        }
        // On the main thread the runnable runs at once and synchronously; from any other thread it
        // is posted to the handler, and with a null handler it is dropped after a debug log.
        if (Thread.currentThread() == activity.getMainLooper().getThread()) {
            runnable.run();
        } else if (handler == null) {
            Log.d(TAG, "runOnUiThread: handler == null");
        } else {
            handler.post(runnable);
        }
    }

    public static void runOnUiThread(Activity activity, Runnable runnable) {
        if (activity == null) {
            return;
        }
        // Unlike the handler variant, a non-null activity never drops the runnable: off the main
        // thread the activity queues it.
        if (Thread.currentThread() == activity.getMainLooper().getThread()) {
            runnable.run();
        } else {
            activity.runOnUiThread(runnable);
        }
    }

    public static void setIntent(Activity activity, Intent newIntent) {
        synchronized (ActivityUtil.class) {
            if (activity != null) {
                activity.setIntent(newIntent);
            }
        }
    }

    public static void setNavigationBarVisibilityListener(NavigationBarVisibilityListener listener) {
        navigationBarVisibilityListener = listener;
    }

    public static boolean shouldSaveOutput(Activity activity) {
        String action = getActivityAction(activity);
        if (action == null) {
            return false;
        }
        Bundle extras = getActivityExtras(activity);
        if (extras == null || (!(action.equals("android.media.action.IMAGE_CAPTURE")
                || action.equals("android.media.action.IMAGE_CAPTURE_SECURE")
                || action.equals("com.huawei.media.action.IMAGE_AND_VIDEO_CAPTURE")))) {
            return false;
        }
        return extras.getBoolean("save_output", false);
    }

    public static void showSystemUI(Activity activity, boolean show) {
        // The three layout flags are added to the current flags whether showing or hiding, so
        // content keeps its full-screen layout in both states.
        int visibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        		| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        		| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) | activity.getWindow().getDecorView().getSystemUiVisibility();
        // 2054 = hide navigation | fullscreen | immersive
        if (show) {
            // Showing proceeds only when all three hide bits are set; if, say, only the fullscreen
            // bit is set, the method returns without changing flags or notifying the listener. The
            // XOR then clears exactly those three bits.
            if ((visibility & 2054) != 2054) {
                return;
            }
            visibility ^= 2054;
        } else {
            visibility |= 2054;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
        // The listener is copied to a local so a concurrent reset to null cannot fall between the
        // check and the call; it receives 0 when the UI is shown and 4 when hidden.
        NavigationBarVisibilityListener listener = navigationBarVisibilityListener;
        if (listener != null) {
            listener.onNavigationBarVisibilityChanged(show ? 0 : 4);
        }
        Log.v(TAG, "FLOW showSystemUI : " + show);
    }

    public static void vibrate(Activity activity, long duraction) {
        // A null Vibrator service means nothing happens; the duration is passed through in
        // milliseconds.
        Vibrator vibrator = (Vibrator) activity.getSystemService("vibrator");
        if (vibrator != null) {
            vibrator.vibrate(duraction);
        }
    }

    public static Uri writeDataToTempFile(Context context, byte[] data, String fileName) {
        if (context == null) {
            return null;
        }
        Uri tempFile = null;
        FileOutputStream out = null;
        try {
            File file = context.getFileStreamPath(fileName);
            // Any previous file of that name is removed first; a failure, such as no existing
            // file, is only logged and the write still goes ahead.
            if (!file.delete()) {
                android.util.Log.e(TAG, "delete file failure.");
            }
            // Mode 0 is the private mode, so the file is readable only by this app and is
            // truncated rather than appended to.
            out = context.openFileOutput(fileName, 0);
            out.write(data);
            // The URI is built only after the write succeeds, so any earlier IO failure ends in a
            // null return below.
            tempFile = Uri.fromFile(file);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "writeDataToTempFile output stream close exception:" + e.getMessage());
                }
            }
        } catch (FileNotFoundException e2) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e3) {
                    Log.e(TAG, "writeDataToTempFile output stream close exception:" + e3.getMessage());
                    return null;
                }
            }
            return null;
        } catch (IOException e4) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e5) {
                    Log.e(TAG, "writeDataToTempFile output stream close exception:" + e5.getMessage());
                    return null;
                }
            }
            return null;
        } catch (Throwable th) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e6) {
                    Log.e(TAG, "writeDataToTempFile output stream close exception:" + e6.getMessage());
                }
            }
            throw th;
        }
        return tempFile;
    }

    /**
     * Returns true once all bytes are written, even if the following close fails; null data or
     * URI, a URI that cannot be opened, or a write failure give false.
     */
    public static boolean writeDataToUri(Activity activity, byte[] data, Uri uri) {
        if (data == null || uri == null) {
            return false;
        }
        OutputStream outputStream = openOutputStream(activity, uri);
        if (outputStream == null) {
            return false;
        }
        try {
            outputStream.write(data);
            try {
                outputStream.close();
                return true;
            } catch (IOException e) {
                Log.e(TAG, "writeDataToUri output stream close exception:" + e.getMessage());
                return true;
            }
        } catch (IOException e2) {
            Log.e(TAG, "outputStream write fail");
            // Write failures go to the same two monitors that openOutputStream uses for open
            // failures.
            CameraBusinessMonitor.reportSavePictureFailedEvent(null, uri.getPath(), 1, null);
            CameraBusinessRadar.saveRadarWithLog("100", "1101", 65, "outputStream write fail: uri=" + uri);
            try {
                outputStream.close();
                return false;
            } catch (IOException e3) {
                Log.e(TAG, "writeDataToUri output stream close exception:" + e3.getMessage());
                return false;
            }
        } catch (Throwable th) {
            try {
                outputStream.close();
            } catch (IOException e4) {
                Log.e(TAG, "writeDataToUri output stream close exception:" + e4.getMessage());
            }
            throw th;
        }
    }

    public interface NavigationBarVisibilityListener {
        void onNavigationBarVisibilityChanged(int visibility);
    }
}
