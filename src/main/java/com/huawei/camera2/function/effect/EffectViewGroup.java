/*
 * Drives the color-effect thumbnail menu: while the menu is shown it shrinks the camera preview to
 * a small size and reads its YUV frames through an ImageReader. It converts each frame once into
 * an RGB bitmap from a shared, reference-counted pool, then hands that bitmap to every registered
 * EffectViewItem on a shared thread pool so each item can render its own effect. Image callbacks
 * and frame conversion both run on one handler, so frames are processed one at a time. onShow must
 * run before frames flow, because it swaps in the small preview, sizes the pool and starts the
 * thread pool. onHide only raises a flag; the next processed frame then removes the reader and
 * restores the full preview size with the saved effect.
 */
package com.huawei.camera2.function.effect;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.StateCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageReader.OnImageAvailableListener;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.Key;
import com.huawei.camera2.api.internal.VideoPreviewFlowImpl;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.event.CameraEvent.CameraServiceAvailable;
import com.huawei.camera2.event.CameraEvent.PreviewSizeChanged;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.HandlerThreadUtil;
import com.huawei.camera2ex.CaptureRequestEx;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EffectViewGroup {
    private static final String TAG = "osgi NCAM_" + EffectViewGroup.class.getSimpleName();
    /**
     * Item dimensions are truncated to whole pixels before they feed the target height and ratio.
     */
    private static final int EFFECT_VIEW_ITEM_WITH = (int) EffectAnimation.mEffectItemWidth;
    private static final int EFFECT_VIEW_ITEM_HEIGHT = (int) EffectAnimation.mEffectItemHeight;

    /**
     * mSmallPreviewSize is chosen once in init; mBigPreviewSize is saved in prepareSmallPreview
     * and set back to null after restoring, so a null value means there is nothing to restore.
     */
    private Size mSmallPreviewSize;
    private Size mBigPreviewSize;

    private int mTargetHeight;
    private float mTargetRatio;
    private int mDisplayOrientation = 0;
    private int mPhoneOrientaiont = 0;
    private ColorEffects mColorEffects = null;
    private long mPrepareStart = 0;
    private long mLastTime = 0;
    private int mFrameCount = 0;
    private boolean mIsFrontCamera = false;
    private boolean mShown = false;
    private boolean mIsCameraAvailable = false;
    private boolean mColorEffectInited = false;
    /**
     * Set by onHide on the caller's thread and consumed on the handler thread in
     * processPreviewFrame, where the actual teardown happens.
     */
    private boolean mRemovePreviewDataCallback = false;
    private Handler mHandler;
    private BitmapPool.BitmapWrap mBitmapWrap;
    private ImageReader mImageReader = null;
    private OnFirstPreviewFrameListener mOnFirstPreviewFrameListener;
    /**
     * Effect that is reapplied when the preview leaves the menu; resetPreviewColorEffect and the
     * small preview use effect 0 instead.
     */
    private byte mOldEffect = 0;

    /**
     * Static, so every EffectViewGroup instance shares the same worker threads and bitmap pool,
     * and both outlive any single group.
     */
    private static volatile ExecutorService mThreadPool;
    private static volatile BitmapPool mBitmapPool;
    private List<EffectViewItem> mEffectViewItems = new CopyOnWriteArrayList<EffectViewItem>();
    /**
     * Runs on mHandler. The Image is closed in finally even when the frame is ignored, so the
     * reader's three buffers are not used up. The first-frame listener fires once and is then
     * cleared.
     */
    private OnImageAvailableListener imageAvailableListener = new OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireNextImage();
            if (image == null) {
                return;
            }
            try {
                if (mIsCameraAvailable) {
                    if (mOnFirstPreviewFrameListener != null) {
                        mOnFirstPreviewFrameListener.onFirstPreviewFrame();
                        mOnFirstPreviewFrameListener = null;
                    }
                    Log.d(TAG, "PostCaptureHandler image");
                    onPreviewFrame(CameraUtil.getDataFromImage(image));
                }
            } finally {
                image.close();
            }
        }
    };
    private Mode mode;
    private int mYuvWidth; // width of yuv data before rotate.
    private int mYuvHeight; // height of yuv data before rotate.
    private int mRgbWidth; // width of rgb bitmap after rotate.
    private int mRgbHeight; // height of rgb bitmap after rotate.
    /**
     * Full-screen preview size from the last PreviewSizeChanged event; it stays 0 until such an
     * event arrives.
     */
    private int previewWidth;
    private int previewHeight;

    public EffectViewGroup() {
        // The shared looper serializes image callbacks with FrameProcessor tasks, so
        // processPreviewFrame never runs concurrently with itself.
        mHandler = new Handler(HandlerThreadUtil.getLooper());
    }

    /**
     * init EffectViewGroup
     * @param mode current plugin.
     * @param sCameraCharacteristics caracteristics of current camera id.
     * @param effects color effects native functions warp.
     * @param applyOldEffect whether to apply the previously selected color effect now.
     */
    public void init(final Mode mode, final SilentCameraCharacteristics sCameraCharacteristics, ColorEffects effects, boolean applyOldEffect) {
        this.mode = mode;
        mColorEffects = effects;
        // Passed to native conversion as 1 or 0 for each frame.
        mIsFrontCamera = (sCameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT);
        mDisplayOrientation = CameraUtil.getDisplayOrientation(sCameraCharacteristics, 0);

        // Must follow the orientation lookup above, because the target size branches on
        // mDisplayOrientation.
        initEffectViewItemSize();
        StreamConfigurationMap streamConfigurationMap = sCameraCharacteristics
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        List<Size> list = Arrays.asList(streamConfigurationMap.getOutputSizes(SurfaceHolder.class));
        // The small preview is picked from the sizes the camera can output to a SurfaceHolder,
        // matched against the thumbnail's target ratio and height.
        mSmallPreviewSize = EffectUtil.getPreviewSizeWithRatioHeight(list, mTargetRatio, mTargetHeight,
                240);
        if (applyOldEffect) {
            setPreviewColorEffect(getOldEffect());
        }
    }

    public void onCameraServiceAvailable(CameraServiceAvailable evt) {
        // Availability is recorded before the early return, because the image listener checks it
        // on every frame.
        mIsCameraAvailable = evt.isAvailable;
        // The saved effect is applied at most once per group here, and never while the menu is
        // showing.
        if (!mIsCameraAvailable || mShown || mColorEffectInited) {
            return;
        }
        if (!is60FpsVideo() && !is4KVideo()) {
            Log.d(TAG, "onCameraServiceAvailable: set old");
            setPreviewColorEffect(getOldEffect());
        }
        mColorEffectInited = true;
    }

    /**
     * called when menu show.
     */
    public void onShow(OnFirstPreviewFrameListener onFirstPreviewFrameListener) {
        long showtimePoint = System.currentTimeMillis();
        mOnFirstPreviewFrameListener = onFirstPreviewFrameListener;
        mShown = true;
        // Order matters: the preview is switched and the reader added first, and the pool and
        // worker threads exist before the first frame reaches processPreviewFrame on the handler
        // thread.
        prepareSmallPreview();
        initBitmapPool(mSmallPreviewSize);
        initializeThreads();
        for (EffectViewItem item : mEffectViewItems) {
            item.onShow();
        }
        Log.d(TAG, "onShow cost: " + (System.currentTimeMillis() - showtimePoint));
    }

    /**
     * called when menu hide.
     */
    public void onHide() {
        mShown = false;
        // The reader and preview size are restored later, on the handler thread, when the next
        // frame is processed.
        mRemovePreviewDataCallback = true;
    }

    /**
     * called when menu start hide.
     */
    public void onMenuFadeOut() {
        Log.d(TAG, "onMenuFadeOut");
        for (EffectViewItem item : mEffectViewItems) {
            item.onHide();
        }
        // Drops the group's hold on the last frame so the pool can reuse that bitmap.
        releaseRecentBitmapWrap();
    }

    /**
     * called when preview size changed.
     */
    public void onPreviewSizeChanged(PreviewSizeChanged evt) {
        // Only stored here; the next prepareSmallPreview or restoreSmallPreview uses it as the
        // full-screen size.
        previewWidth = evt.size.getWidth();
        previewHeight = evt.size.getHeight();
    }

    public void setSelect(byte oldEffect) {
        mOldEffect = oldEffect;
    }

    public byte getOldEffect() {
        return mOldEffect;
    }

    public void resetPreviewColorEffect() {
        setPreviewColorEffect((byte)0);
    }

    public void setPreviewOldColorEffect() {
        setPreviewColorEffect(getOldEffect());
    }

    /**
     * Effect names must be unique; a duplicate is rejected with false and is not linked to this
     * group.
     */
    public boolean add(EffectViewItem item, String effectName) {
        if (isEffectNameExists(effectName)) {
            return false;
        }
        mEffectViewItems.add(item);
        item.setEffectInfo(this, effectName);
        return true;
    }

    public int getPhoneRotation() {
        return mPhoneOrientaiont;
    }

    public ColorEffects getColorEffects() {
        return mColorEffects;
    }

    private void addPreviewDataCallback() {
        // A reader is stored, and given its listener, only after the session reports it
        // configured, so no frames are read before then.
        if (mImageReader != null) {
            return;
        }
        Log.d(TAG, "addPreviewDataCallback");
        // At most 3 images can be held at once, which is why the listener closes each one straight
        // away.
        final ImageReader imageReader = ImageReader.newInstance(mSmallPreviewSize.getWidth(), mSmallPreviewSize.getHeight(), ImageFormat.YUV_420_888, 3);
        mode.getPreviewFlow().addImageReader(true, imageReader, new StateCallback() {
            @Override
            public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                Log.d(TAG, "addImageReader onConfigureFailed");
            }
            @Override
            public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                Log.d(TAG, "addImageReader onConfigured");
                mImageReader = imageReader;
                mImageReader.setOnImageAvailableListener(imageAvailableListener, mHandler);
            }
        });
    }

    private void removePreviewDataCallback() {
        if (mImageReader == null) {
            return;
        }
        Log.d(TAG, "removePreviewDataCallback");
        // The reader is detached from the preview session before it is closed.
        mode.getPreviewFlow().removeImageReader(mImageReader);
        mImageReader.setOnImageAvailableListener(null, null);
        mImageReader.close();
        mImageReader = null;
    }

    private int getFrameCount() {
        synchronized (this) {
            return mFrameCount;
        }
    }

    public interface OnFirstPreviewFrameListener {
        public void onFirstPreviewFrame();
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("VA_PRIMITIVE_ARRAY_PASSED_TO_OBJECT_VARARG")
    public void onPreviewFrame(byte[] yuvData) {
        Log.d(TAG, "onPreviewFrame  yuvData size=" + yuvData.length);
        long currentTimePoint = System.currentTimeMillis();
        if (mPrepareStart != 0) {
            Log.d(TAG, String.format("from prepareSmallPreview to first onPreviewFrame cost time: %d ms",
                    currentTimePoint - mPrepareStart));
            mPrepareStart = 0;
        }
        setFrameCount(getFrameCount() + 1);
        if (mLastTime != 0) {
            Log.d(TAG, String.format("onPreviewFrame frame interval is %d ms", currentTimePoint - mLastTime));
        }
        mLastTime = currentTimePoint;
        // Queued as a separate task so that the image callback finishes, and its Image is closed,
        // before conversion starts.
        mHandler.post(new FrameProcessor(yuvData));
    }

    /**
     * The caller receives its own reference and must release it with decRef; EffectViewItem does
     * this in applyEffectAndPost. Returns null when no frame has been kept.
     */
    public BitmapPool.BitmapWrap getRecentBitmapWrap() {
        synchronized (this) {
            if (mBitmapWrap != null) {
                mBitmapWrap.incRef();
                return mBitmapWrap;
            }
            return null;
        }
    }

    private void releaseRecentBitmapWrap() {
        synchronized (this) {
            if (mBitmapWrap != null) {
                mBitmapWrap.decRef();
                mBitmapWrap = null;
            }
        }
    }

    private void setRecentBitmapWrap(BitmapPool.BitmapWrap bitmapWrap) {
        synchronized (this) {
            // keep a reference for the recent bitmap.
            bitmapWrap.incRef();
            releaseRecentBitmapWrap();
            mBitmapWrap = bitmapWrap;
        }
    }

    private boolean is4KVideo() {
        // Only a video preview flow reports 4K or 60 fps; any other flow counts as neither.
        if (mode.getPreviewFlow() instanceof VideoPreviewFlowImpl) {
            return ((VideoPreviewFlowImpl) mode.getPreviewFlow()).is4KVideo();
        }
        return false;
    }

    private boolean is60FpsVideo() {
        if (mode.getPreviewFlow() instanceof VideoPreviewFlowImpl) {
            return ((VideoPreviewFlowImpl) mode.getPreviewFlow()).is60FpsVideo();
        }
        return false;
    }

    private void setFrameCount(int count) {
        synchronized (this) {
            mFrameCount = count;
        }
    }

    private void initializeThreads() {
        synchronized (this) {
            if (mThreadPool == null) {
                // Eight fixed workers are created on first use and shared by all groups.
                mThreadPool = Executors.newFixedThreadPool(8);
            }
        }
    }

    private boolean isEffectNameExists(String effectName) {
        for (EffectViewItem item : mEffectViewItems) {
            // Uses equals on each stored name, so the items' names must be non-null.
            if (item.getEffectName().equals(effectName)) {
                return true;
            }
        }
        return false;
    }

    private void prepareSmallPreview() {
        Log.d(TAG, "prepareSmallPreview");
        mPrepareStart = System.currentTimeMillis();
        setFrameCount(0);
        // The current full size is remembered so restoreSmallPreview can switch back to it; it is
        // 0x0 if no size event has arrived.
        mBigPreviewSize = new Size(previewWidth, previewHeight);
        // The small preview runs with effect 0, so items receive unfiltered frames and apply their
        // own effects.
        setPreviewSizeAndColor(mSmallPreviewSize, mBigPreviewSize, (byte) 0);
        addPreviewDataCallback();
    }

    private void restoreSmallPreview() {
        Log.d(TAG, "restoreSmallPreview");
        removePreviewDataCallback();

        // Size is set only if the saved size differs from the current screen size. Clearing
        // mBigPreviewSize makes a repeated restore a no-op.
        if (mBigPreviewSize != null) {
            Size screenSize = new Size(previewWidth, previewHeight);
            setPreviewSizeAndColor(mBigPreviewSize, screenSize, getOldEffect());
            mBigPreviewSize = null;
        }
    }

    /**
     * Initializes yuv/rgb sizes and the bitmap pool according to mDisplayOrientation and the preview size.
     */
    private void initBitmapPool(Size previewSize) {

        // Returning early leaves the previous yuv/rgb sizes and pool as they were.
        if (mDisplayOrientation == -1) {
            // display orientation not ready, return.
            return;
        }

        if (previewSize.getWidth() == 0 || previewSize.getHeight() == 0) {
            // preview size not ready, return.
            return;
        }

        // init yuvWidth, yuvHeight, rgbWidth, rgbHeight, it will be used in processPreviewFrame().
        mYuvWidth = previewSize.getWidth();
        mYuvHeight = previewSize.getHeight();
        // A quarter turn swaps the axes: for example, a 320x240 YUV frame at 90 degrees becomes a
        // 240x320 RGB bitmap.
        if (mDisplayOrientation == 90 || mDisplayOrientation == 270) {
            mRgbWidth = mYuvHeight;
            mRgbHeight = mYuvWidth;
        } else {
            mRgbWidth = mYuvWidth;
            mRgbHeight = mYuvHeight;
        }

        if (mBitmapPool == null) {
            mBitmapPool = new BitmapPool(mRgbWidth, mRgbHeight);
        } else {
            // The pool is static, so it may have been sized by another group or orientation; it is
            // rebuilt only when the dimensions differ.
            if (mBitmapPool.getWidth() != mRgbWidth || mBitmapPool.getHeight() != mRgbHeight) {
                Log.d(TAG, String.format("Recreate BitmapPool, (width,height) changed from (%d,%d) to (%d,%d).",
                        mBitmapPool.getWidth(), mBitmapPool.getHeight(), mRgbWidth, mRgbHeight));
                reCreateBitmapPool();
            }
        }
    }

    private void reCreateBitmapPool() {
        synchronized (this) {
            mBitmapPool.release();
            mBitmapPool = new BitmapPool(mRgbWidth, mRgbHeight);
        }
    }

    private void initEffectViewItemSize() {
        // Thumbnails are drawn after rotation, so at 90 or 270 degrees the preview height must
        // match the item's width. For example, an item 200 wide and 150 tall asks for height 200
        // and ratio 150/200 = 0.75.
        if (mDisplayOrientation == 90 || mDisplayOrientation == 270) {
            mTargetHeight = EFFECT_VIEW_ITEM_WITH;
            mTargetRatio = (float) EFFECT_VIEW_ITEM_HEIGHT / EFFECT_VIEW_ITEM_WITH;
        } else {
            mTargetHeight = EFFECT_VIEW_ITEM_HEIGHT;
            mTargetRatio = (float) EFFECT_VIEW_ITEM_WITH / EFFECT_VIEW_ITEM_HEIGHT;
        }
    }

    private void setPreviewColorEffect(byte effect) {
        Log.d(TAG, "setPreviewColorEffect  colorEffect=" + effect);
        // for preview
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_COLOR_EFFECT_MODE, effect);
        // A single request with the new parameter applies the effect to the running preview; the
        // capture flow gets the same value so photos match.
        mode.getPreviewFlow().capture(null);

        // for capture
        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_COLOR_EFFECT_MODE, effect);
    }

    private void setPreviewSizeAndColor(Size size, Size oldSize, byte effect) {
        if (size == null || oldSize == null) {
            return;
        }
        Log.d(TAG, "setPreviewSize size=" + size + " colorEffect=" + effect);
        // for preview
        if (!oldSize.equals(size)) {
            mode.getPreviewFlow().setParameter(Key.CONTROL_SIZE, size);
        }
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_COLOR_EFFECT_MODE, effect);
        mode.getPreviewFlow().restart();

        // for capture
        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_COLOR_EFFECT_MODE, effect);
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
    private void processPreviewFrame(final byte[] yuvData) {
        Log.d(TAG, "processPreviewFrame  yuvData=" + yuvData.length);
        int frameCount = getFrameCount();
        // Drops the frame when there are no items, or when prepareSmallPreview reset the count to
        // 0 after this frame was queued.
        if (mEffectViewItems.size() <= 0 || frameCount <= 0) {
            Log.e(TAG, "mEffectViewItems.size() <= 0 or animating, drop frame.");
            return;
        }
        long startTime = System.currentTimeMillis();
        // An empty pool is treated as fatal for this frame: the pool is rebuilt at the current RGB
        // size and the frame is dropped.
        final BitmapPool.BitmapWrap bitmapWrap = mBitmapPool.getBitmapWrap();
        if (bitmapWrap == null) {
            Log.e(TAG, "Can not get BitmapWrap, drop frame.");
            Log.e(TAG, String.format("Fatal: bitmap pool can not alloc any items, try to recreate it.(%d, %d)",
                    mRgbWidth, mRgbHeight));
            reCreateBitmapPool();
            return;
        }
        // make sure bitmap won't be released when apply.
        bitmapWrap.incRef();

        // When the menu is no longer shown, the native call receives 1 for this flag.
        boolean firstFrame = !mShown;
        final boolean firstPreviewFrame = firstFrame;

        // The teardown deferred by onHide runs here, but this frame is still converted and
        // delivered.
        if (mRemovePreviewDataCallback) {
            mRemovePreviewDataCallback = false;
            restoreSmallPreview();
        }

        // Fills the pool bitmap, sized mRgbWidth by mRgbHeight, from the mYuvWidth by mYuvHeight
        // frame using the display rotation.
        mColorEffects.setBitmapPixelsByYuv(yuvData, mYuvWidth, mYuvHeight, bitmapWrap.getBitmap(), mDisplayOrientation,
                mIsFrontCamera ? 1 : 0, firstPreviewFrame ? 1 : 0);
        Log.d(TAG, String.format("setBitmapPixels(yuv[%d, %d]->rgb[%d, %d], rotate %d, mShown %b) cost time : %d",
                mYuvWidth, mYuvHeight, mRgbWidth, mRgbHeight, mDisplayOrientation, mShown, System.currentTimeMillis()
                        - startTime));
        for (final EffectViewItem item : mEffectViewItems) {
            // add an reference count for this thread.
            bitmapWrap.incRef();
            synchronized (this) {
                mThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        item.onPreviewFrame(bitmapWrap);
                    }
                });
            }
        }
        // The recent slot takes its own reference, so after the local one is dropped the wrap
        // stays alive while any item or the recent slot still holds it.
        setRecentBitmapWrap(bitmapWrap);
        // release the reference taken above.
        bitmapWrap.decRef();
    }

    private class FrameProcessor implements Runnable {
        private byte[] mBuffer;

        public FrameProcessor(byte[] buffer) {
            mBuffer = buffer;
        }

        @Override
        public void run() {
            processPreviewFrame(mBuffer);
        }

    }
}
