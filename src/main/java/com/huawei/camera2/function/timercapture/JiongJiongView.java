/*
 * Shows a live, cropped picture of the face in a box while the timer counts down. During a
 * count-down, a small ImageReader stream is added to the preview request. Each frame is copied,
 * converted to RGB on a background handler thread, cropped to the smoothed face rectangle and
 * posted to the box ImageView on the UI thread. Face rectangles arrive through FaceRectService
 * callbacks; they are enlarged, shifted inside the preview, mapped into small-preview pixels and
 * stored under rectLock for the frame thread to read. attach must run first so its pre-restart
 * hook sets previewUiSize, and onCameraOpened must supply characteristics before a small size can
 * be chosen.
 */
package com.huawei.camera2.function.timercapture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type.Builder;
import android.util.AttributeSet;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.service.FaceRectService;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.HandlerThreadUtil;
import com.huawei.camera2.utils.LocalizeUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class JiongJiongView extends CountDownView {
    private static final String TAG = ("osgi NCAM_" + JiongJiongView.class.getSimpleName());
    /**
     * Shared by every instance; created on the first YUV2RGB call from the application context and
     * reused for all later conversions.
     */
    private static RenderScript rsYUV2RGB;
    private SilentCameraCharacteristics characteristics;
    /**
     * Main-thread retry loop. Message 1 re-checks smallPreviewSize every 20 ms, and the size is
     * set meanwhile by the pre-restart hook in attach. detach clears any pending retry.
     */
    private final Handler doCountDownStartHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (JiongJiongView.this.smallPreviewSize != null) {
                    JiongJiongView.this.doCountDownStart();
                    return;
                }
                Log.d(JiongJiongView.TAG, "smallPreviewSize is null, wait 20ms");
                JiongJiongView.this.doCountDownStartHandler.sendEmptyMessageDelayed(1, 20);
            }
        }
    };
    /**
     * Receives the biggest face rect, or null. faceClipRect is updated only when
     * isNeedCalculateFaceRect allows it, so a newly seen face is used only from its 11th
     * consecutive callback.
     */
    private FaceRectService.FaceRectChangedCallback faceRectChangedCallback = new FaceRectService.FaceRectChangedCallback() {
        public void onBiggestFaceRectChanged(Rect rect) {
            RectF btFaceRect;
            if (JiongJiongView.this.isNeedCalculateFaceRect(rect)) {
                if (rect != null) {
                    // The steps are ordered: enlarge about the centre, shift inside the preview
                    // bounds, then map into small-preview pixels. scaleRect and reviseRect work in
                    // preview units, so they must run before toSmallUiRect.
                    RectF uiFaceRect = new RectF(rect);
                    JiongJiongView.this.scaleRect(uiFaceRect);
                    JiongJiongView.this.reviseRect(uiFaceRect);
                    btFaceRect = JiongJiongView.this.toSmallUiRect(uiFaceRect);
                } else {
                    // No face: use a centered square of half the preview height
                    btFaceRect = new RectF(((float) JiongJiongView.this.smallPreviewSize.getWidth() / 2.0f) - (((float) JiongJiongView.this.smallPreviewSize.getHeight()) / 4.0f), ((float) JiongJiongView.this.smallPreviewSize.getHeight() / 4.0f), ((float) JiongJiongView.this.smallPreviewSize.getWidth() / 2.0f) + (((float) JiongJiongView.this.smallPreviewSize.getHeight()) / 4.0f), ((float) JiongJiongView.this.smallPreviewSize.getHeight() / 4.0f) + ((float) JiongJiongView.this.smallPreviewSize.getHeight() / 2.0f));
                }
                // The lock is needed because createBitmap reads faceClipRect on the handler
                // thread.
                synchronized (JiongJiongView.this.rectLock) {
                    // On the first accepted update faceClipRect is still null, so smoothRect
                    // leaves the new rect unchanged.
                    JiongJiongView.this.smoothRect(JiongJiongView.this.faceClipRect, btFaceRect);
                    JiongJiongView.this.faceClipRect = btFaceRect;
                    // Null here only when toSmallUiRect found no smallPreviewSize.
                    if (JiongJiongView.this.faceClipRect == null) {
                        Log.d(JiongJiongView.TAG, "faceClipRect == null");
                    }
                }
                return;
            }
            Log.d(JiongJiongView.TAG, "onBiggestFaceRectChanged: do not need to calculate face rect");
        }
    };
    /**
     * Crop area in small-preview pixels, guarded by rectLock. It is null until the first accepted
     * face update and again after onCountDownStop.
     */
    private RectF faceClipRect = null;
    /**
     * Bitmap currently shown in jiongJiongBox; it is replaced and recycled only on the UI thread.
     */
    private Bitmap faceRectBitmap;
    private FaceRectService faceRectService;
    /**
     * Consecutive-callback counters for the detect/lose hysteresis in isNeedCalculateFaceRect;
     * both are reset at each count-down start.
     */
    private int faceDisappearCount = 0;
    private int faceAppearCount = 0;
    private boolean isFaceDetected = false;
    /**
     * Background handler; image callbacks, frame processing and bitmap setup all run on it in the
     * order they are posted.
     */
    private Handler handler;
    private OnFirstFrameDrawnListener mListener;
    private ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        public void onImageAvailable(ImageReader reader) {
            // Runs on the background handler. Every acquired image is closed, even when no
            // count-down is running, which frees its slot in the reader's three-image queue.
            Image img = reader.acquireNextImage();
            if (img != null) {
                if (JiongJiongView.this.isInCountingDown) {
                    JiongJiongView.this.onPreviewFrame(CameraUtil.getDataFromImage(img));
                }
                img.close();
            }
        }
    };
    private ImageView jiongJiongBox;
    private ImageView jiongJiongBoxFrame;
    private TextView jiongJiongText;
    private Matrix matrix;
    private Mode mode;
    /**
     * Set by the first drawn frame of a count-down; until then onCountDown leaves the text alone.
     */
    private boolean isFirstFrameReceived;
    /**
     * Written on the UI thread and read on the reader's thread to decide whether frames are
     * copied.
     */
    private boolean isInCountingDown;
    private ImageReader imageReader;
    /**
     * Last value passed to onCountDown; 0 after a stop.
     */
    private int remainingSeconds;
    /**
     * Reused RGB target for every conversion, sized to smallPreviewSize.
     */
    private Bitmap smallPreviewBitmap;
    private Object rectLock = new Object();
    private Size previewUiSize;
    /**
     * Size of the reader's frames; also the coordinate space of faceClipRect.
     */
    private Size smallPreviewSize;

    public interface OnFirstFrameDrawnListener {
        void onFirstFrameDrawn();
    }

    /**
     * Carries one frame's bytes onto the handler thread.
     */
    private class FrameProcessor implements Runnable {
        private byte[] mBuffer;

        public FrameProcessor(byte[] buffer) {
            this.mBuffer = buffer;
        }

        @Override
        public void run() {
            JiongJiongView.this.processPreviewFrame(this.mBuffer);
        }
    }

    public JiongJiongView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.handler = new Handler(HandlerThreadUtil.getLooper());
    }

    /**
     * Converts a YUV byte buffer into outBitmap using the RenderScript YUV-to-RGB intrinsic. The
     * input is a one-dimensional U8 allocation covering the whole array, and the output is a
     * width×height RGBA allocation, so outBitmap must be ARGB_8888 and exactly width×height. Both
     * allocations are destroyed after each call.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("LI_LAZY_INIT_STATIC")
    public static void YUV2RGB(byte[] NV21Data, int width, int height, Bitmap outBitmap) {
        if (rsYUV2RGB == null) {
            rsYUV2RGB = RenderScript.create(AppUtil.getContext());
        }
        ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rsYUV2RGB, Element.U8_4(rsYUV2RGB));
        Builder yuvType = new Builder(rsYUV2RGB, Element.U8(rsYUV2RGB));
        yuvType.setX(NV21Data.length);
        Allocation inputAllocation = Allocation.createTyped(rsYUV2RGB, yuvType.create(), Allocation.USAGE_SCRIPT);
        Builder rgbaType = new Builder(rsYUV2RGB, Element.RGBA_8888(rsYUV2RGB)).setX(width).setY(height);
        Allocation outputAllocation = Allocation.createTyped(rsYUV2RGB, rgbaType.create(), Allocation.USAGE_SCRIPT);
        inputAllocation.copyFrom(NV21Data);
        yuvToRgbIntrinsic.setInput(inputAllocation);
        yuvToRgbIntrinsic.forEach(outputAllocation);
        outputAllocation.copyTo(outBitmap);
        inputAllocation.destroy();
        outputAllocation.destroy();
    }

    /**
     * Runs on the handler thread. It converts a frame into the reused smallPreviewBitmap and
     * returns a new cropped, transformed bitmap, which the caller then owns. The bitmap is created
     * lazily in case recycleBitmap cleared it.
     */
    private Bitmap createBitmap(byte[] data) {
        if (this.smallPreviewBitmap == null) {
            this.smallPreviewBitmap = Bitmap.createBitmap(this.smallPreviewSize.getWidth(), this.smallPreviewSize.getHeight(), Config.ARGB_8888);
        }
        YUV2RGB(data, this.smallPreviewSize.getWidth(), this.smallPreviewSize.getHeight(), this.smallPreviewBitmap);
        Rect rect;
        // faceClipRect is copied under the lock and truncated to ints. For example, (200.7, 120.2,
        // 440.9, 360.5) becomes (200, 120, 440, 360), a 240×240 crop.
        synchronized (this.rectLock) {
            if (this.faceClipRect != null) {
                rect = new Rect((int) this.faceClipRect.left, (int) this.faceClipRect.top, (int) this.faceClipRect.right, (int) this.faceClipRect.bottom);
            } else {
                rect = null;
            }
        }
        if (rect != null) {
            // matrix mirrors and rotates the crop; filter true smooths any scaling it causes.
            return Bitmap.createBitmap(this.smallPreviewBitmap, rect.left, rect.top, rect.width(), rect.height(), this.matrix, true);
        }
        Log.d(TAG, "createBitmap, should not be here");
        // Uses the same centred square as the no-face default in the callback; a 640×480 frame
        // gives a 240×240 crop at (200, 120).
        return Bitmap.createBitmap(this.smallPreviewBitmap, (this.smallPreviewSize.getWidth() / 2) - (this.smallPreviewSize.getHeight() / 4), this.smallPreviewSize.getHeight() / 4, this.smallPreviewSize.getHeight() / 2, this.smallPreviewSize.getHeight() / 2, this.matrix, true);
    }

    /**
     * Bitmap setup is posted to the handler thread, so it is ordered before any frame processing
     * queued there. The UI part then resets the face tracking, registers the face callback and
     * adds the reader's surface to the preview request. isInCountingDown is set before the target
     * is added, so the first delivered frame is already copied.
     */
    private void doCountDownStart() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                JiongJiongView.this.recycleBitmap();
                JiongJiongView.this.smallPreviewBitmap = Bitmap.createBitmap(JiongJiongView.this.smallPreviewSize.getWidth(), JiongJiongView.this.smallPreviewSize.getHeight(), Config.ARGB_8888);
                // The mirrored matrix is built from the new bitmap's size, and createBitmap uses
                // it for every crop in this count-down.
                JiongJiongView.this.matrix = JiongJiongView.this.getMatrix(JiongJiongView.this.smallPreviewBitmap, CameraUtil.getCameraOrientation(1), true);
                ActivityUtil.runOnUiThread((Activity) JiongJiongView.this.getContext(), new Runnable() {
                    @Override
                    public void run() {
                        JiongJiongView.this.jiongJiongBox.setImageBitmap(null);
                        JiongJiongView.this.jiongJiongBoxFrame.setVisibility(View.INVISIBLE);
                        if (JiongJiongView.this.faceRectService != null) {
                            JiongJiongView.this.faceRectService.addFaceRectChangedCallback(JiongJiongView.this.faceRectChangedCallback);
                        }
                        JiongJiongView.this.faceAppearCount = 0;
                        JiongJiongView.this.faceDisappearCount = 0;
                        JiongJiongView.this.isInCountingDown = true;
                        // After the reader's surface is added, capture(null) is issued with the
                        // changed builder so the new target takes effect.
                        if (JiongJiongView.this.mode.getPreviewFlow().getRequestBuilder() != null && JiongJiongView.this.imageReader != null) {
                            JiongJiongView.this.mode.getPreviewFlow().getRequestBuilder().addTarget(JiongJiongView.this.imageReader.getSurface());
                            JiongJiongView.this.mode.getPreviewFlow().capture(null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds a horizontal mirror followed by a rotation about the bitmap centre, or returns null
     * when there is no bitmap or nothing to do. Mirroring sends x negative, so a translate by the
     * width (0/180) or height (90/270) brings the content back. Example: 270 on a 640×480 bitmap
     * gives scale(-1,1), translate(480,0), then rotate 270 about (320,240). Degrees that are not a
     * multiple of 90 throw only when mirroring.
     */
    private Matrix getMatrix(Bitmap source, int degrees, boolean needMirror) {
        if ((degrees == 0 && !needMirror) || source == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        if (needMirror) {
            matrix.postScale(-1.0f, 1.0f);
            degrees = (degrees + 360) % 360;
            switch (degrees) {
                case 0:
                case 180:
                    matrix.postTranslate((float) source.getWidth(), 0.0f);
                    break;
                case 90:
                case 270:
                    matrix.postTranslate((float) source.getHeight(), 0.0f);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid degrees=" + degrees);
            }
        }
        if (degrees != 0) {
            matrix.postRotate((float) degrees, ((float) source.getWidth()) / 2.0f, ((float) source.getHeight()) / 2.0f);
        }
        return matrix;
    }

    /**
     * Returns null until both previewUiSize (from attach) and characteristics (from
     * onCameraOpened) are known. Otherwise it chooses from the camera's SurfaceHolder output
     * sizes.
     */
    private Size getSmallPreviewSize() {
        if (this.previewUiSize == null || this.previewUiSize.getWidth() == 0 || this.previewUiSize.getHeight() == 0 || this.characteristics == null) {
            return null;
        }
        Size[] sizes = ((StreamConfigurationMap) this.characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)).getOutputSizes(SurfaceHolder.class);
        // A 1440×1080 preview gives a ratio of 1.333; a size matches if its own ratio is within
        // 0.05 of that.
        double screenRatio = (1.0d * ((double) this.previewUiSize.getWidth())) / ((double) this.previewUiSize.getHeight());
        Size recommendSmallPreviewSize = null;
        Size alternativeSmallPreviewSize = null;
        int min_height = 280;
        // Among sizes matching the preview aspect ratio, prefer the smallest one at least min_height tall
        for (Size size : Arrays.asList(sizes)) {
            if (Math.abs((((double) size.getWidth()) / ((double) size.getHeight())) - screenRatio) <= 0.05d) {
                if (alternativeSmallPreviewSize == null) {
                    alternativeSmallPreviewSize = size;
                }
                // A size replaces the current pick only when it is strictly smaller in both width
                // and height, so the result can depend on list order.
                if (size.getWidth() < alternativeSmallPreviewSize.getWidth() && size.getHeight() < alternativeSmallPreviewSize.getHeight()) {
                    alternativeSmallPreviewSize = size;
                }
                if (recommendSmallPreviewSize == null) {
                    if (size.getHeight() >= min_height) {
                        recommendSmallPreviewSize = size;
                    }
                } else if (size.getWidth() < recommendSmallPreviewSize.getWidth() && size.getHeight() < recommendSmallPreviewSize.getHeight() && size.getHeight() >= min_height) {
                    recommendSmallPreviewSize = size;
                }
            }
        }
        // Example with matching sizes 1280×960, 640×480 and 320×240: the alternative ends at
        // 320×240 and the recommendation at 640×480, which is returned. The alternative is used
        // only when no match is at least 280 tall.
        return recommendSmallPreviewSize == null ? alternativeSmallPreviewSize : recommendSmallPreviewSize;
    }

    /**
     * Hysteresis on face presence. A face must be seen in more than 10 consecutive callbacks
     * before isFaceDetected turns true, and must be missing in more than 10 before it turns false;
     * a missing face also clears the appear count. The method returns true on the callback where
     * the state flips, and also for every callback that already agrees with the current state.
     * While a face is still appearing or disappearing, it returns false and the rect is left
     * alone.
     */
    private boolean isNeedCalculateFaceRect(Rect rect) {
        boolean oldIsFaceDetected = this.isFaceDetected;
        if (rect == null && this.isFaceDetected) {
            this.faceDisappearCount++;
            this.faceAppearCount = 0;
            if (this.faceDisappearCount > 10) {
                this.isFaceDetected = false;
            }
        } else if (rect == null || this.isFaceDetected) {
            return true;
        } else {
            this.faceAppearCount++;
            this.faceDisappearCount = 0;
            if (this.faceAppearCount > 10) {
                this.isFaceDetected = true;
            }
        }
        return oldIsFaceDetected != this.isFaceDetected;
    }

    /**
     * Runs on the handler thread; the cropped bitmap is handed to the UI thread to be shown.
     */
    private void processPreviewFrame(byte[] data) {
        final Bitmap bitmap = createBitmap(data);
        if (this.jiongJiongBox != null) {
            this.jiongJiongBox.post(new Runnable() {
                @Override
                public void run() {
                    JiongJiongView.this.jiongJiongBox.setImageBitmap(bitmap);
                    // The previous bitmap is recycled only after the ImageView has been switched
                    // to the new one.
                    if (JiongJiongView.this.faceRectBitmap != null) {
                        JiongJiongView.this.faceRectBitmap.recycle();
                    }
                    JiongJiongView.this.faceRectBitmap = bitmap;
                    // Only the first frame with a non-zero count shows the number and the frame,
                    // and it notifies the listener once per count-down.
                    if (!(JiongJiongView.this.isFirstFrameReceived || JiongJiongView.this.remainingSeconds == 0)) {
                        JiongJiongView.this.jiongJiongText.setText(LocalizeUtil.getLocalizeNumber(JiongJiongView.this.remainingSeconds));
                        JiongJiongView.this.jiongJiongBoxFrame.setVisibility(View.VISIBLE);
                        JiongJiongView.this.isFirstFrameReceived = true;
                        if (JiongJiongView.this.mListener != null) {
                            JiongJiongView.this.mListener.onFirstFrameDrawn();
                        }
                    }
                }
            });
        }
    }

    /**
     * smallPreviewBitmap is freed on the calling thread, which is the handler thread for both
     * shown callers. faceRectBitmap is freed on the UI thread after it is detached from the
     * ImageView.
     */
    private void recycleBitmap() {
        if (this.smallPreviewBitmap != null) {
            Log.d(TAG, "recycleBitmap, recycle smallPreviewBitmap");
            this.smallPreviewBitmap.recycle();
            this.smallPreviewBitmap = null;
        }
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                if (JiongJiongView.this.faceRectBitmap != null) {
                    Log.d(TAG, "recycleBitmap, recycle faceRectBitmap");
                    JiongJiongView.this.jiongJiongBox.setImageBitmap(null);
                    JiongJiongView.this.faceRectBitmap.recycle();
                    JiongJiongView.this.faceRectBitmap = null;
                }
            }
        });
    }

    /**
     * The matrix is cleared at once. Bitmaps are recycled on the handler thread after any queued
     * frames, and the reader is removed from the preview flow.
     */
    private void removePreviewDataCallback() {
        Log.d(TAG, "removePreviewDataCallback");
        this.matrix = null;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                JiongJiongView.this.recycleBitmap();
            }
        });
        if (this.imageReader != null) {
            Log.d(TAG, "removePreviewDataCallback, removeImageReader");
            this.mode.getPreviewFlow().removeImageReader(this.imageReader);
            this.imageReader = null;
        }
    }

    /**
     * Moves the rect without resizing it so that x lies in [0, preview height] and y lies in [0,
     * preview width]. Checks run left, right, top, bottom. Example: with a bound of 1080, left −20
     * and right 300 become 0 and 320.
     */
    private void reviseRect(RectF rectF) {
        if (rectF.left < 0.0f) {
            float shiftX = -rectF.left;
            rectF.left = 0.0f;
            rectF.right += shiftX;
        }
        if (rectF.right > ((float) this.previewUiSize.getHeight())) {
            float deltaX = rectF.right - ((float) this.previewUiSize.getHeight());
            rectF.left -= deltaX;
            rectF.right -= deltaX;
        }
        if (rectF.top < 0.0f) {
            float shiftY = -rectF.top;
            rectF.top = 0.0f;
            rectF.bottom += shiftY;
        }
        if (rectF.bottom > ((float) this.previewUiSize.getWidth())) {
            float deltaY = rectF.bottom - ((float) this.previewUiSize.getWidth());
            rectF.top -= deltaY;
            rectF.bottom -= deltaY;
        }
    }

    /**
     * Enlarges the rect about its centre by min(previewHeight/rectWidth, previewWidth/rectHeight),
     * capped at 1.3. Example: a 200×200 face in a 1440×1080 preview gives min(5.4, 7.2) = 5.4,
     * which is capped to 1.3. The rect becomes 260×260, with each side moved out by 30.
     */
    private void scaleRect(RectF faceRect) {
        float scaleHeight = ((float) this.previewUiSize.getHeight()) / faceRect.width();
        float scaleWidth = ((float) this.previewUiSize.getWidth()) / faceRect.height();
        float scale = scaleHeight < scaleWidth ? scaleHeight : scaleWidth;
        // A configured value replaces the computed scale outright, skipping the cap;
        // Float.parseFloat throws if the value is not numeric.
        String size = CustomConfigurationUtil.getFaceDetectionScaleSize();
        if (size.isEmpty()) {
            if (scale > 1.3f) {
                scale = 1.3f;
            }
        } else {
            scale = Float.parseFloat(size);
        }
        float expectedHeight = faceRect.height() * scale;
        float expectedWidth = faceRect.width() * scale;
        faceRect.left -= (expectedWidth - faceRect.width()) / 2.0f;
        faceRect.right += (expectedWidth - faceRect.width()) / 2.0f;
        faceRect.top -= (expectedHeight - faceRect.height()) / 2.0f;
        faceRect.bottom += (expectedHeight - faceRect.height()) / 2.0f;
    }

    // Pulls the new rect most of the way back toward the previous one to damp jitter
    private void smoothRect(RectF oldRect, RectF newRect) {
        if (oldRect != null && newRect != null) {
            // Example: old centre x 50 and new centre x 90 move the new centre to 60. Old width
            // 100 and new width 60 give deltaWidth 15, so the width becomes 90.
            float alpha = 0.75f;
            newRect.offset((oldRect.centerX() - newRect.centerX()) * alpha, (oldRect.centerY() - newRect.centerY()) * alpha);
            float deltaWidth = (0.5f * (oldRect.width() - newRect.width())) * alpha;
            float deltaHeight = (0.5f * (oldRect.height() - newRect.height())) * alpha;
            newRect.left -= deltaWidth;
            newRect.right += deltaWidth;
            newRect.top -= deltaHeight;
            newRect.bottom += deltaHeight;
        }
    }

    /**
     * Scales the rect in place by the smaller of the two size ratios, then maps (x, y) to
     * (smallWidth − y, smallHeight − x). Example: with ratio 0.5 and a 480×360 small size, the
     * rect (100, 200, 400, 500) scales to (50, 100, 200, 250) and maps to (230, 160, 380, 310).
     */
    private RectF toSmallUiRect(RectF rectF) {
        if (this.smallPreviewSize == null || rectF == null) {
            return null;
        }
        float heightRatio = ((float) this.smallPreviewSize.getHeight()) / ((float) this.previewUiSize.getHeight());
        float widthRatio = ((float) this.smallPreviewSize.getWidth()) / ((float) this.previewUiSize.getWidth());
        float ratio = heightRatio < widthRatio ? heightRatio : widthRatio;
        rectF.left *= ratio;
        rectF.top *= ratio;
        rectF.right *= ratio;
        rectF.bottom *= ratio;
        return new RectF(((float) this.smallPreviewSize.getWidth()) - rectF.bottom, ((float) this.smallPreviewSize.getHeight()) - rectF.right, ((float) this.smallPreviewSize.getWidth()) - rectF.top, ((float) this.smallPreviewSize.getHeight()) - rectF.left);
    }

    public void attach(Mode mode) {
        this.mode = mode;
        mode.getPreviewFlow().addPreRestartHandler(new Mode.CaptureFlow.PreRestartHandler() {
            @Override
            public boolean handle(List<ImageReader> list, Map<ImageReader, Boolean> map, Size previewSize) {
                // If the preview height already equals the screen width, the preview size is used
                // as is. Otherwise both sides are scaled: 1920×1440 on a 1080-wide screen gives a
                // ratio of 0.75 and 1440×1080.
                if (previewSize.getHeight() == AppUtil.getScreenWidth()) {
                    JiongJiongView.this.previewUiSize = new Size(previewSize.getWidth(), previewSize.getHeight());
                } else {
                    float screenRatio = (1.0f * ((float) AppUtil.getScreenWidth())) / ((float) previewSize.getHeight());
                    JiongJiongView.this.previewUiSize = new Size((int) (((float) previewSize.getWidth()) * screenRatio), (int) (((float) previewSize.getHeight()) * screenRatio));
                }
                JiongJiongView.this.smallPreviewSize = JiongJiongView.this.getSmallPreviewSize();
                // Any previous reader is handed back in the list before it is replaced.
                if (JiongJiongView.this.imageReader != null) {
                    list.add(JiongJiongView.this.imageReader);
                }
                // The reader uses smallPreviewSize and holds up to three images; its callbacks run
                // on the background handler.
                JiongJiongView.this.imageReader = ImageReader.newInstance(JiongJiongView.this.smallPreviewSize.getWidth(), JiongJiongView.this.smallPreviewSize.getHeight(), 35, 3);
                JiongJiongView.this.imageReader.setOnImageAvailableListener(JiongJiongView.this.imageAvailableListener, JiongJiongView.this.handler);
                map.put(JiongJiongView.this.imageReader, Boolean.valueOf(false));
                return true;
            }
        });
    }

    /**
     * Cancels pending start retries and tears down frame delivery. Clearing previewUiSize makes
     * getSmallPreviewSize return null until the next pre-restart.
     */
    public void detach() {
        this.doCountDownStartHandler.removeCallbacksAndMessages(null);
        removePreviewDataCallback();
        this.previewUiSize = null;
    }

    public void onCameraOpened(SilentCameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    public void onCountDown(int remainingSeconds) {
        this.remainingSeconds = remainingSeconds;
        // Before the first frame is drawn, processPreviewFrame sets the number itself; a count of
        // 0 is never shown.
        if (remainingSeconds > 0 && this.isFirstFrameReceived) {
            this.jiongJiongText.setText(LocalizeUtil.getLocalizeNumber(remainingSeconds));
        }
    }

    /**
     * Recomputes the small size. If it is still null, the main-thread retry loop polls until the
     * hook in attach sets it.
     */
    public void onCountDownStart() {
        this.smallPreviewSize = getSmallPreviewSize();
        if (this.smallPreviewSize == null) {
            Log.d(TAG, "smallPreviewSize is null, wait");
            this.doCountDownStartHandler.sendEmptyMessage(1);
            return;
        }
        doCountDownStart();
    }

    /**
     * Reverses doCountDownStart: it removes the reader target and reissues the request, then
     * clears the handler queue, which drops pending frames and any bitmap setup not yet run. It
     * also resets first-frame and face state, then resolves previewPromise if one was given.
     */
    public void onCountDownStop(Promise previewPromise) {
        this.isInCountingDown = false;
        if (this.mode.getPreviewFlow().getRequestBuilder() != null && this.imageReader != null) {
            this.mode.getPreviewFlow().getRequestBuilder().removeTarget(this.imageReader.getSurface());
            this.mode.getPreviewFlow().capture(null);
        }
        this.handler.removeCallbacksAndMessages(null);
        this.isFirstFrameReceived = false;
        this.remainingSeconds = 0;
        this.jiongJiongText.setText("");
        if (this.faceRectService != null) {
            this.faceRectService.removeFaceRectChangedCallback(this.faceRectChangedCallback);
        }
        synchronized (this.rectLock) {
            this.faceClipRect = null;
        }
        this.jiongJiongBoxFrame.setVisibility(View.INVISIBLE);
        if (previewPromise != null) {
            previewPromise.done();
        }
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        this.jiongJiongBox = (ImageView) findViewById(R.id.jiong_jiong_box);
        this.jiongJiongText = (TextView) findViewById(R.id.jiong_jiong_text);
        Util.setLKTypeFace(getContext(), new TextView[]{this.jiongJiongText});
        this.jiongJiongBoxFrame = (ImageView) findViewById(R.id.jiong_jiong_box_frame_view);
        // The frame view is fixed to a square one pixel larger than the box dimension by setting
        // equal minimum and maximum sizes.
        int boxSize = AppUtil.getDimensionPixelSize(R.dimen.jiongjiong_width_dp) + 1;
        this.jiongJiongBoxFrame.setMinimumHeight(boxSize);
        this.jiongJiongBoxFrame.setMinimumWidth(boxSize);
        this.jiongJiongBoxFrame.setMaxHeight(boxSize);
        this.jiongJiongBoxFrame.setMaxWidth(boxSize);
    }

    public void onPreviewFrame(byte[] data) {
        // Queues the frame bytes for cropping on the handler thread.
        this.handler.post(new FrameProcessor(data));
    }

    public void setFaceRectService(FaceRectService faceRectService) {
        this.faceRectService = faceRectService;
    }

    public void setOnFirstFrameDrawnListener(OnFirstFrameDrawnListener listener) {
        this.mListener = listener;
    }
}
