/*
 * Drives a native panorama stitching engine for the back camera. start() reads sizes and loads
 * guide bitmaps, configures the engine and starts it. While isTakePicture is set, each frame taken
 * by mPreviewCallback is posted to mHandler and then run on the UI thread by attachPreview.
 * attachPreview feeds the frame to the engine under mSyncObj, draws the stitched preview and
 * guidance marks into the guide-bar bitmap, and publishes the bitmap and hints through the
 * BackPanoramaParameter singleton. It also tells MorphoPanorama when a still should be captured or
 * the view left the bounds; stills come back through addStillImage. finishAlgo or endAlgo stop the
 * engine, and savePanoramaPicture writes the clipped JPEG, thumbnail and media entry.
 */
package com.huawei.camera2.mode.panorama.algo.back;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.util.Size;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.algo.StillImageData;
import com.huawei.camera2.mode.panorama.back.BackPanoramaParameter;
import com.huawei.camera2.mode.panorama.mode.PanoramaCaptureFlowImpl;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.HandlerThreadUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.MediaNameUtil;
import com.huawei.camera2.utils.UIUtil;
import com.huawei.camera2.utils.Util;
import com.morpho.core.MorphoPanoramaGP;
import com.morpho.utils.multimedia.JpegHandler;
import com.morpho.utils.multimedia.MediaProviderUtils;

import java.io.File;

/**
 * PanoramaAlgorithm tool implementation.
 */
public class MorphoAlgo {
    private static final String TAG = "osgi NCAM_" + MorphoAlgo.class.getSimpleName();
    /**
     * Native engine instance, created anew by initAlgo and dropped when its start fails; the
     * preview paths check it together with mAlgoHasEnd under mSyncObj before using it.
     */
    private MorphoPanoramaGP mMorphoPanoramaGP;
    /**
     * Owner that receives onException, onCaptureEnabled, onOutOfBounder and onPanoramaSaved, and
     * answers isHorizontalShot for every orientation decision here.
     */
    private MorphoPanorama mMorphoPanorama;

    /**
     * Scale applied to the preview size in calculateScaleRatio; at 1.0 the sizes pass through
     * unchanged.
     */
    private double mThumbnailRatio = 1.0;
    /**
     * Defaults used only when the context reports no preview size; prepare overwrites them
     * otherwise.
     */
    private int mCameraPreviewW = 1440;
    private int mCameraPreviewH = 1080;
    /**
     * Defaults used only when the context reports no picture size; they also feed the arrow lead
     * and edge correction in ZSL mode.
     */
    private int mCameraPictureW = 3264;
    private int mCameraPictureH = 2448;
    /**
     * Passed to setMotionlessThreshold in initAlgo, which lowers it to 2000 when ZSL is off.
     */
    private int mMotionlessThres = 32768;
    private int mUseSensorThres = 0;
    /**
     * Holds the engine direction chosen by setDirection, copied in at the end of initAlgo.
     */
    private int[] mDirection = new int[1];
    /**
     * Either 0 or 1, picked in initAlgo; selects the setDirection branch, the source crop in
     * drawPanoramaPreviewImage and the orientation of the guide-bar bitmap in createBitmap.
     */
    private int mAppPanoramaDirection = 0;
    /**
     * Orientation read once in prepare, then used as the rotation of the saved JPEG, its EXIF
     * data, its media entry and its thumbnail, so turning the device later does not change the
     * output.
     */
    private int mCaptureOritation = 0;
    /**
     * Output slot filled by the engine on each attachPreview; a value of 0 or more makes
     * attachPreview request a still, and the non-ZSL drawing path picks its marks from it.
     */
    private int[] mImageID = new int[1];

    /**
     * Guide-bar size in pixels, set as a side effect of calculateScaleRatio and used by
     * createBitmap to size mDispPreviewImage.
     */
    private int mGuideBarLength;
    private int mGuideBarHeight;
    /**
     * Bar height from prepare, scaled by a fixed factor; it is the divisor in calculateScaleRatio.
     */
    private int mPanoramaBarHeight;

    /**
     * Output buffer for the motion data the engine returns per frame; copied into
     * BackStillImageData when a still is requested.
     */
    private byte[] mMotionData = new byte[256];
    private int[] mStatus = new int[1];
    /**
     * Value fed into the next engine attachPreview call; drawCurrentAndDestCircle sets it to 0
     * when the current mark is near the target and -1 otherwise, and prepare resets it to 0.
     */
    private int mUseImage = 0;
    /**
     * Progress slot handed to saveDenoiseOutputJpeg; preset to 5 before saving and zeroed by
     * clearProgress.
     */
    private int[] mJpegProgress = new int[1];

    private Handler mHandler;
    private Handler mSmallPreviewInPreviewStateHandler;
    private Handler mSmallPreviewInCaptureStateHandler;
    /**
     * Guidance geometry in guide-bar pixels: the line ends come from updateLineBeginAndEndPoints,
     * and the current and target points from updateCurrentAndDestPosition, which replaces both
     * point objects each frame.
     */
    private Point mLineBeginPoint = new Point();
    private Point mLineEndPoint = new Point();
    private Point mDetectCurrentPoint = new Point();
    private Point mDetectDestPoint = new Point();
    private int mCurrentOrientation = 0;
    private IPanoramaModeContext mContext;
    /**
     * Lock shared by the handler thread, the UI thread and the finish, end and save calls; it
     * guards the engine and mAlgoHasEnd.
     */
    private Object mSyncObj = new Object();
    private Object mAttachPreviewSyncObj = new Object();
    /**
     * Set by endAlgo and finishAlgo, cleared in prepare; once set, queued preview work and
     * attachPreview return without touching the engine.
     */
    private boolean mAlgoHasEnd = false;

    /**
     * Countdown for isMoveTooFast: set to 8 after a jump and lowered by one on each calmer frame.
     */
    private int mTooFastCountingDowNum = 0;
    private int mPreviousx = 0;
    private int mPreviousy = 0;
    /**
     * Engine-rendered stitched preview at preview_img size, filled by attachPreview;
     * mDispPreviewImage is the guide-bar bitmap drawn from it and published to the UI.
     */
    private Bitmap mPreviewImage;
    private Bitmap mDispPreviewImage;
    private boolean mUseSensorAWF = false;
    /**
     * Engine parameters of the current session, also written to debug output when saving.
     */
    MorphoPanoramaGP.InitParam mInitParam;

    /**
     * Number of stills attached in this session; reset by clearResources.
     */
    private int mPicTakenNum = 0;
    /**
     * Images for the non-ZSL circle guidance; prepare loads them only when ZSL is off, and only
     * the non-ZSL drawing path reads them.
     */
    private Bitmap mGuideImage_In;

    private Bitmap mGuideImage_Out;
    private Bitmap mCaptureSucess;
    private Bitmap mCaptureWarning;
    private boolean isCreateBitmap = false;

    /**
     * Last arrow position computed in drawArrows.
     */
    private float mCurrentArrowX;
    private float mCurrentArrowY;
    /**
     * Frames posted since start; prepare sets it to -1 so the first posted frame counts as 0. It
     * is stored in each still request and gates isMoveTooFast.
     */
    private int mPreviewCount;

    /**
     * Arrow images loaded in prepare and cleared in clearResources; drawArrows draws one of them
     * in ZSL mode.
     */
    private Bitmap mDirection_Right;
    private Bitmap mDirection_Up;
    private Bitmap mDirection_Down;

    /**
     * postPreviewHandler for morpho algo handle preview data.
     */
    public Mode.CaptureFlow.PostCaptureHandler mPreviewCallback = new Mode.CaptureFlow.PostCaptureHandler() {
        // Completes the promise on every path so the capture flow is not held. A frame is
        // forwarded only while capturing and only when no earlier frame is still being drawn or
        // its bitmap is still in use.
        @Override
        public void handle(CaptureData data, final Promise promise) {
            boolean needDealInPreview = BackPanoramaParameter.instance().getDisplayPreviewDrawFlag() || BackPanoramaParameter.instance().getDisplayPreviewUseFlag();
            if (needDealInPreview) {
                if (promise != null) {
                    promise.done();
                }
                return;
            }
            if (!isTakePicture) {
                if (promise != null) {
                    promise.done();
                }

                return;
            }
            // The frame is read into an array here, before the promise completes; the posted task
            // and attachPreview then work on this array only.
            final byte[] imageData = CameraUtil.getDataFromImage(data.getImage()); // NV21
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the handler thread, because finishAlgo or endAlgo may have
                    // run between posting and running.
                    synchronized (mSyncObj) {
                        if (mMorphoPanoramaGP == null || mAlgoHasEnd) {
                            return;
                        }
                    }

                    if (BackPanoramaParameter.instance().getDisplayPreviewDrawFlag() || BackPanoramaParameter.instance().getDisplayPreviewUseFlag()) {
                        return;
                    }
                    // Counted on the handler thread; attachPreview puts this count into each still
                    // request.
                    mPreviewCount++;
                    // Engine attach and drawing run on the UI thread, where mSyncObj serialises
                    // them with the finish and save calls.
                    ActivityUtil.runOnUiThread((Activity) mContext.getContext(), new Runnable() {
                        @Override
                        public void run() {
                            attachPreview(imageData);
                        }
                    });

                }

            });
            if (promise != null) {
                promise.done();
            }
        }

        @Override
        public int getRank() {
            return 50;
        }
    };
    private boolean isAttachPreview = false;
    /**
     * Public flag set by registerPreviewCallbackHandle when a non-ZSL frame yields no still, and
     * cleared by unRegisterPreviewCallbackHandle from endAlgo.
     */
    public boolean canHandlePreview = false;

    /**
     * Yuv 2 bitmap.
     * @param imageData yuv.
     */
    public void handlePreviewDate(final byte[] imageData, final int width, final int height) {
        // Acts only before capture starts; once isTakePicture is set, frames go through
        // mPreviewCallback instead.
        if (isTakePicture) {
            return;
        }

        mSmallPreviewInPreviewStateHandler.post(new Runnable() {
            @Override
            public void run() {
                // isCreateBitmap drops a frame when a conversion is already marked as running; the
                // check and the set are separate lock blocks.
                synchronized (MorphoAlgo.class) {
                    if (isCreateBitmap) {
                        return;
                    }
                }
                synchronized (MorphoAlgo.class) {
                    isCreateBitmap = true;
                }

                // Converts the YUV frame to a bitmap and hands it to the shared parameter,
                // flagging the small preview to be shown.
                Bitmap preview_bmp = YUVUtil.createBitmap(imageData, width, height);
                BackPanoramaParameter.instance().setPreviewImage(preview_bmp);
                BackPanoramaParameter.instance().setNeedShowSmallPreview(true);

                synchronized (MorphoAlgo.class) {
                    isCreateBitmap = false;
                }
            }

        });
    }

    /**
     * Constructor of {@link MorphoAlgo}.
     *
     * @param context context interface for easily accessing to camera service by
     *                mode module
     * @param morhoPanorama the panorama tool implementation.
     */
    public MorphoAlgo(IPanoramaModeContext context, MorphoPanorama morhoPanorama) {
        mContext = context;
        mMorphoPanorama = morhoPanorama;
        mHandler = new Handler(HandlerThreadUtil.getLooper());
        mSmallPreviewInPreviewStateHandler = new Handler(HandlerThreadUtil.getLooper());
        mSmallPreviewInCaptureStateHandler = new Handler(HandlerThreadUtil.getLooper());
    }

    /**
     * Prepare before capture picture
     */
    private void prepare() {
        // Runs before each session and refreshes sizes, orientation and resources; the defaults
        // stand when the context gives no size.
        Size previewDataSize = mContext.getPreviewSize();
        if (previewDataSize != null) {
            mCameraPreviewW = previewDataSize.getWidth();
            mCameraPreviewH = previewDataSize.getHeight();
        }
        Log.d(TAG, "mCameraPreviewW == " + mCameraPreviewW);
        Log.d(TAG, "mCameraPreviewH == " + mCameraPreviewH);

        Size pictureDataSize = mContext.getPostPictureSize();
        if (pictureDataSize != null) {
            mCameraPictureW = pictureDataSize.getWidth();
            mCameraPictureH = pictureDataSize.getHeight();
        }

        Log.d(TAG, "mCameraPictureW == " + mCameraPictureW);
        Log.d(TAG, "mCameraPictureH == " + mCameraPictureH);

        mCaptureOritation = mContext.getOrientation();
        // Sized for one YUV 4:2:0 frame at 1.5 bytes per pixel: 1440x1080 gives 2,332,800 bytes.
        // The buffer is kept until clearResources drops it.
        if (mCameraPreviewBuff == null) {
            mCameraPreviewBuff = new byte[(mCameraPreviewW * mCameraPreviewH) * 3 / 2];
        }

        // Starts at -1 so the first posted frame counts as 0.
        mPreviewCount = -1;
        // Reopens the session so that new frames reach the engine.
        synchronized (mSyncObj) {
            mAlgoHasEnd = false;
        }

        mUseImage = 0;
        mDirection_Right = AppUtil.getBitMapByID(R.drawable.ic_par_arrow_right);
        mDirection_Up = AppUtil.getBitMapByID(R.drawable.ic_par_arrow_up);
        mDirection_Down = AppUtil.getBitMapByID(R.drawable.ic_par_arrow_down);

        // The circle-guide images are needed only by the non-ZSL drawing path.
        if (!CameraUtil.isZslON()) {
            mGuideImage_In = AppUtil.getBitMapByID(R.drawable.guide_in);
            mGuideImage_Out = AppUtil.getBitMapByID(R.drawable.guide_out);

            mCaptureSucess = AppUtil.getBitMapByID(R.drawable.guide_captured);
            mCaptureWarning = AppUtil.getBitMapByID(R.drawable.guide_out_failed);
        }

        // When the screen orientation matches the shot direction the small bar height is used,
        // otherwise the big one; calculateScaleRatio later divides by the result.
        if (isScreenPortrait() == isHorizontalShot()) {
            mPanoramaBarHeight = (int) (1.1111111111111112 * AppUtil.getDimensionPixelSize(R.dimen.panorama_guide_bar_height_in_small_condition));
        } else {
            mPanoramaBarHeight = (int) (1.1111111111111112 * AppUtil.getDimensionPixelSize(R.dimen.panorama_guide_bar_height_in_big_condition));

        }
        // Resets save progress and the too-fast detector so nothing carries over from the last
        // session.
        clearProgress();
        mTooFastCountingDowNum = 0;
        mPreviousx = 0;
        mPreviousy = 0;
    }

    /**
     * Init argument of start algorithm.
     *
     * @param initParam argument of start algorithm,
     *                  you can refer OIS document {@link com.morpho.core.MorphoPanoramaGP.InitParam}.
     */
    private void setDirection(MorphoPanoramaGP.InitParam initParam) {
        // Fills the direction, output sizes and rotation from mAppPanoramaDirection. Each branch
        // keeps or swaps the still and preview dimensions and stretches the growing axis by the
        // scale ratio. For example, case 0 with a 3264x2448 still and ratio 3.75 gives dst 9180
        // wide and 3264 high. These values are the input to calcImageSize in initAlgo.
        int orientation = mContext.getOrientation();
        // Also sets mGuideBarLength and mGuideBarHeight as a side effect, which createBitmap needs
        // later.
        float scaleRatio = calculateScaleRatio();
        switch (0 + mAppPanoramaDirection) {
            case 0:
                initParam.direction = 4;
                initParam.dst_img_width = (int) ((float) initParam.still_height * scaleRatio);
                initParam.dst_img_height = initParam.still_width;
                initParam.preview_img_width = (int) ((float) initParam.preview_height * scaleRatio);
                initParam.preview_img_height = initParam.preview_width;
                initParam.output_rotation = 90;
                break;
            case 1:
                // The direction value depends on the shot orientation and is passed to the engine
                // as it stands.
                if (isHorizontalShot()) {
                    initParam.direction = 3;
                } else {
                    initParam.direction = 2;
                }

                initParam.output_rotation = 90;
                initParam.dst_img_width = initParam.still_height;
                initParam.dst_img_height = (int) ((float) initParam.still_width * scaleRatio);
                initParam.preview_img_width = initParam.preview_height;
                initParam.preview_img_height = (int) ((float) initParam.preview_width * scaleRatio);
                break;
            case 2:
                if (isHorizontalShot()) {
                    initParam.direction = 3;
                } else {
                    initParam.direction = 2;
                }
                initParam.dst_img_width = (int) ((float) initParam.still_width * scaleRatio);
                initParam.dst_img_height = initParam.still_height;
                initParam.preview_img_width = (int) ((float) initParam.preview_width * scaleRatio);
                initParam.preview_img_height = initParam.preview_height;

                // Orientation 180 flips the output; any other orientation gives rotation 0.
                switch (orientation) {
                    case 0:
                        initParam.output_rotation = 0;
                        initParam.preview_shrink_ratio = 5;

                        break;
                    case 180:
                        initParam.output_rotation = 180;
                        initParam.preview_shrink_ratio = 5;

                        break;
                    default:
                        initParam.output_rotation = 0;
                        initParam.preview_shrink_ratio = 5;

                        break;
                }
                break;
            case 3:
            default:
                initParam.direction = 4;

                initParam.dst_img_width = initParam.still_width;
                initParam.dst_img_height = (int) ((float) initParam.still_height * scaleRatio);
                initParam.preview_img_width = initParam.preview_width;
                initParam.preview_img_height = (int) ((float) initParam.preview_height * scaleRatio);

                switch (orientation) {
                    case 180:
                        initParam.output_rotation = 180;
                        initParam.preview_shrink_ratio = 5;

                        break;
                    default:
                        initParam.output_rotation = 0;
                        initParam.preview_shrink_ratio = 5;

                        break;
                }
                break;
        }
        // Applied after every branch, so the shrink ratio ends as 5 whatever case ran.
        initParam.preview_shrink_ratio = 5;
    }

    /**
     * Orientation 0 or 180 counts as portrait; any other value counts as landscape.
     */
    private boolean isScreenPortrait() {
        if (mContext.getOrientation() == 0 || mContext.getOrientation() == 180) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method should be invoked when the panorama algorithm started.
     */
    public boolean start() {
        // prepare must come first, because initAlgo reads the sizes, orientation and bar height it
        // sets. Returns false when engine initialize or start fails.
        prepare();
        boolean isAlgoSuccess = initAlgo();
        if (isAlgoSuccess) {
            isAlgoSuccess = startAlgo();
        }
        return isAlgoSuccess;
    }

    /**
     * End algorithm.
     */
    public void endAlgo() {
        // Clears the callback flag, then marks the session ended under the lock before ending the
        // engine, so queued preview work bails out instead of reaching it.
        unRegisterPreviewCallbackHandle();
        synchronized (mSyncObj) {
            mAlgoHasEnd = true;
            int returnedCode = mMorphoPanoramaGP.end();
            if (returnedCode != 0) {
                Log.e(TAG, String.format("[MorphoPanoramaGP] end() -> 0x%x", returnedCode));
            }
        }
    }

    /**
     * Finish algorithm.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
    public void finishAlgo() {
        // Unlike endAlgo, this clears isTakePicture so mPreviewCallback stops forwarding, resets
        // and notifies the shared parameter, and releases bitmaps. All of it runs under mSyncObj,
        // so an attachPreview already running completes first.
        int returnedCode = 0;

        synchronized (mSyncObj) {
            isTakePicture = false;
            returnedCode = mMorphoPanoramaGP.finish();
            mAlgoHasEnd = true;
            if (returnedCode != 0) {
                Log.e(TAG, String.format("[MorphoPanoramaGP] finish() -> 0x%x", returnedCode));
            }
            BackPanoramaParameter paramater = BackPanoramaParameter.instance();
            if (paramater != null) {
                paramater.clear();
                paramater.notifyParameterChanged(BackPanoramaParameter.class, null);
            }
            clearResources();
        }
    }

    /**
     * Saving image.
     */
    public void savePanoramaPicture() {
        // Writes the session's engine settings for debugging before anything is saved.
        MorphoAlgoDebugInfo.savePanoramaSetting(mInitParam, 10, mMotionlessThres);

        Rect clippingRect = new Rect();
        String picName = MediaNameUtil.createJpegName(System.currentTimeMillis());

        // Uses the storage service's preferred path, with a fixed camera folder as fallback; if
        // the directory cannot be made, the method stops before saving.
        StorageService service = mContext.getStorageService();
        String filePath = null;
        if (service != null) {
            filePath = mContext.getStorageService().getCameraPreferStoragePath();
        }
        if (filePath == null) {
            filePath = "/storage/emulated/0/DCIM/Camera/";
        }
        if (!FileUtil.makeAndCheckDirectory(filePath)) {
            Log.e(TAG, String.format("writeFile directory is not available path : %s", filePath));
            return;
        }

        // No separator is inserted here, so the directory string must already end with one, as the
        // fallback does.
        filePath = filePath + picName + ".jpg";

        // Clipping and saving hold the lock so preview attaching cannot use the engine meanwhile.
        // On either failure the owner still gets onPanoramaSaved, plus onException for a clipping
        // failure.
        synchronized (mSyncObj) {
            int returnedCode = mMorphoPanoramaGP.getClippingRect(clippingRect);
            if (returnedCode != 0) {
                Log.e(TAG, String.format("[MorphoPanoramaGP] getClippingRect -> 0x%x", returnedCode));
                mMorphoPanorama.onException();
                mMorphoPanorama.onPanoramaSaved();
                return;
            }

            Log.e(TAG, String.format("[MorphoPanoramaGP] path-> %s", filePath));

            mJpegProgress[0] = 5;
            returnedCode = mMorphoPanoramaGP.saveDenoiseOutputJpeg(filePath, clippingRect, mCaptureOritation, mJpegProgress);
            if (returnedCode != 0) {
                Log.e(TAG, String.format("[MorphoPanoramaGP] saveDenoiseOutputJpeg()-> 0x%x", returnedCode));

                // Removes a partially written output so a failed save leaves no file behind.
                File dstFile = new File(filePath);
                if (dstFile.isFile() && dstFile.exists()) {
                    boolean delFileFlag = dstFile.delete();
                    Log.e(TAG, "save fail, delete path ==" + filePath + " ,delete success = " + delFileFlag);
                }

                mMorphoPanorama.onPanoramaSaved();
                Log.d(TAG, "save fail,  mMorphoPanorama.onPanoramaSaved()");

                return;
            }
        }

        // After a successful save, in order: thumbnail from the file, EXIF with GPS location and
        // capture rotation, media-store entry, owner callback, debug copy of the last preview, and
        // a storage-space refresh.
        setResultBitMap(filePath);

        Location location = mContext.getGpsLocation();
        JpegHandler.setExifData(filePath, location, mCaptureOritation);

        if (mContext.getContext() != null) {
            MediaProviderUtils.addImageExternal(mContext.getContext().getContentResolver(), filePath, "image/jpeg", mCaptureOritation, location);
        }

        mMorphoPanorama.onPanoramaSaved();

        MorphoAlgoDebugInfo.saveLastPreviewImage(mPreviewImage);
        if (mContext.getStorageService() != null) {
            mContext.getStorageService().updateStorageSpace(null);
        }

    }

    /**
     * Add still image.
     * @param stillImageData still image data.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("BC_UNCONFIRMED_CAST")
    public void addStillImage(StillImageData stillImageData) {
        // Assumes the back-camera still type. The count rises and the data is freed whether or not
        // the engine accepted the image.
        BackStillImageData backStillImageData = (BackStillImageData) stillImageData;
        MorphoAlgoDebugInfo.saveStillImageDebugInfo(backStillImageData);
        int returnedCode = mMorphoPanoramaGP.attachStillImageExt(backStillImageData.mImage, backStillImageData.mId, backStillImageData.mMotionData);
        if (returnedCode != 0) {
            Log.e(TAG, String.format("[MorphoPanoramaGP] attachStillImageExt() -> 0x%x, ImageID = %d", returnedCode, backStillImageData.mId));
            mMorphoPanorama.onException();
        }
        mPicTakenNum++;
        backStillImageData.free();
    }

    /**
     * Take capture picture
     */
    public void takePicture() {
        // capture
        if (mContext.getMode().getCaptureFlow() instanceof PanoramaCaptureFlowImpl) {
            ((PanoramaCaptureFlowImpl) mContext.getMode().getCaptureFlow()).panoramaCapture();
        }
    }

    /**
     * Init algorithm.
     */
    private boolean initAlgo() {
        // Builds a fresh engine and parameters for each session; any previous instance is simply
        // dropped.
        boolean isSupportMorphoPanoramaGP = false;

        isSupportMorphoPanoramaGP = MorphoPanoramaGP.isMorphoPanoramaGPSupported();
        if (isSupportMorphoPanoramaGP) {
            Log.e(TAG, "isMorphoPanoramaGPSupported");
        }

        if (mMorphoPanoramaGP != null) {
            Log.d(TAG, "mMorphoPanoramaGP != null");
            mMorphoPanoramaGP = null;
        }

        mMorphoPanoramaGP = new MorphoPanoramaGP();
        mInitParam = new MorphoPanoramaGP.InitParam();

        // Semi-planar YVU input, the same layout as the NV21 frames posted from mPreviewCallback.
        mInitParam.format = "YVU420_SEMIPLANAR";
        mInitParam.use_threshold = 10;

        mInitParam.preview_width = mCameraPreviewW;
        mInitParam.preview_height = mCameraPreviewH;

        mInitParam.still_width = mCameraPictureW;
        mInitParam.still_height = mCameraPictureH;

        mInitParam.angle_of_view_degree = 60.0;

        // ZSL mode sets draw_cur_image and keeps the default motionless threshold below; without
        // ZSL the threshold becomes 2000.
        if (CameraUtil.isZslON()) {
            mInitParam.draw_cur_image = 1;
        } else {
            mInitParam.draw_cur_image = 0;
        }

        // Direction 0 when the screen orientation and shot direction line up, 1 otherwise; this
        // also decides the guide-bar bitmap orientation in createBitmap.
        if (isPhoneAndAppDirectionApeak()) {
            mAppPanoramaDirection = 0;
        } else {
            mAppPanoramaDirection = 1;
        }

        setDirection(mInitParam);
        // Called after setDirection has stretched the sizes; the clamp and rounding below act on
        // what calcImageSize leaves.
        MorphoPanoramaGP.calcImageSize(mInitParam, 360.0);

        // Limit the output width; "dst_img_width" and "preview_img_width" keep
        // the same scale factor, so the preview width is scaled along with it.
        int capture_max_dim = 25000;
        // For example, a dst width of 30000 gives a ratio of 0.8333, so dst becomes 25000 and a
        // preview width of 3000 becomes 2500.
        if (capture_max_dim < mInitParam.dst_img_width) {
            float wc_ratio = (float) capture_max_dim / mInitParam.dst_img_width;
            mInitParam.dst_img_width = capture_max_dim;
            mInitParam.preview_img_width = (int) ((float) mInitParam.preview_img_width * wc_ratio);
        }

        // Round the preview image size down to even values.
        mInitParam.preview_img_width = ~1 & mInitParam.preview_img_width;
        // For example, 1081 becomes 1080, while even values stay unchanged.
        mInitParam.preview_img_height = ~1 & mInitParam.preview_img_height;
        Log.d(TAG, "mInitParam.preview_img_width == " + mInitParam.preview_img_width);
        Log.d(TAG, "mInitParam.preview_img_height == " + mInitParam.preview_img_height);

        int[] output_mem_size = new int[1];
        // On failure the owner is told and start() returns false before startAlgo runs.
        int returnedCode = mMorphoPanoramaGP.initialize(mInitParam, output_mem_size);
        if (returnedCode != 0) {
            Log.e(TAG, String.format("[MorphoPanoramaGP] initialize() -> 0x%x", returnedCode));
            mMorphoPanorama.onException();
            return false;
        }
        if (!CameraUtil.isZslON()) {
            mMotionlessThres = 2000;
        }

        mMorphoPanoramaGP.setMotionlessThreshold(mMotionlessThres);
        mMorphoPanoramaGP.setUseSensorThreshold(mUseSensorThres);

        // Needs the sizes computed above and the guide-bar size set by calculateScaleRatio; it
        // does nothing while a preview bitmap already exists.
        createBitmap(mInitParam);

        // A failure here is only logged and the session continues.
        returnedCode = mMorphoPanoramaGP.setUseSensorAssist(0, mUseSensorAWF ? 1 : 0);
        if (returnedCode != 0) {
            Log.e(TAG, String.format("[MorphoPanoramaGP] setUseSensorAssist -> 0x%x", returnedCode));
        }

        mDirection[0] = mInitParam.direction;

        MorphoAlgoDebugInfo.setShootDateForDebug();
        MorphoAlgoDebugInfo.createDebugInfoDir();

        return true;
    }

    /**
     * Allocates the engine preview bitmap at the final preview_img size and the guide-bar bitmap,
     * whose width and height are swapped for direction 1. It does nothing while mPreviewImage is
     * set; clearResources nulls it so the next session allocates again.
     */
    private void createBitmap(MorphoPanoramaGP.InitParam m_InitParam) {
        if (mPreviewImage == null) {
            switch (0 + mAppPanoramaDirection) {
                case 1:
                    mPreviewImage = Bitmap.createBitmap(m_InitParam.preview_img_width,
                        m_InitParam.preview_img_height,
                        Bitmap.Config.ARGB_8888);

                    mDispPreviewImage = Bitmap.createBitmap(mGuideBarHeight, mGuideBarLength,
                        Bitmap.Config.ARGB_8888);
                    break;
                case 0:
                default:
                    mPreviewImage = Bitmap.createBitmap(m_InitParam.preview_img_width,
                        m_InitParam.preview_img_height,
                        Bitmap.Config.ARGB_8888);

                    mDispPreviewImage = Bitmap.createBitmap(mGuideBarLength, mGuideBarHeight, Bitmap.Config.ARGB_8888);
                    break;
            }
        }
    }

    /**
     * Releases the buffers and bitmaps used by the algorithm.
     */
    private void clearResources() {
        // Clears the arrow, guide-bar and preview bitmaps through Util.clearBitmap and nulls them,
        // so prepare and createBitmap build new ones next session; the circle-guide images are
        // left as they are.
        mCameraPreviewBuff = null;
        Util.clearBitmap(mDirection_Right);
        Util.clearBitmap(mDirection_Up);
        Util.clearBitmap(mDirection_Down);

        Util.clearBitmap(mDispPreviewImage);
        Util.clearBitmap(mPreviewImage);

        mDirection_Right = null;
        mDirection_Up = null;
        mDirection_Down = null;
        mDispPreviewImage = null;
        mPreviewImage = null;

        mPicTakenNum = 0;
    }

    /**
     * Set isTakePicture to true, and then start to capture picture
     */
    private boolean startAlgo() {
        // Set before the engine starts, so mPreviewCallback begins forwarding frames; on failure
        // the engine reference is dropped and start() returns false.
        isTakePicture = true;
        int returnedCode = mMorphoPanoramaGP.start();
        if (returnedCode != 0) {
            Log.e(TAG, String.format("[MorphoPanoramaGP] start() -> 0x%x", returnedCode));
            mMorphoPanoramaGP = null;
            return false;
        }

        return true;
    }

    /**
     * True when the current guidance point has left the guide bar. In ZSL mode the growing axis
     * includes the lead that drawArrows uses, 0.5 x bar cross size x picture aspect / 0.9. For
     * example, a bar 200 high with a 2448/3264 picture gives about 83 pixels, so this fires 83
     * pixels before the edge. Without ZSL the lead is 0.
     */
    private boolean outOfBounder() {
        int imageWidth;
        int imageHeight;
        imageWidth = mDispPreviewImage.getWidth();
        imageHeight = mDispPreviewImage.getHeight();

        if (isScreenPortrait() == isHorizontalShot()) {
            // the arrow reached the edge and can not capture, so hint moves to border
            float correction = 0;// 0 is not zsl ,offset = 0
            if (CameraUtil.isZslON()) {
                correction = (float) (0.5 * imageHeight * mCameraPictureH / (0.9f * mCameraPictureW));
            }

            if (mDetectCurrentPoint.x < 0 || (mDetectCurrentPoint.x + correction) > imageWidth || mDetectCurrentPoint.y < 0 || mDetectCurrentPoint.y > imageHeight) {

                return true;
            }
        }

        else {
            float correction = 0;// 0 is not zsl ,offset = 0
            if (CameraUtil.isZslON()) {
                correction = (float) (0.5 * imageWidth * mCameraPictureW / (0.9f * mCameraPictureH));
            }
            if (isHorizontalShot()) {
                if (mDetectCurrentPoint.x < 0 || mDetectCurrentPoint.x > imageWidth || mDetectCurrentPoint.y < 0 || (mDetectCurrentPoint.y + correction) > imageHeight) {
                    return true;
                }

            } else {
                if (mDetectCurrentPoint.x < 0 || mDetectCurrentPoint.x > imageWidth || mDetectCurrentPoint.y < correction || mDetectCurrentPoint.y > imageHeight) {
                    return true;
                }

            }

        }
        return false;
    }

    /**
     * This method should be invoked when the preview of panorama algorithm started.
     */
    public void startPreview() {
        Log.d(TAG, "startPreview");
    }

    /**
     * True when isScreenPortrait() equals isHorizontalShot(), the same condition that picks the
     * small bar and the horizontal guide line.
     */
    private boolean isPhoneAndAppDirectionApeak() {
        if (isScreenPortrait() && isHorizontalShot() || !isScreenPortrait() && !isHorizontalShot()) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Acts only in ZSL mode once mPreviewCount exceeds 5. A move of more than 15 pixels in summed
     * x and y distance since the last frame sets the countdown to 8, and calmer frames lower it.
     * For example, a 10+8=18 pixel move flags this frame and the next 7 calm ones. It relies on
     * updatePreviewPos running after each check.
     */
    private boolean isMoveTooFast() {
        boolean isMoveTooFast = false;
        int currentx = mDetectCurrentPoint.x;
        int currenty = mDetectCurrentPoint.y;
        if (mPreviewCount > 5) {
            if (CameraUtil.isZslON()) {
                if (Math.abs(currentx - mPreviousx) + Math.abs(currenty - mPreviousy) > 15) {
                    mTooFastCountingDowNum = 8;
                } else {
                    mTooFastCountingDowNum--;
                }

                if (mTooFastCountingDowNum > 0) {
                    isMoveTooFast = true;
                }
            }
        }

        return isMoveTooFast;

    }

    /**
     * Stores the point for the next isMoveTooFast; drawPanoramaPreviewImage calls it after
     * updateHint, so each comparison spans one drawn frame.
     */
    private void updatePreviewPos() {
        mPreviousx = mDetectCurrentPoint.x;
        mPreviousy = mDetectCurrentPoint.y;

    }

    /**
     * Sets the centre guide line: horizontal through the middle when screen and shot directions
     * line up, otherwise vertical through the middle, with a 2-pixel inset at the top in portrait
     * and at the bottom in landscape.
     */
    private void updateLineBeginAndEndPoints() {
        if (isScreenPortrait() == isHorizontalShot()) {
            mLineBeginPoint.x = 0;
            mLineBeginPoint.y = mDispPreviewImage.getHeight() / 2;
            mLineEndPoint.x = mDispPreviewImage.getWidth() - 2;
            mLineEndPoint.y = mDispPreviewImage.getHeight() / 2;
        }

        else if (isScreenPortrait()) {
            mLineBeginPoint.x = mDispPreviewImage.getWidth() / 2;
            mLineBeginPoint.y = 2;
            mLineEndPoint.x = mDispPreviewImage.getWidth() / 2;
            mLineEndPoint.y = mDispPreviewImage.getHeight();
        }

        else {
            mLineBeginPoint.x = mDispPreviewImage.getWidth() / 2;
            mLineBeginPoint.y = 0;
            mLineEndPoint.x = mDispPreviewImage.getWidth() / 2;
            mLineEndPoint.y = mDispPreviewImage.getHeight() - 2;
        }
    }

    private boolean isHorizontalShot() {
        return mMorphoPanorama.isHorizontalShot();
    }

    /**
     * Maps the engine's guidance points from preview-image pixels to guide-bar pixels with a
     * per-axis scale. For example, a 2000-wide preview on a 1000-wide bar turns x 800 into 400.
     * The target is pinned to the bar's centre across the growing axis, so only its position along
     * the panorama is kept.
     */
    private void updateCurrentAndDestPosition() {
        int srcImageWidth = mPreviewImage.getWidth();
        int srcImageHeight = mPreviewImage.getHeight();

        int dstImageWidth = mDispPreviewImage.getWidth();

        int dstImageHeight = mDispPreviewImage.getHeight();

        Point detectCurrentPoint = new Point();
        Point detectDestPoint = new Point();
        // Get current point postion and dest point position
        mMorphoPanoramaGP.getGuidancePos(detectCurrentPoint, detectDestPoint);
        float factorHeight = (float) dstImageHeight / srcImageHeight;
        float factorWidth = (float) dstImageWidth / srcImageWidth;

        detectCurrentPoint.x = (int) (detectCurrentPoint.x * factorWidth);
        detectCurrentPoint.y = (int) (detectCurrentPoint.y * factorHeight);

        if (isPhoneAndAppDirectionApeak()) {

            detectDestPoint.x = (int) (detectDestPoint.x * factorWidth);
            detectDestPoint.y = dstImageHeight / 2;

        } else {
            detectDestPoint.x = dstImageWidth / 2;
            detectDestPoint.y = (int) (detectDestPoint.y * factorHeight);
        }
        mDetectCurrentPoint = detectCurrentPoint;
        mDetectDestPoint = detectDestPoint;

    }

    /**
     * Publishes the offset hint from getWarningHintID; in ZSL mode a too-fast move overrides it.
     */
    private void updateHint() {
        int hintID = getWarningHintID();

        if (CameraUtil.isZslON()) {
            if (isMoveTooFast()) {
                hintID = R.string.Toast_Panorama_MovingFastPrompt;
            }

        }
        BackPanoramaParameter.instance().setHintID(hintID);
    }

    /**
     * Counts as near when the straight-line distance is below a quarter of the warning icon
     * height. For example, height 80 gives 20, and dx 12 with dy 15 gives 144+225=369 < 400, so
     * true. It reads mCaptureWarning, which is loaded only when ZSL is off.
     */
    private boolean currentAndDestCloseEnough() {

        int isClosed = mCaptureWarning.getHeight() / 4;
        int dtX = Math.abs(mDetectCurrentPoint.x - mDetectDestPoint.x);
        int dtY = Math.abs(mDetectCurrentPoint.y - mDetectDestPoint.y);
        if (dtX * dtX + dtY * dtY < isClosed * isClosed) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when an icon of the warning image's size centred on the point would cross a bar edge;
     * for example, half height 40 and x 30 give true.
     */
    private boolean circleInedge(Point destPoint) {
        int destImageWidth = mDispPreviewImage.getWidth();

        int destImageHeight = mDispPreviewImage.getHeight();

        int guidHalfHeight = mCaptureWarning.getHeight() / 2;
        if (destPoint.y < guidHalfHeight || destPoint.y + guidHalfHeight > destImageHeight || destPoint.x < guidHalfHeight
                || destPoint.x + guidHalfHeight > destImageWidth) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Non-ZSL guidance. An image id of 0 or more draws the captured mark at the current point.
     * Otherwise the target mark is drawn at the destination. The current point gets the warning
     * icon when only it touches an edge, and the outer mark otherwise. mUseImage becomes 0 only
     * with the outer mark and the points close enough.
     */
    private void drawCurrentAndDestCircle(Canvas cc) {

        if (cc == null) {
            return;
        }

        if (mImageID[0] == 0) {
            cc.drawBitmap(mCaptureSucess, mDetectCurrentPoint.x - mCaptureSucess.getWidth() / 2, mDetectCurrentPoint.y - mCaptureSucess.getHeight() / 2, null);
        } else if (mImageID[0] > 0) {
            cc.drawBitmap(mCaptureSucess, mDetectCurrentPoint.x - mCaptureSucess.getWidth() / 2, mDetectCurrentPoint.y - mCaptureSucess.getHeight() / 2, null);

        } else {
            cc.drawBitmap(mGuideImage_In, mDetectDestPoint.x - mGuideImage_In.getWidth() / 2, mDetectDestPoint.y - mGuideImage_In.getHeight() / 2, null);

            if (circleInedge(mDetectCurrentPoint) && !circleInedge(mDetectDestPoint)) { // when in edge show the warning
                                                                                        // icon
                cc.drawBitmap(mCaptureWarning, mDetectCurrentPoint.x - mGuideImage_In.getWidth() / 2, mDetectCurrentPoint.y - mGuideImage_In.getHeight() / 2, null);
                mUseImage = -1;
            } else {
                cc.drawBitmap(mGuideImage_Out, mDetectCurrentPoint.x - mGuideImage_In.getWidth() / 2, mDetectCurrentPoint.y - mGuideImage_In.getHeight() / 2, null);
                if (currentAndDestCloseEnough()) {
                    mUseImage = 0;
                } else {
                    mUseImage = -1;
                }

            }

        }
    }

    /**
     * ZSL guidance: picks the arrow from the shot and screen directions and places it ahead of the
     * current point by the same lead outOfBounder uses. It is clamped 5 pixels from the far edge,
     * or from the top for the upward arrow, and centred on the point along the other axis.
     */
    private void drawArrows(Canvas cc) {
        if (cc == null) {
            return;
        }

        int dstImageWidth = mDispPreviewImage.getWidth();

        int dstImageHeight = mDispPreviewImage.getHeight();
        int dtx, dty;
        Bitmap imageTurnToDraw = null;

        if (isHorizontalShot()) {

            if (isScreenPortrait()) {
                imageTurnToDraw = mDirection_Right;
                dtx = 0;
                dty = mDirection_Right.getHeight() / 2;
                mCurrentArrowX = Math.min(dstImageWidth - 5 - mDirection_Right.getWidth(), (float) (mDetectCurrentPoint.x + 0.5 * dstImageHeight * mCameraPictureH / (0.9f * mCameraPictureW)));

                mCurrentArrowY = mDetectCurrentPoint.y - dty;
            } else {
                imageTurnToDraw = mDirection_Down;
                dtx = mDirection_Down.getWidth() / 2;
                dty = 0;
                mCurrentArrowX = mDetectCurrentPoint.x - dtx;
                mCurrentArrowY = Math.min(dstImageHeight - 5 - mDirection_Down.getHeight(), (float) (mDetectCurrentPoint.y + 0.5 * dstImageWidth * mCameraPictureW / (0.9f * mCameraPictureH)));
            }

        } else {
            if (isScreenPortrait()) {
                imageTurnToDraw = mDirection_Up;
                dtx = mDirection_Up.getWidth() / 2;
                dty = 0;
                mCurrentArrowX = mDetectCurrentPoint.x - dtx;
                mCurrentArrowY = Math.max(5f, (float) (mDetectCurrentPoint.y - 0.5 * dstImageWidth * mCameraPictureW / (0.9f * mCameraPictureH) - mDirection_Up.getHeight()));

            } else {
                imageTurnToDraw = mDirection_Right;
                dtx = 0;
                dty = mDirection_Right.getHeight() / 2;
                mCurrentArrowX = Math.min(dstImageWidth - 5 - mDirection_Right.getWidth(), (float) (mDetectCurrentPoint.x + 0.5 * dstImageHeight * mCameraPictureH / (0.9f * mCameraPictureW)));

                mCurrentArrowY = mDetectCurrentPoint.y - dty;
            }
        }

        cc.drawBitmap(imageTurnToDraw, mCurrentArrowX, mCurrentArrowY, null);
    }

    /**
     * Draws one guide-bar frame from the engine preview and publishes it. When a bitmap is gone or
     * the session ended it only clears the draw flag, so the next frame is accepted.
     */
    private void drawPanoramaPreviewImage() {
        if (mPreviewImage == null || mPreviewImage.isRecycled() || mDispPreviewImage == null || mDispPreviewImage.isRecycled() || mAlgoHasEnd) {
            BackPanoramaParameter.instance().setDisplayPreviewDrawFlag(false);
            return;
        }

        // Source and destination image sizes
        int srcImageWidth = mPreviewImage.getWidth();
        int srcImageHeight = mPreviewImage.getHeight();

        int dstImageWidth = mDispPreviewImage.getWidth();

        int dstImageHeight = mDispPreviewImage.getHeight();

        // Redraws the same mDispPreviewImage object that was published before, after clearing it
        // to transparent.
        Canvas tempCanvas = new Canvas(mDispPreviewImage);

        // Clear the canvas
        tempCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        Rect dstRect = new Rect(0, 0, dstImageWidth, dstImageHeight);
        Rect srcRect = null;

        // Drops 5% at each end of the cross axis; a 1000-pixel side keeps 50 to 950.
        switch (mAppPanoramaDirection) {
            case 1:
                srcRect = new Rect(srcImageWidth * 5 / 100, 0, srcImageWidth * 95 / 100, srcImageHeight);
                break;
            case 0:
            default:
                srcRect = new Rect(0, srcImageHeight * 5 / 100, srcImageWidth, srcImageHeight * 95 / 100);

                break;
        }

        updateLineBeginAndEndPoints();

        // The guide line is drawn before the preview image, so the image paints over it where the
        // two overlap.
        if (CameraUtil.isZslON()) {
            UIUtil.drawLinesInPanoramaMode(tempCanvas, mLineBeginPoint, mLineEndPoint);
        }

        tempCanvas.drawBitmap(mPreviewImage, srcRect, dstRect, null);

        // Positions are updated before the marks, the hint and the jump check, which all read
        // them.
        updateCurrentAndDestPosition();
        if (CameraUtil.isZslON()) {
            drawArrows(tempCanvas);
        } else {
            drawCurrentAndDestCircle(tempCanvas);
        }

        updateHint();
        updatePreviewPos();

        // Clearing the draw flag lets mPreviewCallback forward the next frame.
        BackPanoramaParameter.instance().setDisplayPreviewDrawFlag(false);

        BackPanoramaParameter instance = BackPanoramaParameter.instance();
        instance.setGuideBarImage(mDispPreviewImage);
        instance.notifyParameterChanged(BackPanoramaParameter.class, null);
    }

    /**
     * Handles one frame on the UI thread under mSyncObj. It skips when the engine is gone or
     * ended, or the published bitmap is still in use, and sets the draw flag so new frames are
     * dropped. It feeds the frame to the engine, then draws. Out of bounds ends handling, in ZSL
     * mode always and otherwise only while the image id is negative. A non-negative id requests a
     * still; without ZSL a negative id sets canHandlePreview.
     */
    private void attachPreview(byte[] imageData) {
        synchronized (mSyncObj) {
            if (mMorphoPanoramaGP == null || mAlgoHasEnd) {
                return;
            }
            if (BackPanoramaParameter.instance().getDisplayPreviewUseFlag()) {
                Log.d(TAG, "mDispPreviewImage not use");
                return;
            }
            BackPanoramaParameter.instance().setDisplayPreviewDrawFlag(true);

            int returnedCode = mMorphoPanoramaGP.attachPreview(imageData, mUseImage, mImageID, mMotionData, mStatus, mPreviewImage);

            if (returnedCode != 0) {
                Log.e(TAG, String.format("[MorphoPanoramaGP] attachPreview() -> 0x%x", returnedCode));
                mMorphoPanorama.onException();
                BackPanoramaParameter.instance().setDisplayPreviewDrawFlag(false);
                return;
            }

            drawPanoramaPreviewImage();
            if (outOfBounder() && (CameraUtil.isZslON() || !CameraUtil.isZslON() && mImageID[0] < 0)) {
                mMorphoPanorama.onOutOfBounder();
                return;
            }
            if (mImageID[0] >= 0) {
                BackStillImageData tmpInfo = new BackStillImageData(mImageID[0], mPreviewCount, mMotionData, mStatus[0]);
                mMorphoPanorama.onCaptureEnabled(tmpInfo);

            } else if (!CameraUtil.isZslON()) {
                registerPreviewCallbackHandle();
            }

        }
    }

    /**
     * Returns the guide-bar length divided by (preview aspect x bar height from prepare), and sets
     * mGuideBarLength and mGuideBarHeight as a side effect. The aspect is width/height when screen
     * and shot directions differ, and height/width otherwise. For example, length 1000, aspect
     * 1440/1080 and bar height 200 give 1000/266.7 = 3.75.
     */
    private float calculateScaleRatio() {
        int previewW = (int) (mCameraPreviewW * mThumbnailRatio);
        int previewH = (int) (mCameraPreviewH * mThumbnailRatio);
        float panoramaW = mPanoramaBarHeight;
        float ratio = 1;
        if ((isScreenPortrait() && !isHorizontalShot()) || (!isScreenPortrait() && isHorizontalShot())) {
            ratio = (float) previewW / previewH;
        } else {
            ratio = (float) previewH / previewW;
        }
        if (isScreenPortrait() == isHorizontalShot()) {
            mGuideBarLength = AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.panorama_guide_bar_width_in_small_condition));
            mGuideBarHeight = AppUtil.getDimensionPixelSize(R.dimen.panorama_guide_bar_height_in_small_condition);
            // On a tablet with a near 16:9 preview, the small bar is shortened by twice the pad
            // margin.
            if (AppUtil.isTabletProduct() && isPreviewAspect_16_9_ForPad()) {
                mGuideBarLength -= 2 * AppUtil.getMarginValueForPad();
            }

        } else {
            mGuideBarLength = AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.panorama_guide_bar_width_in_big_condition));
            mGuideBarHeight = AppUtil.getDimensionPixelSize(R.dimen.panorama_guide_bar_height_in_big_condition);

        }

        return mGuideBarLength / (ratio * panoramaW);
    }

    /**
     * One-frame YUV buffer, sized in prepare and dropped by clearResources.
     */
    private byte[] mCameraPreviewBuff;

    /**
     * Zeroes the save progress locally and in the shared parameter, then notifies listeners under
     * the save-progress key.
     */
    private void clearProgress() {
        mJpegProgress[0] = 0;
        BackPanoramaParameter.instance().setSaveProgress(0);
        BackPanoramaParameter.instance().notifyParameterChanged(null, "save_progress_parameter");
    }

    /**
     * Decodes the saved file at 540 with the capture rotation, crops it square, and passes it to
     * the thumbnail service when one exists.
     */
    private void setResultBitMap(String imagePath) {

        Bitmap tempBMP;
        tempBMP = Util.makeBitmap(new File(imagePath), 540, mCaptureOritation);
        tempBMP = Util.makeSquareBitmap(tempBMP, true);
        if (mContext.getThumbnailService() != null) {
            mContext.getThumbnailService().updateThumbnail(tempBMP);
        }

    }

    /**
     * Picks an offset hint from where the current point sits across the growing axis. The edge
     * bands are a third of the bar while the last hint was the vertical-point one, and two fifths
     * otherwise, so an active offset hint needs the point nearer the centre to clear. For example,
     * a bar 300 high gives bands below 100 or above 200 at 1/3, and below 120 or above 180 at 2/5.
     */
    private int getWarningHintID() {
        int hintID = BackPanoramaParameter.instance().getHintID();
        float ratio = 1f / 3;
        int warningHintID = R.string.Toast_Panorama_VerticalPoint;
        if (!CameraUtil.isZslON()) {
            warningHintID = -1;
        }
        if (hintID != R.string.Toast_Panorama_VerticalPoint) {
            ratio = 2f / 5;
        }
        // Inside the centre band the result is the vertical-point hint with ZSL and -1 without it.
        hintID = warningHintID;

        int dstImageWidth = mDispPreviewImage.getWidth();

        int dstImageHeight = mDispPreviewImage.getHeight();

        if (isHorizontalShot()) {

            if (isScreenPortrait()) {

                if (mDetectCurrentPoint.y < (int) (dstImageHeight * ratio)) {
                    hintID = R.string.Toast_Panorama_OffsetUpPrompt;
                } else if (mDetectCurrentPoint.y > (int) (dstImageHeight * (1 - ratio))) {
                    hintID = R.string.Toast_Panorama_OffsetDownPrompt;
                }

            } else {

                if (mDetectCurrentPoint.x > (int) (dstImageWidth * (1 - ratio))) {
                    hintID = R.string.Toast_Panorama_OffsetUpPrompt;
                } else if (mDetectCurrentPoint.x < (int) (dstImageWidth * ratio)) {
                    hintID = R.string.Toast_Panorama_OffsetDownPrompt;
                }

            }

        } else {
            if (isScreenPortrait()) {

                if (mDetectCurrentPoint.x < (int) (dstImageWidth * ratio)) {
                    hintID = R.string.Toast_Panorama_OffsetLeftPrompt;
                } else if (mDetectCurrentPoint.x > (int) (dstImageWidth * (1 - ratio))) {
                    hintID = R.string.Toast_Panorama_OffsetRightPrompt;
                }

            } else {

                if (mDetectCurrentPoint.y < (int) (dstImageHeight * ratio)) {
                    hintID = R.string.Toast_Panorama_OffsetLeftPrompt;
                } else if (mDetectCurrentPoint.y > (int) (dstImageHeight * (1 - ratio))) {
                    hintID = R.string.Toast_Panorama_OffsetRightPrompt;
                }

            }

        }

        return hintID;
    }

    /**
     * When the algm should be finish .
     * @param warningID the warning code reported by the algorithm.
     */
    public boolean needFinishByAlgo(int warningID) {

        // Only these three warning codes end the session; any other code lets it continue.
        if (warningID == 1
                || warningID == 3
                || warningID == 10) {
            return true;
        }
        return false;

    }

    /**
     * Register the preview callback handle and able to draw preview
     */
    void registerPreviewCallbackHandle() {
        // Set from attachPreview when a non-ZSL frame yields no still; endAlgo clears it through
        // unRegisterPreviewCallbackHandle.
        canHandlePreview = true;

    }

    /**
     * UnRegister the preview callback handle
     */
    void unRegisterPreviewCallbackHandle() {
        canHandlePreview = false;
    }

    /**
     * Whether the preview aspect ratio is about 16:9.
     */
    public boolean isPreviewAspect_16_9_ForPad() {
        // Compares height over width with 0.5625 (9/16) within 0.05: 1080/1920 passes, while
        // 1080/1440 = 0.75 does not. Returns false when there is no preview size.
        if (mContext.getPreviewSize() != null) {
            double previewRatio = (double) mContext.getPreviewSize().getHeight()
                    / mContext.getPreviewSize().getWidth();
            if (Math.abs(previewRatio - 0.5625) < 0.05) {
                return true;
            }
        }

        return false;
    }

    /**
     * whether algm and capture are in capturing .
     */
    public boolean isTakePicture = false;

}
