/*
 * Capture flow that, for each capture, either feeds camera frames into the panorama engine or
 * takes one still and saves it as a JPEG, depending on whether the reported orientation is 0/180
 * or not. doCapture picks the ImageReader listener under the instance lock and submits the
 * request. The portrait listener locks AE and AWB and shows the capture view on the first frame,
 * then passes each frame to mPanoramaInterface. The landscape listener reports completion on the
 * UI thread, saves the frame through saveData and then reports post-processing done. The cancel
 * and complete reports undo the AE/AWB locks and capture-view flag that the portrait listener set,
 * and clear isInCaptureProcessing.
 */
package com.huawei.camera2.mode.panorama.mode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageReader.OnImageAvailableListener;
import android.net.Uri;
import android.util.Size;

import com.huawei.camera.model.capture.beautyme.BeautyMeImpl;
import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.front.FrontPanoramaMode;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.BitmapUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.ExifUtil;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.MediaNameUtil;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.Util;
import com.morpho.utils.multimedia.JpegHandler;
import com.morpho.utils.multimedia.MediaProviderUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Implement of Front Panorama.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("IS2_INCONSISTENT_SYNC")
public class FrontPanoramaCaptureFlowImpl extends PanoramaCaptureFlowImpl {
    private static final String TAG = "osgi NCAM_" + FrontPanoramaCaptureFlowImpl.class.getSimpleName();

    /**
     * Beauty level passed to the beauty engine; starts at 5 and is overwritten from preferences on
     * each save while front panorama beauty is supported, so the last read value persists between
     * captures.
     */
    private int mBeautyLevel = 5;

    /**
     * Creates an instance.
     *
     * @param context
     *         the context for the application
     * @param iPanoramaModeContext
     *         the specified panorama mode context interface
     * @param cameraService
     *         the camera service
     */
    public FrontPanoramaCaptureFlowImpl(Context context, IPanoramaModeContext iPanoramaModeContext,
                                        CameraService cameraService) {
        super(context, iPanoramaModeContext, cameraService);
    }

    /**
     * Portrait-path listener that handles every frame of a panorama sweep on the capture callback
     * handler thread.
     */
    private OnImageAvailableListener imageAvailableListener = new OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Log.begin(TAG, "onImageAvailable");

            // The lock flags make AE, AWB and the capture view get switched on only once, on the
            // first frame, instead of on every frame; the report methods turn them back off.
            if (!isAeLocked) {
                setAELock(true);
            }
            if (!isAwbLocked) {
                setAWBLock(true);
            }

            // The capture view is not shown while isBackpressNotShowCaptureView is set, even on
            // the first frame.
            if (!isShowCaptureView && !isBackpressNotShowCaptureView) {
                setShowCapture(true);
            }
            // acquireLatestImage skips older queued images and returns null when none is ready, in
            // which case this frame is simply dropped.
            Image image = reader.acquireLatestImage();
            if (image == null) {
                Log.d(TAG, "image is null in image capture");
                return;
            }
            Log.d(TAG, "image getHeight == " + image.getHeight());
            Log.d(TAG, "image getWidth ==" + image.getWidth());
            try {
                Log.begin(TAG, "captureFrameHandle");
                byte[] data = CameraUtil.getDataFromImage(image);
                // The raw bytes are passed through the NV21-to-NV12 conversion with this image's
                // own width and height before the panorama interface sees them.
                data = CameraUtil.convertNV21ToNV12(data, image.getWidth(), image.getHeight());
                mPanoramaInterface.captureFrameHandle(data);
                Log.end(TAG, "captureFrameHandle");
            } finally {
                try {
                    image.close();
                } catch (Exception e) {
                    Log.e(TAG, "image close exception!");
                }
            }

            Log.end(TAG, "onImageAvailable");
        }
    };

    /**
     * Landscape-path listener for a single still: completion is posted to the UI thread first, so
     * the UI is released and isInCaptureProcessing is cleared while the frame is still being saved
     * on this thread.
     */
    private OnImageAvailableListener imageAvailableListenerNormal = new OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Log.begin(TAG, "onImageAvailable imageAvailableListenerNormal");
            ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
                @Override
                public void run() {
                    for (Mode.CaptureFlow.CaptureProcessCallback callback : captureProcessCallbacks) {
                        callback.onCaptureProcessCompleted(captureParameter, totalCaptureResult);
                    }
                    Log.d(TAG, "[schedule] onCaptureProcessCompleted");
                    isInCaptureProcessing = false;
                }
            });
            // If no image is available, the method returns here and onCapturePostProcessCompleted
            // is never posted for this capture.
            Image image = reader.acquireLatestImage();
            if (image == null) {
                Log.d(TAG, "image is null in image capture");
                return;
            }
            Log.d(TAG, "image getHeight == " + image.getHeight());
            Log.d(TAG, "image getWidth ==" + image.getWidth());
            try {
                Log.begin(TAG, "saveData");
                byte[] data = CameraUtil.getDataFromImage(image);
                // saveData does the beauty, mirror, JPEG, thumbnail and file work synchronously on
                // this handler thread.
                saveData(data, image.getWidth(), image.getHeight());
                Log.end(TAG, "saveData");
            } finally {
                try {
                    image.close();
                } catch (Exception e) {
                    Log.e(TAG, "save data exception.");
                }
            }

            // Post-processing completion is posted only after saveData has returned, so it always
            // follows the earlier completion post.
            ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
                @Override
                public void run() {
                    for (Mode.CaptureFlow.CaptureProcessCallback callback : captureProcessCallbacks) {
                        callback.onCapturePostProcessCompleted();
                    }
                    Log.d(TAG, "[schedule] onCaptureProcessCompleted");
                }
            });
            Log.end(TAG, "imageAvailableListenerNormal");
        }
    };

    /**
     * Runs under the instance lock. The listener is chosen by the current orientation before the
     * request is submitted. This method returns -1 on every path. If there is no capture reader,
     * nothing is submitted and the callbacks get a failure.
     */
    @Override
    protected int doCapture(CaptureRequestBuilder builder) {
        synchronized (this) {
            Log.begin(TAG, "doCapture");
            if (cameraService.getCaptureImageReader() != null) {
                // Orientation 0 or 180 selects the frame-by-frame panorama listener; any other
                // value selects the single-still listener.
                if (isScreenPortrait()) {
                    cameraService.getCaptureImageReader()
                            .setOnImageAvailableListener(imageAvailableListener, getCaptureCallbackHandler());
                } else {
                    cameraService.getCaptureImageReader()
                            .setOnImageAvailableListener(imageAvailableListenerNormal, getCaptureCallbackHandler());
                }
                // Callbacks learn about the start with DisableAll before the request is submitted,
                // so user input is blocked even if submission then fails.
                for (Mode.CaptureFlow.CaptureProcessCallback callback : captureProcessCallbacks) {
                    callback.onCaptureProcessStarted(Mode.UserEventType.DisableAll);
                }
                Log.begin(TAG, "CaptureSession.capture");
                // A return value of -1 from capture means the request was not submitted, so no
                // image will arrive and the listener set above will not clear the processing flag.
                if (cameraService.capture(builder.build(), captureCallback) == -1) {
                    Log.w(TAG, "capture image method returns wrong state.");
                    // Notify the failure when the capture request could not be submitted.
                    for (Mode.CaptureFlow.CaptureProcessCallback callback : captureProcessCallbacks) {
                        callback.onCaptureProcessFailed(null);
                    }
                    isInCaptureProcessing = false;
                }
                Log.end(TAG, "CaptureSession.capture");
            } else {
                for (Mode.CaptureFlow.CaptureProcessCallback callback : captureProcessCallbacks) {
                    callback.onCaptureProcessFailed(null);
                }
                isInCaptureProcessing = false;
            }
            Log.end(TAG, "doCapture");
            return -1;
        }
    }

    @Override
    public void reportCaptureProcessCancelled() {
        // The superclass handles its part of the cancel first; the locks and capture-view flag set
        // by the portrait listener are undone afterwards.
        super.reportCaptureProcessCancelled();
        if (this.isAeLocked) {
            setAELock(false);
        }
        if (this.isAwbLocked) {
            setAWBLock(false);
        }
        // setShowCapture(false) only clears the flag and does not call onShowCapture; it does
        // nothing when no ShowCaptureCallback is set.
        if (this.isShowCaptureView) {
            setShowCapture(false);
        }
        isInCaptureProcessing = false;
        // Listeners are notified on the UI thread, after the flags above have already been reset
        // on the calling thread.
        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
            @Override
            public void run() {
                for (Mode.CaptureFlow.CaptureProcessCallback callback : captureProcessCallbacks) {
                    callback.onCaptureProcessCanceled();
                }
                Log.d(TAG, "[schedule] onCaptureProcessCanceled");
            }
        });
    }

    /**
     * Undoes the same locks and flag as the cancel path, then fires both the completed and
     * post-process-completed callbacks in that order in one UI-thread runnable.
     */
    @Override
    public void reportCaptureProcessCompleted() {

        if (this.isAeLocked) {
            setAELock(false);
        }
        if (this.isAwbLocked) {
            setAWBLock(false);
        }
        if (this.isShowCaptureView) {
            setShowCapture(false);
        }
        isInCaptureProcessing = false;
        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
            @Override
            public void run() {
                for (Mode.CaptureFlow.CaptureProcessCallback callback : captureProcessCallbacks) {
                    callback.onCaptureProcessCompleted(captureParameter, totalCaptureResult);
                }
                Log.d(TAG, "[schedule] onCaptureProcessCompleted");
                for (Mode.CaptureFlow.CaptureProcessCallback callback : captureProcessCallbacks) {
                    callback.onCapturePostProcessCompleted();
                }
                Log.d(TAG, "[schedule] onCaptureProcessCompleted");
            }
        });
    }

    /**
     * Turns one NV21 frame into a saved JPEG: optional beauty, optional horizontal mirror, JPEG
     * compression at quality 100, thumbnail update, file write, EXIF tagging, media-store
     * registration and a storage-space refresh. Every return path yields null, including success.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT")
    public Uri saveData(byte[] data, int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // beauty returns null when the beauty engine is unsupported, and the original frame is
        // kept in that case.
        byte[] beautyData = beauty(data, w, h);
        if (beautyData != null) {
            data = beautyData;
        }
        if (readPhotoMirrorValue()) {
            Log.begin(TAG, "readPhotoMirrorValue");
            if (data != null) {
                // mirror flips the array in place, so the caller's buffer (or the beauty output)
                // is changed.
                data = mirror(data, w, h);
            }
            Log.end(TAG, "readPhotoMirrorValue");
        }

        YuvImage image = new YuvImage(data, ImageFormat.NV21, w, h, null);
        Rect rectangle = new Rect(0, 0, w, h);
        image.compressToJpeg(rectangle, 100, out);
        byte[] imageData = out.toByteArray();
        // update thumbnail
        Log.d(TAG, "updateThumbnail");
        // The EXIF orientation read from the JPEG just produced is overridden by the mode
        // orientation: 270 gives 0 and 90 gives 180, while any other orientation keeps the EXIF
        // value. The same degree is later used for the thumbnail, the file's EXIF and the
        // media-store entry.
        int degree = ExifUtil.getOrientation(imageData);
        Log.d(TAG, "orientation == " + degree);
        Log.d(TAG, "iPanoramaModeContext.getOrientation() == " + iPanoramaModeContext.getOrientation());
        if (iPanoramaModeContext.getOrientation() == 270) {
            degree = 0;
        } else if (iPanoramaModeContext.getOrientation() == 90) {
            degree = 180;
        }
        Bitmap miniThumbBitmap = Util.makeBitmap(imageData, 540, degree);
        miniThumbBitmap = BitmapUtil.toTumbnailBitmap(miniThumbBitmap);
        // The thumbnail is updated before the file is written, so it changes even when the
        // directory check or the write fails below.
        if (iPanoramaModeContext.getThumbnailService() != null) {
            iPanoramaModeContext.getThumbnailService().updateThumbnail(miniThumbBitmap);
        }
        try {
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "out close exception.");
        }

        String fileName = MediaNameUtil.createJpegName(System.currentTimeMillis());
        StorageService storageService = iPanoramaModeContext.getStorageService();
        String filePath = null;
        if (storageService != null) {
            filePath = iPanoramaModeContext.getStorageService().getCameraPreferStoragePath();
        }
        // A fixed camera directory is used when there is no storage service or it returns no
        // preferred path.
        if (filePath == null) {
            filePath = "/storage/emulated/0/DCIM/Camera/";
        }
        // If the directory cannot be made or checked, nothing is written and the method returns
        // before any EXIF or media-store work.
        boolean fileAvailable = FileUtil.makeAndCheckDirectory(filePath);
        if (!fileAvailable) {
            Log.e(TAG, String.format("writeFile directory is not available path : %s", filePath));
            return null;
        }
        filePath += fileName + ".jpg";
        Log.d(TAG, "saveData filePath == " + filePath);

        FileOutputStream realOutputStream = null;
        DataOutputStream dos = null;
        try {
            // The file is opened in append mode, so bytes go after any existing content at the
            // same timestamp-based name.
            realOutputStream = new FileOutputStream(filePath, true);
            dos = new DataOutputStream(realOutputStream);
            dos.write(imageData, 0, imageData.length);
            dos.size();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return null;
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            if (realOutputStream != null) {
                try {
                    realOutputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }

        // EXIF is written only after both streams are closed, so it works on the complete file.
        JpegHandler.setExifData(filePath, iPanoramaModeContext.getGpsLocation(), degree);
        if (iPanoramaModeContext.getContext() != null) {
            MediaProviderUtils.addImageExternal(iPanoramaModeContext.getContext().getContentResolver(), filePath,
                    "image/jpeg", degree, iPanoramaModeContext.getGpsLocation());
        }
        if (iPanoramaModeContext.getStorageService() != null) {
            iPanoramaModeContext.getStorageService().updateStorageSpace(null);
        }

        return null;
    }

    /**
     * Flips a semi-planar 4:2:0 frame horizontally in place. The first h rows are luma and each
     * one is reversed byte by byte; the next h/2 rows are interleaved chroma and are reversed in
     * 2-byte pairs so each pair keeps its internal order. For w=4, the luma row a b c d becomes d
     * c b a and the chroma row v0 u0 v1 u1 becomes v1 u1 v0 u0. The array must hold at least
     * w*h*3/2 bytes, and w must be even for the pairs to line up.
     */
    private byte[] mirror(byte[] data, int w, int h) {
        for (int j = 0; j < h; ++j) {
            for (int i = 0; i < w / 2; ++i) {
                byte temp = data[j * w + i];
                data[j * w + i] = data[(j + 1) * w - 1 - i];
                data[(j + 1) * w - 1 - i] = temp;
            }
        }
        for (int j = h; j < h + h / 2; ++j) {
            for (int i = 0; i < w / 2; i += 2) {
                byte temp0 = data[j * w + i];
                byte temp1 = data[j * w + i + 1];
                data[j * w + i] = data[(j + 1) * w - 2 - i];
                data[j * w + i + 1] = data[(j + 1) * w - 1 - i];
                data[(j + 1) * w - 2 - i] = temp0;
                data[(j + 1) * w - 1 - i] = temp1;
            }
        }
        return data;
    }

    /**
     * Mirroring is enabled only when the stored value is exactly "on"; a missing value reads as
     * "off".
     */
    private boolean readPhotoMirrorValue() {
        String mirror = PreferencesUtil.readString("persist_forever", "photo_mirror", 1, 0x3F, "off");
        if ("on".equals(mirror)) {
            return true;
        }
        return false;
    }

    /**
     * Creates, uses and destroys a beauty engine instance for every call. The result is null only
     * when beauty is unsupported; when front panorama beauty is off, doBeautyForOCB hands back the
     * input array unchanged.
     */
    private byte[] beauty(byte[] yuv, int w, int h) {
        Log.begin(TAG, "beauty");
        byte[] dst = null;
        if (BeautyMeImpl.instance().isBeautyMeSupported()) {
            Log.begin(TAG, "isBeautyMeSupported");
            openBeauty();
            if (FrontPanoramaMode.isFrontPanoramaBeautySupport()) {
                mBeautyLevel = (int) readBeautyLevel();
            }
            dst = doBeautyForOCB(yuv, w, h, mBeautyLevel);
            destroyBeauty();
            Log.end(TAG, "isBeautyMeSupported");
        }
        Log.end(TAG, "beauty");
        return dst;
    }

    /**
     * Sizes the engine from the preview size, or 1080x1440 when none is known, and swaps the sides
     * for rotation 90 or 270; for example, a 1440x1080 preview at 90 becomes 1080x1440.
     */
    private void openBeauty() {
        if (BeautyMeImpl.instance().isBeautyMeSupported()) {
            int w = 1080;
            int h = 1440;
            Size previewSize = iPanoramaModeContext.getPreviewSize();
            int rotation = iPanoramaModeContext.getOrientation();
            if (null != previewSize) {
                w = previewSize.getWidth();
                h = previewSize.getHeight();
            }

            if (rotation == 90 || rotation == 270) {
                int temp = w;
                w = h;
                h = temp;
            }
            BeautyMeImpl.instance().createMeiwo(w, h);
        }
    }

    private byte[] doBeautyForOCB(byte[] yuv, int w, int h, int level) {
        if (!FrontPanoramaMode.isFrontPanoramaBeautySupport()) {
            return yuv;
        }
        boolean isChecked = readMeiWoValue();
        // The meiwo setting is read for each frame and passed with the level; the frame is
        // declared as NV21.
        return BeautyMeImpl.instance().processForPanorama(0, yuv, ImageFormat.NV21, w, h, isChecked, level);
    }

    private void destroyBeauty() {
        if (BeautyMeImpl.instance().isBeautyMeSupported()) {
            BeautyMeImpl.instance().destoryMeiwO();
        }
    }

    /**
     * Float.valueOf throws NumberFormatException on a non-numeric stored value, and the caller's
     * int cast truncates, so "3.7" becomes level 3.
     */
    private float readBeautyLevel() {
        String level = PreferencesUtil.readString("persist_on_awhile", "beauty_extension_photo", 1, 0x30, "5.0");
        return Float.valueOf(level);
    }

    private boolean readMeiWoValue() {
        boolean isChecked = false;
        String value = PreferencesUtil.readString("persist_forever", "meiwo_settings_key", "off");
        if ("on".equals(value)) {
            isChecked = true;
        }
        return isChecked;
    }

    /**
     * Only orientations 0 and 180 count as portrait; 90, 270 or any other value counts as
     * landscape.
     */
    private boolean isScreenPortrait() {
        if (iPanoramaModeContext.getOrientation() == 0
                || iPanoramaModeContext.getOrientation() == 180) {
            return true;
        }
        return false;
    }

    /**
     * With no callback set, the flag is left unchanged; onShowCapture fires only when the view is
     * being shown, never when it is hidden.
     */
    private void setShowCapture(boolean showCaptureView) {
        if (mShowCaptureCallback == null){
            return;
        }
        this.isShowCaptureView = showCaptureView;
        Log.d(TAG, "isShowCaptureView == " + showCaptureView);
        if (showCaptureView) {
            mShowCaptureCallback.onShowCapture();
        }
    }
    @Override
    public void setShowCaptureViewCallback(ShowCaptureCallback callback) {
        this.mShowCaptureCallback = callback;
    }

    @Override
    protected void setStartFrontPanoramaAlgoBlock() {
        // The runnable keeps the mHandler thread busy, waiting on the condition in 100 ms steps
        // until startFrontPanoramaAlgoSuccess is set, so later posts to that handler wait behind
        // it. Afterwards it only logs which capture path the orientation implies.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                while (!startFrontPanoramaAlgoSuccess) {
                    mStartFrontPanoramaAlgoCondition.block(100);
                }
                if (!isScreenPortrait()) {
                    Log.d(TAG, "take normal picture;");
                    return;
                }
                Log.d(TAG, "wait take front panorama picture;");
            }
        });
    }
}
