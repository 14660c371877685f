/*
 * Reserves a media URI for each burst frame when the camera supports image post-processing. The
 * pre-capture handler checks free internal storage against a threshold set in attach from the
 * burst-count characteristic. If space is short it shows a tip and cancels the capture; otherwise
 * it resets the per-burst title prefix, frame counter and frame limit, and sets the JPEG
 * orientation. The post-capture handler then names each frame from that prefix and counter and
 * prepares its URI, or queues a discarding entry once the limit is reached or the image is
 * missing. isAvailable must run before preAttach, which opens post-processing only if supported
 * and registers for GPS events, and detach unregisters.
 */
package com.huawei.camera2.function.storage;

import android.content.Context;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.BurstFlowImpl;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.function.storage.Utils.PostProcessUtil;
import com.huawei.camera2.storageservice.StorageQuickThumbnailManager;
import com.huawei.camera2.storageservice.StorageUtil;
import com.huawei.camera2.storageservice.UriPrepareThread;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.radar.CameraBusinessRadar;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.squareup.otto.Subscribe;

import org.osgi.framework.BundleContext;

public class StoragePostProcessBurstExtension extends StorageBase {
    /**
     * Set once per burst in the pre-capture handler and shared by every frame title and URI entry
     * of that burst, including discarding entries.
     */
    private String                                   mBurstSavePrefix        = null;                                                 //burst mode photo title
    private StorageService.CameraStoragePathChangedCallback mCallback;
    private boolean                                  mIsSupportPostProcess   = false;                                                //support image post process
    /**
     * Index of the next burst frame, reset to 0 per burst; it doubles as the count of frames
     * already given a URI.
     */
    private int                                      mPhotoNumber            = 0;                                                    //post process image number
    /**
     * Replaced per burst by the BurstFlowImpl limit when the flow is of that type; otherwise the
     * last value, initially 100, is kept.
     */
    private int                                      maxBurstingCount        = 100;                                                  //max bursting count
    private int                                      maxBurstCountSupported;
    private Location                                 mCurrentLocation;
    private TipsPlatformService                      tipService;      //storage space not enough tips service
    /**
     * Byte count chosen in attach from maxBurstCountSupported and compared with the available
     * space before each burst.
     */
    private long                                     lowStorageBurstThrashold;                                                       // minimum free space required to start a burst

    public StoragePostProcessBurstExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
        mCallback = StorageQuickThumbnailManager.getInstance().getStoragePathChangedCallback();
    }

    /**
     * Called for frames that get no real title, so the background URI queue still receives one
     * entry per frame; the data argument is not used.
     */
    private void discardUriQueueElementInitiative(CaptureData data) {
        //set invalid picture size for discarding corresponding burst photo's uri queue element in background store
        Log.d(TAG, "[burstshot] set invalid picture size for discarding corresponding burst photo's uri queue element in background store.");
        UriPrepareThread.instance().prepareUri(context.getContentResolver(), null,
                getBurstStoragePath(context), 0, -1, -1, 0, true, mBurstSavePrefix, mCurrentLocation );
    }

    /**
     * Burst frames always go to internal storage, never the preferred path; with a null context
     * the path is null.
     */
    private String getBurstStoragePath(Context context) {
        String savePath = null;
        if (null != context) {
            savePath = mStorageService.getCameraInternalStoragePath();
        }

        return savePath;
    }

    /**
     * @return Check whether the current storage space is sufficient 
     */
    private boolean isInternalBurstStorageEnough() {
        // Queried afresh for every burst, so space freed or used between bursts is taken into
        // account.
        long internalSpace = mStorageService.getAvailableSpace(getBurstStoragePath(context));
        if (internalSpace < lowStorageBurstThrashold) {
            Log.i(TAG, "internalSpace is : " + internalSpace);
            if (tipService != null) {
                tipService.show(this.tipConfiguration, context.getResources().getString(R.string.phone_burst_not_enough_space), 2000);
            }
            // A negative result is treated as a failed storage query and reported to the radar in
            // addition to the tip.
            if (internalSpace < 0) {
                CameraBusinessRadar.saveInternalStorageErrRadar(internalSpace, "burst chk storage fail.");
            }
            return false;
        }

        return true;
    }

    private boolean isInvalidImage(CaptureData data) {
        if (data.getImage() == null) {
            Log.d(TAG, "[burstshot] image fake data is invalid.");
            return true;
        }

        return false;
    }

    @Override
    public void attach(Mode mode) {
        Log.d(TAG, "burst mode post process attach");
        super.attach(mode);
        // Example of the threshold choice: a characteristic of 0 or less, or exactly 100, gives
        // 250 * 1024 * 1024 = 262,144,000 bytes; any other positive value, say 50, gives 150 *
        // 1024 * 1024 = 157,286,400 bytes. Both products fit in int before widening to long.
        maxBurstCountSupported = cameraService.getCameraCharacteristics().get(CameraCharacteristicsEx.HUAWEI_BURST_COUNT_SUPPORTED);
        if (maxBurstCountSupported <= 0) {
            lowStorageBurstThrashold = 250 * 1024 * 1024;
        } else if (maxBurstCountSupported != 100) {
            lowStorageBurstThrashold = 150 * 1024 * 1024;
        } else {
            lowStorageBurstThrashold = 250 * 1024 * 1024;
        }

        // The path-change callback comes from the quick thumbnail manager, so storage path changes
        // reach it while attached; detach removes it.
        if (null != mStorageService) {
            mStorageService.addCameraStoragePathChangedCallback(mCallback);
        }
    }

    @Override
    public void detach() {
        Log.d(TAG, "burst mode post process detach");

        if (null != mStorageService) {
            mStorageService.removeCameraStoragePathChangedCallback(mCallback);
        }

        // Balances the bus registration made in preAttach.
        bus.unregister(this);
        super.detach();
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        // Must be built before the tip service can show the low-storage tip, which passes this
        // configuration.
        this.tipConfiguration = initTipConfiguration();
        if (null != platformService) {
            this.tipService = platformService.getService(TipsPlatformService.class);
        }
    }

    @Override
    protected TipConfiguration initTipConfiguration() {
        return getBaseTipConfigurationBuilder().tipShowType("tip_show_always").tipToast();
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics characteristics) {
        // Cached because preAttach decides from this flag whether to open image post-processing.
        mIsSupportPostProcess = PostProcessUtil.isPostProcessSupported(characteristics);
        return mIsSupportPostProcess;
    }

    @Subscribe
    public void onGpsLocationChanged(GlobalChangeEvent.GpsLocationChanged event) {

        if (event == null) {
            return;
        }
        // Kept as the latest location and attached to every URI prepared afterwards; it may still
        // be null if no event has arrived.
        mCurrentLocation = event.location;
    }

    @Override
    public void preAttach(Mode mode) {
        super.preAttach(mode);
        if (mIsSupportPostProcess) {
            PostProcessUtil.openImagePostProcess(mode);
        }
        // Registration happens here rather than in init so that detach can unregister it.
        this.bus.register(this);
    }

    @Override
    protected Mode.Request prepareStorageRequest() {
        return new Mode.Request() {
            @Override
            public void apply(final Mode mode) {
                mode.getCaptureFlow().addPreCaptureHandler(new Mode.CaptureFlow.PreCaptureHandler() {

                    @Override
                    public int getRank() {
                        return 0;
                    }

                    @Override
                    public void handle(CaptureParameter param, Promise promise) {
                        CaptureRequestBuilder builder = param.getRequestBuilder();
                        // The storage check runs first; when it fails the promise is cancelled and
                        // no per-burst state is reset.
                        if (isInternalBurstStorageEnough()) {
                            if (null != promise) {
                                Mode.CaptureFlow flow = mode.getCaptureFlow();
                                if (flow instanceof BurstFlowImpl) {
                                    // Read at the start of every burst so the post-capture limit
                                    // matches the flow's current setting.
                                    maxBurstingCount = ((BurstFlowImpl)flow).getMaxBurstingCount();
                                    Log.d(TAG, "PreCaptureHandler, maxBurstingCount: " + maxBurstingCount);
                                }
                                mBurstSavePrefix = StorageUtil.getPhotoTitle();
                                mPhotoNumber = 0;
                                if (null != cameraService) {
                                    int jpegRotation = CameraUtil.getJpegRotation(orientation,
                                                                                  cameraService.getCameraCharacteristics());
                                    builder.set(CaptureRequest.JPEG_ORIENTATION, jpegRotation);
                                }
                                // The promise is completed only after title prefix, counter and
                                // orientation are set; with a null promise nothing is reset.
                                promise.done();
                            }
                        } else {
                            if (null != promise) {
                                promise.cancel();
                            }
                            return;
                        }
                    }
                });
                mode.getCaptureFlow().addPostCaptureHandler(new Mode.CaptureFlow.PostCaptureHandler() {
                    @Override
                    public int getRank() {
                        return 0;
                    }

                    @Override
                    public void handle(CaptureData data, Promise promise) {
                        // Frames with index at or above the limit are discarded. Example: with a
                        // limit of 100, frames 0 to 99 get titles and the 101st gets only a
                        // discarding entry. The promise still completes so the capture flow
                        // continues.
                        if (mPhotoNumber >= maxBurstingCount || isInvalidImage(data)) {
                            Log.d(TAG, "post process, don't handle");
                            discardUriQueueElementInitiative(data);
                            if (null != promise) {
                                promise.done();
                            }
                            return;
                        }

                        int width = data.getImage().getWidth();
                        int height = data.getImage().getHeight();

                        // Image size is stored in display orientation; a 4000x3000 frame in
                        // portrait becomes 3000x4000.
                        if (!isOrientationLandscape(orientation)) {
                            Log.d(TAG, "burst mode image orientation is not landscape.");
                            int tmp = width;
                            width = height;
                            height = tmp;
                        }

                        long dateTaken = System.currentTimeMillis();
                        // Post-increment: the first frame's title uses index 0, and the log below
                        // then shows 1.
                        String title = StorageUtil.getBurstPhotoTitle(mBurstSavePrefix, mPhotoNumber++);
                        Log.d(TAG, "burst mode image post process, mPhotoNumber: " + mPhotoNumber);
                        UriPrepareThread.instance().prepareUri(context.getContentResolver(),
                                                                title,
                                                                getBurstStoragePath(context),
                                                                dateTaken,width, height, 0, true,  mBurstSavePrefix, mCurrentLocation );

                        Log.d(TAG, "burst mode image post process, title: " + title);

                        if (null != promise) {
                            promise.done();
                        }
                    }
                });
            }
        };
    }
}
