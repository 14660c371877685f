/*
 * Checks for free storage space before each capture and is the shared base of the functions that
 * save captured images. init fetches the storage, raw and tips services from the platform, so it
 * must run before preAttach, which uses them. preAttach adds the rank-1 space check to the capture
 * flow, applies the subclass's storage request and subscribes to raw mode changes. attach and
 * detach register and unregister an event receiver that copies orientation and preview width into
 * fields the subclasses read. While raw is open, the space rule changes to a fixed 100 MB floor on
 * internal storage.
 */
package com.huawei.camera2.function.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.service.RawService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.function.storage.postprocess.PostPhotoUriCleaner;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.storageservice.UriPrepareThread;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.radar.CameraBusinessRadar;

import org.osgi.framework.BundleContext;

public abstract class StorageBase extends FunctionBase {
    protected String TAG = StorageBase.class.getSimpleName();
    /**
     * One receiver per instance; it forwards bus events back into this object between attach and
     * detach.
     */
    private StorageBaseEventReceiver eventReceiver = new StorageBaseEventReceiver(this);
    /**
     * Written only by the raw mode callback; it picks which rule hasEnoughStorageSpace applies.
     */
    protected boolean isRawOpened = false;
    protected Mode.Request storageRequest;
    protected TipsPlatformService tipService;
    /**
     * Degrees from the last orientation event; subclasses use it to decide whether to swap an
     * image's width and height.
     */
    protected int orientation;
    protected RawService.RawModeChangedCallback mRawModeChangedCallback = new RawService.RawModeChangedCallback() {
        @Override
        public void onRawModeChanged(RawService.RawMode rawMode) {
            // Only RAW_OPEN sets the flag, and any other mode clears it.
            isRawOpened = rawMode.equals(RawService.RawMode.RAW_OPEN);
        }
    };
    /**
     * Built in the constructor, but added to the capture flow only in preAttach.
     */
    protected Mode.CaptureFlow.PreCaptureHandler mPreCaptureHandler;
    protected StorageService mStorageService;
    /**
     * Set only by preview layout events, so it stays 0 until the first one arrives;
     * create3rdThumbnail divides by it.
     */
    protected int mPreviewLayoutWidth;
    private RawService rawService;
    public StorageBase(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);

        // Capture goes on only if handlePromise calls done on the promise.
        mPreCaptureHandler = new Mode.CaptureFlow.PreCaptureHandler() {

            @Override
            public int getRank() {
                return 1;
            }

            @Override
            public void handle(CaptureParameter captureParameter, Promise promise) {
                Log.d(TAG, "check storage space before capture");

                handlePromise(promise);
            }
        };
    }

    /**
     * Only a negative value is sent to the radar, so a failed check with zero or positive space is
     * not reported.
     */
    private void reportInternalStorageErr(long remaining, String logItem) {
        if (remaining < 0) {
            CameraBusinessRadar.saveInternalStorageErrRadar(remaining, logItem);
        }
    }

    protected void addCheckingRemainingStorageSpaceHandler() {
        mode.getCaptureFlow().addPreCaptureHandler(mPreCaptureHandler);
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
    public void attach(Mode mode) {
        super.attach(mode);
        eventReceiver.init(bus);
    }

    /**
     * Decodes the JPEG downsampled toward the preview width. For example, width 4000 and preview
     * 1080 give ceil(3.70) = 4, sample size 4, and a bitmap about 1000 px wide. Width 3000 gives
     * ceil(2.78) = 3, which rounds down to 2, and a bitmap 1500 px wide.
     */
    protected Bitmap create3rdThumbnail(byte[] data, int width) {
        int destWidth = (int) Math.ceil((double) width / mPreviewLayoutWidth);
        // Rounds down to a power of two, which is the form BitmapFactory uses for inSampleSize.
        int ratioMin = Integer.highestOneBit(destWidth);
        Options options = new Options();
        options.inSampleSize = ratioMin;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    @Override
    public void detach() {
        Log.d(TAG, "detach");
        eventReceiver.destroy(bus);
        super.detach();
    }

    /**
     * A missing storage service or too little space cancels the capture, and enough space
     * completes it. A null promise only skips that step, so the check still runs and can still
     * show a tip and report.
     */
    protected void handlePromise(Promise promise) {
        if(mStorageService == null) {
            if(promise !=null) {
                promise.cancel();
            }
            Log.e(TAG, "storageservice is not avaliable");
            return;
        }
        if (hasEnoughStorageSpace()) {
            Log.d(TAG, "has enough storage space");
            if (promise != null) {
                promise.done();
            }
        } else {
            if(promise != null) {
                promise.cancel();
            }
        }
    }

    /**
     * In raw mode the internal path needs more than 100 MB, and a failure shows a 2000 ms toast.
     * Otherwise the service's own rule decides, and on failure the internal free space is read
     * only for the report, with no tip shown.
     */
    protected boolean hasEnoughStorageSpace() {
        if(isRawOpened) {
            String path = mStorageService.getCameraInternalStoragePath();
            long remaining = mStorageService.getAvailableSpace(path);
            // 100M = 100 * 1024 * 1024 = 104 857 600l
            if (remaining <= 104857600l) {
                if (tipService != null) {
                    tipService.show(tipConfiguration, pluginContext.getString(R.string.toast_internal_full), 2000);
                }
                reportInternalStorageErr(remaining, "capture raw chk storage fail.");
                return false;
            }
        } else {
            if (!mStorageService.hasEnoughStorageSpace()) {
                String path = mStorageService.getCameraInternalStoragePath();
                long remaining = mStorageService.getAvailableSpace(path);
                reportInternalStorageErr(remaining, "capture chk storage fail.");
                return false;
            }
        }
        return true;
    }

    protected abstract Mode.Request prepareStorageRequest();

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        // Built before the services are fetched; the raw-mode toast in hasEnoughStorageSpace uses
        // it.
        tipConfiguration = initTipConfiguration();

        // Without a platform service all three stay null, and handlePromise then cancels every
        // capture.
        if (this.platformService != null) {
            mStorageService = this.platformService.getService(StorageService.class);
            rawService = this.platformService.getService(RawService.class);
            tipService  = this.platformService.getService(TipsPlatformService.class);
        }
        // The cleaner is set on the shared UriPrepareThread instance and is built with the
        // application context.
        UriPrepareThread.instance().setUriCleanUpListener(new PostPhotoUriCleaner(AppUtil.getApplicationContext()));
    }

    protected TipConfiguration initTipConfiguration() {
        return getBaseTipConfigurationBuilder().tipShowType("tip_show_always").tipToast();
    }

    protected boolean isOrientationLandscape(int orientation){
        // Only exactly 90 or 270 counts as landscape; 0, 180 and any other value count as
        // portrait.
        return orientation == 90 || orientation == 270;
    }

    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged orientationChanged) {
        orientation = orientationChanged.orientationChanged;
    }

    public void onPreviewLayoutChanged(GlobalChangeEvent.PreviewLayoutSizeChanged event) {
        if(event == null ){
            return;
        }
        mPreviewLayoutWidth = event.size.getWidth();
    }

    @Override
    public void preAttach(Mode mode) {
        super.preAttach(mode);
        // The order is the space check first, then the subclass's own handlers through its
        // request, then the raw callback.
        addCheckingRemainingStorageSpaceHandler();
        storageRequest = prepareStorageRequest();
        storageRequest.apply(mode);

        rawService.addStateCallback(mRawModeChangedCallback);
    }
}
