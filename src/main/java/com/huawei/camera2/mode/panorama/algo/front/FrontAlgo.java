/*
 * Runs a front-camera panorama session from live preview to a saved JPEG. start reads the preview
 * and picture sizes, fills the algorithm's input parameters and creates the algorithm process.
 * mPreviewCallback takes one preview frame at a time, copies it into the detect buffer on the UI
 * thread and asks mFrontPanorama to start detection. onDetectSuccess then either requests the next
 * still, up to three, or updates the guidance UI. Each still goes through addStillImage, and
 * savePanoramaPicture stitches the result, applies beauty processing, encodes and writes it, and
 * updates the thumbnail and media store. mSyncObj guards the ignore flag, the preview gate and the
 * counters that are shared between the camera callback thread and the UI thread.
 */
package com.huawei.camera2.mode.panorama.algo.front;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.util.Size;

import com.bumptech.glide.R;
import com.huawei.camera.model.capture.beautyme.BeautyMeImpl;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.algo.StillImageData;
import com.huawei.camera2.mode.panorama.front.FrontPanoramaMode;
import com.huawei.camera2.mode.panorama.front.FrontPanoramaParameter;
import com.huawei.camera2.mode.panorama.mode.PanoramaCaptureFlowImpl;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.MediaNameUtil;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.Util;
import com.morpho.utils.multimedia.JpegHandler;
import com.morpho.utils.multimedia.MediaProviderUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Instances are reused across sessions. The info objects and UI processor are created once and
 * kept, while finishAlgo drops the buffers so that the next start reallocates them at the sizes
 * current at that time.
 */
public class FrontAlgo {
    private static final String TAG = "osgi NCAM_" + FrontAlgo.class.getSimpleName();

    /**
     * Indicate whether scanning the mobile phone can handle the preview callback. Ture indicates yes,
     * otherwise no.
     */
    public boolean canHandlePreview;

    /**
     * Number of stills requested so far. onDetectSuccess raises it from 0 to at most 3. While it
     * is 0, detectPreview keeps resampling the origin angles and isCurrentPosSlopOver always
     * reports false.
     */
    private int mWillStillPictureNum = 0;
    /**
     * Created lazily by the first init and reused afterwards; init calls initialize on it each
     * session and clearUI releases its resources.
     */
    private FrontPanoramaUIProcessor mFrontPanoramaUIProcessor;

    private IPanoramaModeContext mContext;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private SensorProcessor mSensorProcess;
    private FrontPanorama mFrontPanorama;
    private FrontpanoramaAlgo mAlgo;
    private FrontpanoramaAlgo.InputParam mInputPara;
    private FrontpanoramaAlgo.OutputInfo mOutPutInfo;
    private FrontpanoramaAlgo.DetectInfo mDetectInfo;
    private FrontpanoramaAlgo.SensorInfo mSensorInfo;
    private int mPictureWidth;
    private int mPictureHeight;
    private byte[] mCameraRawPictureBuff;
    private byte[] mCameraPreviewBuff;
    /**
     * Holds the most recent preview frame that fillDetectBuffer copied and detectPreview passes to
     * detectProcess. It is sized 3*w*h/2 from the detect size, so a 1440x1080 preview gives
     * 2,332,800 bytes.
     */
    private byte[] mPreviewDetectBuff;
    /**
     * Incremented once per doWhenPictureTaken; once it reaches 3, mPreviewCallback stops accepting
     * frames.
     */
    private int mPictureHasTaken = 0;
    /**
     * Preview frames passed to the UI since the last still. It is reset by init and by
     * doWhenPictureTaken.
     */
    private int mPreviewNumHasProcessed = 0;
    /**
     * Origin tilt angles sampled before the first still is requested. They are later compared
     * against the credibility range and handed to the UI processor for bounds checks.
     */
    private float mOriginZ2Y = 0;
    private float mOriginX2Y = 0;
    /**
     * Device orientation captured in init; a value of 180 makes saveResultJpeg rotate the output
     * by 180 degrees.
     */
    private float mShotOrientation = 0;
    /**
     * Set only when creatProcess returns 0. finishAlgo does nothing unless it is set, so
     * deleteProcess runs at most once per successful start.
     */
    private boolean mAlgoHasCreated = false;
    private Object mSyncObj = new Object();
    /**
     * Once true, updateUIWhenPreview, detectPreview and any queued preview runnable do nothing.
     * finishAlgo, setIgnorPreview or a successful stitch set it, and startAlgo clears it.
     */
    private boolean mShouldIgnorPreview = false;
    /**
     * Default used when beauty is unsupported; otherwise init replaces it with the stored
     * preference.
     */
    private int mBeautyLevel = 5;
    /**
     * Counts preview frames dropped while waiting for the first sensor reading. The cap of 10
     * keeps a silent sensor from stalling detection indefinitely.
     */
    private int mSensorWaitCount = 0;

    /**
     * Both beauty fields are recreated by every doBeauty call and read back by saveResultJpeg
     * after a successful run.
     */
    private FrontPanoramaBeautyAlgo mBeautyAlgo;

    private FrontPanoramaBeautyAlgo.OutputFaceInfo mBeautyResult;

    /**
     * Only stores its collaborators; the sensor is set up by registerSensor and the buffers by
     * start.
     */
    public FrontAlgo(IPanoramaModeContext context, FrontPanorama panorama){
        mContext = context;
        mFrontPanorama = panorama;
    }

    /**
     * Copies the frame only if the detect buffer exists and is at least as long. Otherwise the
     * buffer keeps the previous frame's bytes, for example after finishAlgo has nulled it or after
     * the preview grew larger than the detect size.
     */
    private void fillDetectBuffer(byte[] previewData) {
        if (mPreviewDetectBuff == null || mPreviewDetectBuff.length < previewData.length) {
            return;
        }
        System.arraycopy(previewData, 0, mPreviewDetectBuff, 0, previewData.length);
    }

    /**
     * Counts this frame and passes the counters, the latest detect result and the origin angles to
     * the UI processor, all under the lock, so the update is skipped once the session ignores
     * previews.
     */
    private void updateUIWhenPreview() {
        synchronized (mSyncObj) {
            if (this.mShouldIgnorPreview) {
                return;
            }

            this.mPreviewNumHasProcessed++;
            this.mFrontPanoramaUIProcessor.updateUIWhenPreview(this.mPreviewNumHasProcessed, this.mPictureHasTaken,
                    this.mWillStillPictureNum, this.mDetectInfo, this.mOriginX2Y, this.mOriginZ2Y);
        }
    }

    /**
     * True only while a sensor exists, is registered and has not yet delivered a reading, so
     * devices without the sensor never wait.
     */
    private boolean needWaitSensorInfo() {
        if (mSensorProcess.hasSensor() && mSensorProcess.hasRegistered() && !mSensorProcess.hasGetSensorMessage()) {
            return true;
        }
        return false;
    }

    /**
     * The position can't be out of bounds before the first still is requested. After that, the
     * check is delegated with the origin angles truncated to int.
     */
    private boolean isCurrentPosSlopOver(int deltaX, int deltaY) {
        if (this.mWillStillPictureNum <= 0) {
            return false;
        }

        return this.mFrontPanoramaUIProcessor.isCurrentPosSlopOver(deltaX, deltaY, (int) this.mOriginX2Y,
                (int) this.mOriginZ2Y);
    }

    /**
     * The bounds are exclusive, so after truncation only 81 to 99 pass. For example, 90 passes,
     * while 80, 80.9 (which truncates to 80) and 100 fail.
     */
    private boolean isOriginValueCredible(int mOriginValue) {
        if (mOriginValue > 80 && mOriginValue < 100) {
            return true;
        }
        return false;

    }

    /**
     * Must run before preview frames are handled, because needWaitSensorInfo and detectPreview use
     * mSensorProcess without a null check. The processor is created once; registering and
     * resetting happen only on devices that have the sensor.
     */
    public void registerSensor() {
        if (mSensorProcess == null) {
            mSensorProcess = new SensorProcessor(this.mContext);
        }

        if (mSensorProcess.hasSensor()) {
            mSensorProcess.registerSensor();
            mSensorProcess.resetSensor();
        }
    }

    /**
     * Does nothing if registerSensor never ran. It keeps the processor object, so a later
     * registerSensor reuses it.
     */
    public void unRegisterSensor() {
        if (mSensorProcess != null) {
            Log.e(TAG, "unRegisterSensor");
            mSensorProcess.unRegisterSensor();
        }
    }

    /**
     * Sets up the beauty engine at the preview size, defaulting to 1080x1440 when no size is
     * known. For portrait orientations the two dimensions swap, so a 1440x1080 preview at
     * orientation 90 creates the engine at 1080x1440.
     */
    private void openBeauty() {
        if (BeautyMeImpl.instance().isBeautyMeSupported()) {
            Size previewSize = mContext.getPreviewSize();
            int previewWidth = 1080;
            int previewHeight = 1440;
            int orientation = mContext.getOrientation();
            if (previewSize != null) {
                previewWidth = previewSize.getWidth();
                previewHeight = previewSize.getHeight();
            }
            if (orientation == 90 || orientation == 270) {
                int temp = previewWidth;
                previewWidth = previewHeight;
                previewHeight = temp;
            }
            BeautyMeImpl.instance().createMeiwo(previewWidth, previewHeight);
        }
    }

    /**
     * Pairs with openBeauty; saveResultJpeg calls both around a single doBeautyForOCB.
     */
    private void destroyBeauty() {
        if (BeautyMeImpl.instance().isBeautyMeSupported()) {
            BeautyMeImpl.instance().destoryMeiwO();
        }
    }

    /**
     * True only when the stored value is exactly "on"; a missing value reads as "off".
     */
    private boolean judgeIsMeiWo() {
        String value = PreferencesUtil.readString("persist_forever", "meiwo_settings_key", "off");
        boolean isMeiWo = false;
        if ("on".equals(value)) {
            isMeiWo = true;
        }
        return isMeiWo;
    }

    /**
     * Returns the input array unchanged when front-panorama beauty is unsupported. Otherwise it
     * returns whatever processForPanorama produces for this NV21 image at the given level.
     */
    private byte[] doBeautyForOCB(byte[] imagePicture, int imgWidth, int imgHeight, int mBeautyLevel) {

        if (!FrontPanoramaMode.isFrontPanoramaBeautySupport()) {
            return imagePicture;
        }
        boolean isMeiWo = judgeIsMeiWo();
        return BeautyMeImpl.instance().processForPanorama(0, imagePicture, ImageFormat.NV21, imgWidth, imgHeight,
                isMeiWo, mBeautyLevel);
    }

    /**
     * Builds a fresh algorithm and result holder on each call and reports success only when
     * startFaceBeauty returns 0. The caller then reads the beautified image from mBeautyResult and
     * must call endFaceBeauty.
     */
    private boolean doBeauty(byte[] imagePicture, int imgWidth, int imgHeight, int mBeautyLevel) {
        if (!FrontPanoramaBeautyAlgo.isFrontPanoramaBeautySupported()) {
            return false;
        }

        this.mBeautyAlgo = new FrontPanoramaBeautyAlgo();
        this.mBeautyResult = new FrontPanoramaBeautyAlgo.OutputFaceInfo();

        int result = this.mBeautyAlgo.startFaceBeauty(imagePicture, imgWidth, imgHeight, mBeautyLevel, this.mBeautyResult);

        if (0 == result) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * If the context returns no size, the previous width and height are kept, which are 0 on a
     * first start and give zero-length buffers. Buffers are allocated only when null and the still
     * counters restart at zero.
     */
    private void prepare() {

        Size previewSize = this.mContext.getPreviewSize();
        // set preview size
        if (previewSize != null) {
            this.mPreviewWidth = previewSize.getWidth();
            this.mPreviewHeight = previewSize.getHeight();
        }

        synchronized (mSyncObj) {
            if (this.mCameraPreviewBuff == null) {
                this.mCameraPreviewBuff = new byte[3 * (this.mPreviewWidth * this.mPreviewHeight) / 2];
            }
        }

        Size picSize = this.mContext.getPostPictureSize();
        if (picSize != null) {
            this.mPictureWidth = picSize.getWidth();
            this.mPictureHeight = picSize.getHeight();
        }

        if (this.mCameraRawPictureBuff == null) {
            this.mCameraRawPictureBuff = new byte[3 * (this.mPictureWidth * this.mPictureHeight) / 2];
        }

        this.mWillStillPictureNum = 0;
        this.mPictureHasTaken = 0;

        this.mSensorWaitCount = 0;
    }

    /**
     * Must run after prepare, because the detect size, photo size and detect buffer all come from
     * the sizes that prepare stored.
     */
    private void init() {
        // A new algorithm object is created on every init, while the parameter and result objects
        // are reused.
        this.mAlgo = new FrontpanoramaAlgo();
        if (this.mInputPara == null) {
            this.mInputPara = new FrontpanoramaAlgo.InputParam();
        }
        if (this.mOutPutInfo == null) {
            this.mOutPutInfo = new FrontpanoramaAlgo.OutputInfo();
        }
        if (this.mDetectInfo == null) {
            this.mDetectInfo = new FrontpanoramaAlgo.DetectInfo();
        }
        if (this.mSensorInfo == null) {
            this.mSensorInfo = new FrontpanoramaAlgo.SensorInfo();
        }

        this.mInputPara.pucPath = "/system/etc/facerecognition/face_detect_classifiers/";

        // The detect size equals the preview size, so full preview frames fit the detect buffer
        // that fillDetectBuffer copies into.
        this.mInputPara.iDetectWidth = this.mPreviewWidth;
        this.mInputPara.iDetectHeight = this.mPreviewHeight;

        // The guide bar's pixel height fixes the panorama preview height, and the width is 1.46
        // times that, truncated. A 200 px height gives a width of 292.
        this.mInputPara.iPanoPreviewHeight = AppUtil
                .getDimensionPixelSize(R.dimen.front_panorama_guidebar_height);
        this.mInputPara.iPanoPreviewWidth = (int) (1.46
                * this.mInputPara.iPanoPreviewHeight);
        this.mInputPara.iPhotoWidth = this.mPictureWidth;
        this.mInputPara.iPhotoHeight = this.mPictureHeight;

        this.mInputPara.ePicDetectType = 0;
        this.mInputPara.ePicStitchType = 1;
        this.mInputPara.ePicDetectPanoType = 3;
        this.mInputPara.ePicStitchPanoType = 0;
        // The stitched result is mirrored only when the photo mirror preference is "on".
        if (readPhotoMirrorValue()) {
            this.mInputPara.ePicStitchPanoMirrorTpye = 1;
        } else {
            this.mInputPara.ePicStitchPanoMirrorTpye = 0;
        }
        this.mInputPara.ePicDetectRotateType = 1;
        this.mInputPara.ePicStitchRotateType = 1;
        this.mInputPara.eImgSizeCoef = 2;

        // Allocated only when null. Because finishAlgo nulls it, each new session sizes it to that
        // session's preview.
        if (this.mPreviewDetectBuff == null) {
            this.mPreviewDetectBuff =
                    new byte[3 * (this.mInputPara.iDetectWidth * this.mInputPara.iDetectHeight) / 2];
            Log.d(TAG, "mPreviewDetectBuff == null new  mInputPara.iDetectWidth == " + mInputPara.iDetectWidth);
            Log.d(TAG, "mPreviewDetectBuff == null new  mInputPara.iDetectHeight == " + mInputPara.iDetectHeight);
            Log.d(TAG, "mPreviewDetectBuff == null new  length == " + 3
                    * (mInputPara.iDetectWidth * mInputPara.iDetectHeight) / 2);
        }

        if (mSensorProcess != null) {
            mSensorProcess.resetSensor();
        }

        if (this.mFrontPanoramaUIProcessor == null) {
            // Constructed only on the first init with the objects present at that time; later
            // sessions reuse it and only call initialize.
            this.mFrontPanoramaUIProcessor = new FrontPanoramaUIProcessor(this.mContext, this.mInputPara, this.mSensorProcess);
        }

        this.mFrontPanoramaUIProcessor.initialize();

        this.mWillStillPictureNum = 0;
        this.mPreviewNumHasProcessed = 0;
        this.mPictureHasTaken = 0;

        this.mSensorWaitCount = 0;

        // Captured once per session, so rotating the device mid-shot does not change how the
        // result is saved.
        this.mShotOrientation = this.mContext.getOrientation();

        if (FrontPanoramaMode.isFrontPanoramaBeautySupport()) {

            // The stored float is truncated, so "5.0" gives 5 and "7.5" gives 7.
            this.mBeautyLevel = (int) readBeautyLevel();
        }
    }

    /**
     * Float.valueOf throws NumberFormatException if the stored text is not numeric.
     */
    private float readBeautyLevel() {
        return Float.valueOf(PreferencesUtil
                        .readString("persist_on_awhile", "beauty_extension_photo", 1, 48,
                                "5.0"));
    }

    /**
     * True only when the stored value is exactly "on".
     */
    private boolean readPhotoMirrorValue() {
        String photoMirrorValue = PreferencesUtil.readString("persist_forever", "photo_mirror", 1, 63,
                "off");
        if ("on".equals(photoMirrorValue)) {
            return true;
        }
        return false;
    }

    /**
     * The order matters: prepare supplies the sizes init uses, and init creates the mAlgo that
     * startAlgo calls. It returns false when creating the process fails.
     */
    public boolean start() {
        // 2. prepare
        FrontAlgo.this.prepare();

        // 3. init
        FrontAlgo.this.init();

        // 4. startAlgo
        return FrontAlgo.this.startAlgo();
    }

    /**
     * Preview handling is re-enabled only after the process exists, so detection never runs
     * against an uncreated process.
     */
    private boolean startAlgo() {
        int ret = this.mAlgo
                .creatProcess(this.mInputPara);

        if (ret == 0) {
            this.mAlgoHasCreated = true;
            synchronized (this.mSyncObj) {
                this.mShouldIgnorPreview = false;
            }

            return true;
        }
        return false;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("BC_UNCONFIRMED_CAST")
    public void addStillImage(StillImageData inputData) {
        synchronized (this.mSyncObj) {
            FrontStillImageData data = (FrontStillImageData)inputData;
            int ret = this.mAlgo.preProcess(data.getBytes());
            if (ret != 0) {
                Log.e(TAG, String.format("preProcess exception -> 0x%x", ret));
            }

            data.clear();

            registerPreviewCallbackHandle();
        }
    }

    /**
     * Returns -1 when previews are ignored; otherwise it returns detectProcess's result. The
     * sensor flag is 1 only when a reading has arrived and both origin angles are credible.
     * Current angles are passed alongside the origins.
     */
    public int detectPreview() {
        synchronized (mSyncObj) {
            if (mShouldIgnorPreview) {
                return -1;
            }
        }

        // Origins are refreshed on every frame until the first still is requested, so they freeze
        // at the values from the last frame before that request.
        if (mWillStillPictureNum == 0) {
            mOriginZ2Y = mSensorProcess.getAngleBetweenZ2Y();
            mOriginX2Y = mSensorProcess.getAngleBetweenX2Y();
        }
        // 1 indicate valid
        if (mSensorProcess.hasGetSensorMessage()
                && isOriginValueCredible((int) mOriginX2Y)
                && isOriginValueCredible((int) mOriginZ2Y)) {
            mSensorInfo.bSensorVaild = 1;
        } else {
            // 0 indicate invalid
            mSensorInfo.bSensorVaild = 0;
        }
        mSensorInfo.orgY = mSensorProcess.getAngleRotateY();

        mSensorInfo.XYThea = mSensorProcess.getAngleBetweenX2Y();
        mSensorInfo.ZYThea = mSensorProcess.getAngleBetweenZ2Y();

        return mAlgo.detectProcess(mPreviewDetectBuff,
                mSensorInfo, mDetectInfo);
    }

    public void onDetectFailed() {
        this.mFrontPanorama.onInterrupt();
    }

    /**
     * Chooses between requesting a still and updating the guidance UI, using the algorithm's save
     * flag and the position deltas in mDetectInfo.
     */
    public void onDetectSuccess() {
        if (this.mDetectInfo.iSavePhotoFlag == 1) {

            if (this.mFrontPanoramaUIProcessor
                    .curAndUICloseEnough((int) this.mDetectInfo.ftDeltaX,
                            (int) this.mDetectInfo.ftDeltaY, this.mWillStillPictureNum)) {
                // Preview handling stays off after a still request; addStillImage turns it back on
                // once the still has been processed.
                this.unRegisterPreviewCallbackHandle();

                // Stills are numbered 1 to 3. When two have been requested, this raises the count
                // to 3 and creates data with ID 3, and after that nothing more is requested.
                if (this.mWillStillPictureNum < 3) {
                    this.mWillStillPictureNum++;
                    FrontStillImageData stillImageData = new FrontStillImageData(
                            this.mWillStillPictureNum);
                    this.mFrontPanorama.onCaptureEnabled(stillImageData);
                }
                return;
            }
        }

        // While the capture flow's pre-capture handlers are unfinished, this returns without
        // re-enabling preview handling or updating the UI.
        if (mContext.getMode().getCaptureFlow() instanceof PanoramaCaptureFlowImpl) {
            if (mContext.getMode() != null && mContext.getMode().getCaptureFlow() != null
                    && !((PanoramaCaptureFlowImpl) mContext.getMode().getCaptureFlow()).getPreCaptureHandlersFinished()) {
                Log.d(TAG, "PreCaptureHandlers  has not Finished, not show ui indicator");
                return;
            }
        }

        // Re-enabled before the bounds check, so the next frame is accepted whichever callback
        // follows.
        registerPreviewCallbackHandle();
        if (this.isCurrentPosSlopOver((int) this.mDetectInfo.ftDeltaX,
                (int) this.mDetectInfo.ftDeltaY)
                && (!mSensorProcess.hasSensor()
                || isOriginValueCredible((int) this.mOriginX2Y) && isOriginValueCredible((int) this.mOriginZ2Y)
                || mSensorProcess.hasSensor() && !isOriginValueCredible((int) this.mOriginX2Y)
                || !isOriginValueCredible((int) this.mOriginZ2Y))) {
            this.mFrontPanorama.onOutOfBounder();
        } else {
            updateUIWhenPreview();
        }
    }

    public void registerPreviewCallbackHandle() {
        synchronized (this.mSyncObj) {
            this.canHandlePreview = true;
        }
    }

    /**
     * Marks the third still, numbered by onDetectSuccess, as the last one before stitching.
     */
    public boolean needFinishAndSave(FrontStillImageData data) {
        if (data.getPictureID() == 3) {
            return true;
        }
        return false;
    }

    public void unRegisterPreviewCallbackHandle() {
        synchronized (this.mSyncObj) {
            this.canHandlePreview = false;
        }
    }

    /**
     * Ignores the request once more than three stills are counted, and triggers a capture only
     * when the mode's capture flow is a PanoramaCaptureFlowImpl.
     */
    public void takePicture() {
        if (this.mWillStillPictureNum > 3) {
            Log.d(TAG, "mWillStillPictureNum > 3");
            return;
        }
        if (mContext.getMode().getCaptureFlow() instanceof PanoramaCaptureFlowImpl) {
            ((PanoramaCaptureFlowImpl) mContext.getMode().getCaptureFlow()).panoramaCapture();
        }
    }

    /**
     * Every path calls promise.done when a promise is given, so the capture flow is released even
     * for frames that are skipped.
     */
    public Mode.CaptureFlow.PostCaptureHandler mPreviewCallback = new Mode.CaptureFlow.PostCaptureHandler() {
        @Override
        public int getRank() {
            return 45;
        }

        @Override
        public void handle(CaptureData data, Promise promise) {
            // If can handle then start scanning
            if (!canHandlePreview) {
                Log.d(TAG, "handle mPreviewCallback canHandlePreview == false");
                if (promise != null) {
                    promise.done();
                }
                return;
            }

            // If all previews has been processed, stop scanning
            if (mPictureHasTaken == 3) {
                Log.d(TAG, "handle mPreviewCallback MAX_PICTURE_NUM");
                if (promise != null) {
                    promise.done();
                }
                return;
            }

            Image image = data.getImage();
            if (image == null) {
                if (promise != null) {
                    promise.done();
                }
                return;
            }

            // The bytes are copied now because the image is processed later on the UI thread.
            final byte[] imageData = CameraUtil.getDataFromImage(image);

            // There is only use first preview data to detect
            unRegisterPreviewCallbackHandle();
            ActivityUtil.runOnUiThread((Activity) mContext.getContext(), new Runnable() {
                @Override
                public void run() {
                    // The ignore flag is checked again here because finishAlgo or setIgnorPreview
                    // may have run between posting and running this task.
                    synchronized(mSyncObj) {
                        if (!mShouldIgnorPreview) {
                            // Up to 10 frames are dropped while waiting for a sensor reading. The
                            // counter climbs from 0 to 10, and on the 11th frame the condition
                            // fails, the counter resets and detection proceeds without a reading.
                            if (needWaitSensorInfo() && mSensorWaitCount < 10) {
                                mSensorWaitCount++;
                                Log.d(TAG, "need wait for sensorInfo and return");
                                registerPreviewCallbackHandle();
                                return;
                            } else {
                                mSensorWaitCount = 0;
                            }
                            if (mPreviewNumHasProcessed == 0) {
                                Log.d(TAG, "receive preview frame now!");
                            }
                            fillDetectBuffer(imageData);
                            mFrontPanorama.startDetect();
                        } else {
                            Log.d(TAG, "need ignor this preview frame and return");
                        }
                    }
                }
            });
            if (promise != null) {
                promise.done();
            }
        }
    };

    /**
     * The per-still preview count restarts and the taken count rises under the lock; the UI update
     * runs outside the lock with the new count.
     */
    public void doWhenPictureTaken() {
        synchronized (this.mSyncObj) {
            this.mPreviewNumHasProcessed = 0;
            this.mPictureHasTaken++;
        }

        this.mFrontPanoramaUIProcessor.updateUIWhenPictureTaken(this.mPictureHasTaken);
    }

    /**
     * Resets the shared panorama parameter to the first-photo hint with no animation, and releases
     * UI processor resources when it exists.
     */
    public void clearUI() {
        FrontPanoramaParameter parameter = mContext.getFrontPanoramaParameter();
        parameter.clear();
        parameter.setHintID(R.string.Toast_FrontCameraPanorama_FirstPhotoTakenPrompt);
        parameter.setAnimationInfo(null);
        parameter.setNeedShowAnimation(false);
        if (this.mFrontPanoramaUIProcessor != null) {
            this.mFrontPanoramaUIProcessor.clearResource();
        }
    }

    /**
     * Everything runs under the lock, so it cannot interleave with addStillImage or
     * savePanoramaPicture. Setting the ignore flag makes any still-queued preview task drop its
     * frame, and nulling the buffers lets the next start reallocate them.
     */
    public void finishAlgo() {
        if (!this.mAlgoHasCreated) {
            return;
        }

        synchronized (this.mSyncObj) {
            this.mAlgo.deleteProcess();
            this.mShouldIgnorPreview = true;
            this.mAlgoHasCreated = false;

            FrontPanoramaParameter parameter = mContext.getFrontPanoramaParameter();
            parameter.clear();
            parameter.setAnimationInfo(null);
            parameter.setNeedShowAnimation(false);

            this.mCameraRawPictureBuff = null;
            this.mCameraPreviewBuff = null;
            this.mPreviewDetectBuff = null;

            clearUI();
        }
    }


    /**
     * Stops preview processing without deleting the algorithm process.
     */
    public void setIgnorPreview() {
        synchronized(mSyncObj) {
            this.mShouldIgnorPreview = true;
        }
    }

    /**
     * The stitch runs under the lock. On a nonzero result, or when previews are already ignored,
     * it still reports onPanoramaSaved so the caller is not left waiting. On success it sets the
     * ignore flag so no further frames are processed.
     */
    public void savePanoramaPicture() {
        synchronized (this.mSyncObj) {
            int ret = this.mAlgo.stitchProcess(this.mOutPutInfo);
            if (ret != 0 || this.mShouldIgnorPreview) {
                Log.e(TAG, String.format("[FrontAlgo] stitchProcess -> 0x%x", ret));
                this.mFrontPanorama.onPanoramaSaved();
                return;
            }
            this.mShouldIgnorPreview = true;
        }

        String name = MediaNameUtil.createJpegName(System.currentTimeMillis());

        StorageService storageService = mContext.getStorageService();
        String path = null;
        if (storageService != null) {
            path = mContext.getStorageService().getCameraPreferStoragePath();
        }
        // Without a storage service or preferred path, a fixed default camera directory is used.
        if (path == null) {
            path = "/storage/emulated/0/DCIM/Camera/";
        }
        String dirPath = path;

        boolean result = FileUtil.makeAndCheckDirectory(dirPath);
        if (!result) {
            Log.e(TAG, String.format("writeFile directory is not available path : %s", dirPath));
            return;
        }

        // The file name comes from the current time in milliseconds, so repeated saves produce
        // distinct names.
        String filePath = dirPath + name + ".jpg";

        // The result is written only when the algorithm marks it valid; otherwise only the flag is
        // logged.
        if (this.mOutPutInfo.iValidFlag == 1) {
            saveResultJpeg(filePath, name);
        } else {
            Log.e(TAG, String.format("[FrontAlgo] OutPutInfo.iValidFlag -> 0x%x", this.mOutPutInfo.iValidFlag));
        }

        this.mFrontPanorama.onPanoramaSaved();

        if (mContext.getStorageService() != null) {
            this.mContext.getStorageService().updateStorageSpace(null);
        }
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings({"NP_UNWRITTEN_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"})
    private void saveResultJpeg(String filePath, String title) {
        ByteBuffer imagePicture = this.mOutPutInfo.pucResultImg;
        int imgWidth = mOutPutInfo.iWidth;
        int imgHeight = mOutPutInfo.iHeight;

        if (imagePicture != null) {

            // The array is sized to the limit and then filled completely, which requires the
            // buffer's position to be at 0.
            byte[] imageData = new byte[imagePicture.limit()];
            imagePicture.get(imageData);
            imagePicture.clear();
            imagePicture = null;

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] resultImageData = imageData;

            // The BeautyMeImpl path is tried first; the FrontPanoramaBeautyAlgo path is used only
            // when that one is not supported.
            if (BeautyMeImpl.instance().isBeautyMeSupported()) {
                openBeauty();

                resultImageData = doBeautyForOCB(imageData, imgWidth, imgHeight, this.mBeautyLevel);

                destroyBeauty();
            } else {
                if (FrontPanoramaBeautyAlgo.isFrontPanoramaBeautySupported()) {
                    if (doBeauty(imageData, imgWidth, imgHeight, this.mBeautyLevel)) {
                        // On success the beautified image replaces the original, read from the
                        // result buffer in the same way as the stitched image.
                        ByteBuffer beautyPicture = this.mBeautyResult.yuvBeautyImage;
                        resultImageData = null;
                        if (beautyPicture != null) {
                            resultImageData = new byte[beautyPicture.limit()];
                            beautyPicture.get(resultImageData);
                            beautyPicture.clear();
                            beautyPicture = null;
                        }
                    } else {
                        resultImageData = imageData;
                    }
                }
                if (FrontPanoramaBeautyAlgo.isFrontPanoramaBeautySupported() && this.mBeautyAlgo != null) {
                    this.mBeautyAlgo.endFaceBeauty();
                }
            }

            YuvImage yuv = new YuvImage(resultImageData, ImageFormat.NV21, imgWidth,
                    imgHeight, null);
            yuv.compressToJpeg(new Rect(0, 0, imgWidth, imgHeight), 100, out);
            imageData = out.toByteArray();

            try {
                out.close();
            } catch (Exception e) {
                Log.e(TAG, "out close exception.");
            }
            out = null;

            // For an upside-down shot, both the thumbnail and the saved file are rotated 180
            // degrees and the file is re-encoded from the bitmap. For any other orientation, the
            // JPEG bytes are written unchanged.
            if (this.mShotOrientation == 180) {
                try {
                    Bitmap bmp = getResultBitMap(imageData);
                    if (bmp == null) {
                        return;
                    }
                    int width = bmp.getWidth();
                    int height = bmp.getHeight();

                    Matrix matrix = new Matrix();
                    matrix.reset();
                    matrix.postRotate(180);
                    bmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
                    setResultBitMap(bmp);

                    File file = new File(filePath);
                    Bitmap bmp2 = Util.makeBitmap(imageData, imgWidth * imgHeight);
                    if (bmp2 == null) {
                        return;
                    }
                    width = bmp2.getWidth();
                    height = bmp2.getHeight();
                    bmp2 = Bitmap.createBitmap(bmp2, 0, 0, width, height, matrix, true);
                    FileOutputStream fout = new FileOutputStream(file);
                    BufferedOutputStream bos = new BufferedOutputStream(fout);
                    bmp2.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                    bos.close();
                    fout.close();
                    bmp = null;

                } catch (IOException e) {
                    Log.e(TAG, "io exception." + e.getMessage());
                }
            } else {
                Bitmap thumbnail = getResultBitMap(imageData);
                setResultBitMap(thumbnail);

                writeFile(filePath, imageData);
            }

            // EXIF data is added after the file has been written, and the GPS location is
            // attached.
            JpegHandler.setExifData(filePath, this.mContext.getGpsLocation(), 0);

            if (mContext.getContext() != null) {
                MediaProviderUtils.addImageExternal(mContext.getContext().getContentResolver(), filePath, "image/jpeg", 0,
                        this.mContext.getGpsLocation());
            }

            if (mContext.getStorageService() != null) {
                mContext.getStorageService().updateStorageSpace(null);
            }
        }
    }

    /**
     * The thumbnail service receives a bitmap created from the given one, or null when decoding
     * failed.
     */
    private void setResultBitMap(Bitmap bmp) {
        Bitmap bitmapCopy = null;
        if (bmp != null) {
            bitmapCopy = Bitmap.createBitmap(bmp);
        }
        if (mContext.getThumbnailService() != null) {
            mContext.getThumbnailService().updateThumbnail(bitmapCopy);
        }
    }

    /**
     * Decodes the JPEG bytes into the bitmap used for the thumbnail, passing 250000 to
     * Util.makeBitmap.
     */
    private Bitmap getResultBitMap(byte[] imageData) {

        return Util.makeBitmap(imageData, 250000);
    }

    /**
     * Write failures are logged rather than thrown. The stream is closed in finally, and errors
     * during close are ignored.
     */
    private void writeFile(String filePath, byte[] data) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(filePath);
            fileOutputStream.write(data);
        } catch (Exception e) {
            Log.e(TAG, "Failed to write data", e);
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }
}
