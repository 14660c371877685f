/*
 * Handles each document-mode capture after the JPEG arrives. A post-capture handler takes the
 * image bytes and starts a background thread that trims the document out of the picture, shows a
 * preview of the result and saves it. onStart registers the handler on the mode's capture flow and
 * onStop removes the same one, so the two are called in pairs. A flag guarded by the DRTrim class
 * lock marks a trim in progress, and captures that arrive while it is set are released without
 * processing.
 */
package com.huawei.camera2.mode.documentrecognition;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;
import android.util.Log;

import com.bumptech.glide.R;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.DREngine;
import com.huawei.camera2.utils.ExifUtil;
import com.huawei.camera2.utils.Util;

public class DRTrim {
    private static final String TAG = "osgi " + "NCAM_" + DRTrim.class.getSimpleName();
    protected Context mContext;
    private boolean mIsTriming = false;
    protected Activity mActivity;
    private IDocumentRecognitionContext mDocumentRecognitionContext;
    private Mode.CaptureFlow.PostCaptureHandler captureCallback;

    public DRTrim(Context context, IDocumentRecognitionContext documentRecognitionContext) {
        this.mContext = context;
        // The context must be an Activity, because this cast fails otherwise and the UI posts
        // below rely on it.
        this.mActivity = (Activity) context;
        this.mDocumentRecognitionContext = documentRecognitionContext;
    }

    private Bitmap createBigThumb(byte[] mData) {
        int width = mActivity.getResources().getDimensionPixelOffset(R.dimen.dr_result_max_width);
        // Height is three quarters of the width after integer division; for example, 1000 gives
        // 750, and 1002 also gives 750.
        int height = 3 * (width / 4);
        return Util.makeBitmap(mData, width, height, 0);
    }

    public void onStart(Mode mode) {
        registerPostCallback(mode);
    }

    public void onStop(Mode mode) {
        removePostCallback(mode);
    }

    public void registerPostCallback(Mode mode) {
        // A new handler is created on each call, and removePostCallback removes only the one
        // created most recently.
        captureCallback = new PostCaptureCallback();
        if (mode != null && mode.getCaptureFlow() != null) {
            mode.getCaptureFlow().addPostCaptureHandler(captureCallback);
        }
    }

    public void removePostCallback(Mode mode) {
        if (mode != null && mode.getCaptureFlow() != null) {
            mode.getCaptureFlow().removePostCaptureHandler(captureCallback);
        }
    }

    public void trim(byte[] mByte) {
        // Each call starts its own thread, and the work finishes asynchronously with no result
        // returned to the caller.
        new TrimThread(mByte).start();
    }

    private class TrimThread extends Thread {
        byte[] mBytes;

        private TrimThread(byte[] byteData) {
            super("trimThread");
            this.mBytes = byteData;
        }

        @Override
        public void run() {
            // The class object, not this instance, is the lock, so every DRTrim reads and writes
            // the busy flag under one shared lock.
            synchronized (DRTrim.class) {
                mIsTriming = true;
            }

            long start = System.currentTimeMillis();
            byte[] trimBytes = DREngine.detectAndTrimImage(mBytes, 100);
            Log.i(TAG, "trim cost : " + (System.currentTimeMillis() - start));
            // When trimming yields nothing, the untouched capture is used; otherwise the
            // original's EXIF data is copied onto the trimmed JPEG.
            byte[] savePic = (trimBytes == null) ? mBytes : ExifUtil.copyJpegExif(mBytes, trimBytes);
            start = System.currentTimeMillis();
            final Bitmap bigThumb = createBigThumb(savePic);
            Log.i(TAG, "trim thumb : " + (System.currentTimeMillis() - start));
            // A null preview is only logged and is still passed to showResult below.
            if (bigThumb == null) {
                Log.e(TAG, "bigThumb is null");
            }
            //show thumb
            ActivityUtil.runOnUiThread((Activity) mContext, new Runnable() {
                @Override
                public void run() {
                    mDocumentRecognitionContext.getDRComponent().showResult(bigThumb);
                }
            });
            // save bytes
            Log.d(TAG, "saveImage");
            // Saving runs on this background thread after the preview is queued, with the trimmed
            // picture first in the file and the raw capture after it.
            DRStorage.saveData(mContext, savePic, mBytes, mDocumentRecognitionContext.getStorageService(), mDocumentRecognitionContext.getThumbnailService(), mDocumentRecognitionContext.getGpsLocation());

            // Clearing the flag last lets the next capture through only after the file has been
            // written.
            synchronized (DRTrim.class) {
                mIsTriming = false;
            }
        }
    }

    class PostCaptureCallback implements Mode.CaptureFlow.PostCaptureHandler {

        @Override
        public void handle(CaptureData data, Promise promise) {
            Log.d(TAG, "JpegCaptureCallback start");
            synchronized (DRTrim.class) {
                // A capture that arrives during a trim is dropped, but its promise is still
                // completed so the capture flow is not left waiting.
                if (mIsTriming) {
                    if (promise != null) {
                        promise.done();
                    }
                    return;
                }
            }
            // show progress bar
            ActivityUtil.runOnUiThread((Activity) mContext, new Runnable() {
                @Override
                public void run() {
                    mDocumentRecognitionContext.getDRComponent().showProgressBar();
                }
            });
            Image image = data.getImage();
            if (image == null) {
                if (promise != null) {
                    promise.done();
                }
                return;
            }
            // Conversion happens on the calling thread, and only the resulting byte array is
            // handed to the background thread.
            byte[] mByte = CameraUtil.getDataFromImage(image);
            // trim image in background
            trim(mByte);
            Log.d(TAG, "JpegCaptureCallback end");
            // The promise completes as soon as the thread has started, without waiting for the
            // trim or the save.
            if (promise != null) {
                promise.done();
            }
        }

        @Override
        public int getRank() {
            return 65;
        }
    }
}
