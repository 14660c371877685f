/*
 * Names each post-processed photo, reserves its media URI and publishes a quick thumbnail. When a
 * capture process starts, captureProcessCallback queues its start time and stores a title for it
 * in a map. The post-capture handler takes the oldest queued time in FIFO order to give the next
 * image its date and title, falling back to the current time when nothing is queued. The queue and
 * map are cleared when the activity pauses and trimmed when a capture fails. init registers for
 * bus events and lifecycle callbacks and destroy removes both; attach hooks the capture-process
 * callback.
 */
package com.huawei.camera2.function.storage;

import android.graphics.Bitmap;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.service.ActivityLifeCycleService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.function.storage.Utils.PostProcessUtil;
import com.huawei.camera2.storageservice.StorageQuickThumbnailManager;
import com.huawei.camera2.storageservice.StorageUtil;
import com.huawei.camera2.storageservice.UriPrepareThread;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.FrameNumberUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.QuickThumbnailUtil;
import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.osgi.framework.BundleContext;

public class StoragePostProcessPhotoExtension extends StorageBase {
    /**
     * Declared here so this class logs under its own name.
     */
    private static final String TAG = "osgi NCAM_" + StoragePostProcessPhotoExtension.class.getSimpleName();
    //capture image start time queue
    protected LinkedBlockingQueue<Long> captureTimeQueue;
    //capture image start time and title map
    protected Map<Long, String> captureTimeAndTitleMap;
    //image post process support
    private boolean mIsSupportPostProcess = false;
    /**
     * Updated from GPS bus events and attached to every prepared URI; null until the first event
     * arrives.
     */
    protected Location mCurrentLocation;
    private StorageService.CameraStoragePathChangedCallback mCallback;
    /**
     * Written on every handled image and cleared on detach, so it holds the path of the most
     * recent image only while attached.
     */
    protected String storagePath;
    private ActivityLifeCycleService activityLifeCycleService;

    public StoragePostProcessPhotoExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
        captureTimeQueue = new LinkedBlockingQueue<>();
        // Insertion order follows capture start order; the synchronized wrapper serializes each
        // call made by the callbacks and the handler.
        captureTimeAndTitleMap = Collections.synchronizedMap(new LinkedHashMap<Long, String>());
        mCallback = StorageQuickThumbnailManager.getInstance().getStoragePathChangedCallback();
    }

    /**
     * Only onPause acts: pending start times are dropped so images arriving after a pause fall
     * back to current-time titles.
     */
    private ActivityLifeCycleService.LifeCycleCallback lifeCycleCallback = new ActivityLifeCycleService.LifeCycleCallback() {
        @Override
        public void onDestroy() {
        }

        @Override
        public void onPause() {
            int queueSize = captureTimeQueue.size();
            Log.d(TAG, "onPause: captureTimeQueue size = " + queueSize);
            if (queueSize > 0) {
                captureTimeQueue.clear();
                captureTimeAndTitleMap.clear();
            }
        }

        @Override
        public void onResume() { }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) { }
    };

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        if (null != mStorageService) {
            mStorageService.addCameraStoragePathChangedCallback(mCallback);
        }
        // Without this callback no start times are queued and every image is named from the time
        // it is handled.
        mode.getCaptureFlow().addCaptureProcessCallback(captureProcessCallback);
    }

    @Override
    public void destroy() {

        if (activityLifeCycleService != null) {
            activityLifeCycleService.removeCallback(lifeCycleCallback);
        }
        this.bus.unregister(this);
        super.destroy();
    }

    @Override
    public void detach() {
        if (null != mStorageService) {
            mStorageService.removeCameraStoragePathChangedCallback(mCallback);
        }
        storagePath = null;
        super.detach();
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        // Registered in init and unregistered in destroy, so GPS updates are received across
        // attach and detach cycles.
        this.bus.register(this);

        if (null != platformService) {
            activityLifeCycleService = platformService.getService(ActivityLifeCycleService.class);
            if (activityLifeCycleService != null) {
                activityLifeCycleService.addCallback(lifeCycleCallback);
            }
        }
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics characteristics) {
        mIsSupportPostProcess = PostProcessUtil.isPostProcessSupported(characteristics);
        return mIsSupportPostProcess ;
    }

    @Subscribe
    public void onGpsLocationChanged(GlobalChangeEvent.GpsLocationChanged event) {
        if (event == null) {
            return;
        }
        mCurrentLocation = event.location;
    }

    @Override
    public void preAttach(Mode mode) {
        super.preAttach(mode);
        if (mIsSupportPostProcess) {
            PostProcessUtil.openImagePostProcess(mode);
        }
    }

    @Override
    protected Mode.Request prepareStorageRequest() {
        return new Mode.Request() {
            @Override
            public void apply(Mode mode) {
                mode.getCaptureFlow().addPostCaptureHandler(new Mode.CaptureFlow.PostCaptureHandler() {

                    @Override
                    public int getRank() {
                        return 40;
                    }

                    @Override
                    public void handle(CaptureData data, Promise promise) {
                        Log.begin(TAG, "saveThumbnail");
                        int width = data.getImage().getWidth();
                        int height = data.getImage().getHeight();

                        if (!isOrientationLandscape(orientation)) {
                            int tmp = width;
                            width = height;
                            height = tmp;
                        }

                        int queueSize = captureTimeQueue.size();
                        Log.d(TAG, "captureTimeQueue size = " + queueSize);

                        // poll does not block; an empty queue yields null and the current time is
                        // used. Example: captures started at t1 then t2 give the first image t1
                        // and the second t2.
                        Long l = captureTimeQueue.poll();
                        Long dateTaken;
                        String title;
                        if (l == null) {
                            Log.d(TAG, "get title(), l == null");
                            dateTaken = System.currentTimeMillis();
                            title = StorageUtil.getPhotoTitle(dateTaken);
                        } else {
                            dateTaken = l;
                            title = captureTimeAndTitleMap.get(l);

                            // A queued time without a map entry, such as one whose map insertion
                            // did not happen, still gets a title generated from that same time.
                            if (title == null) {
                                Log.d(TAG, "get title(),title == null");
                                title = StorageUtil.getPhotoTitle(dateTaken);
                            }else{
                                // Removed only after a successful lookup, so the map does not grow
                                // with consumed entries.
                                captureTimeAndTitleMap.remove(l);
                            }

                        }

                        // With raw capture on, images go to internal storage; otherwise to the
                        // preferred storage path.
                        storagePath = isRawOpened ? mStorageService.getCameraInternalStoragePath()
                                            : mStorageService.getCameraPreferStoragePath();
                        byte[] imageData = CameraUtil.getDataFromImage(data.getImage());
                        // When this reports true, no URI or thumbnail is prepared for the image,
                        // though the promise is still completed.
                        boolean isJpegAlreadyExists = FrameNumberUtil.processThumbnailFrameNum(imageData);
                        if (!isJpegAlreadyExists) {
                            UriPrepareThread.instance().prepareUri(context.getContentResolver(), title, storagePath,
                                    dateTaken, width, height, 0, false, null, mCurrentLocation);

                            Bitmap thumbnailBitmap = QuickThumbnailUtil.createBitmap(imageData,
                                    CameraUtil.getJpegRotation(orientation, cameraService.getCameraCharacteristics()));
                            StorageQuickThumbnailManager.getInstance().set(thumbnailBitmap, title, storagePath);

                        } else {
                            Log.d(TAG, "jpeg already exists, not save thumbnail");
                        }

                        Log.d(TAG, "image post process, title: " + title);

                        if (null != promise) {
                            promise.done();
                        }
                        Log.end(TAG, "saveThumbnail");
                    }
                });
            }

        };
    }

    private Mode.CaptureFlow.CaptureProcessCallback captureProcessCallback = new Mode.CaptureFlow.CaptureProcessCallback() {
        // Holds only the latest start time, shared between start and failure callbacks.
        long dateTime;

        @Override
        public void onCaptureProcessStarted(Mode.UserEventType e) {
            Log.begin(TAG, "onCaptureStarted");
            try {
                dateTime = System.currentTimeMillis();
                // The queue is unbounded, so put does not wait; if it is interrupted, the map
                // entry for this time is not added either.
                captureTimeQueue.put(dateTime);
                captureTimeAndTitleMap.put(dateTime, StorageUtil.getPhotoTitle(dateTime));
            } catch (InterruptedException e1) {
                Log.e(TAG, "capture process start exception." + e1.getMessage());
            }
            Log.end(TAG, "onCaptureStarted");
        }

        @Override
        public void onCaptureProcessCanceled() {
        }

        @Override
        public void onCaptureProcessPrepare() {
        }

        @Override
        public void onCaptureProcessPrepareFailed() {
        }

        @Override
        public void onCaptureProcessCompleted(CaptureParameter cp, TotalCaptureResult total) {

        }

        @Override
        public void onCaptureProcessFailed(CaptureFailure failure) {
            int count = captureTimeQueue.size();
            Log.d(TAG, "onCaptureProcessFailed: captureTimeQueue size = " + count);
            if (count > 0) {
                // Removes the entry for the most recent start time; the non-short-circuit |= still
                // runs the map removal when the queue removal succeeds, and the result is true if
                // either removed something.
                boolean removeSuccess = captureTimeQueue.remove(dateTime);
                removeSuccess |= (captureTimeAndTitleMap.remove(dateTime) != null);
                Log.d(TAG, "onCaptureProcessFailed: captureTimeQueue removeSuccess = " + removeSuccess);
            }

        }

        @Override
        public void onCapturePostProcessCompleted() {
        }

        @Override
        public void onCapturePostProcessCanceled() {
        }
    };
}
