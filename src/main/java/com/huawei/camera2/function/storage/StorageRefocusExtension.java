/*
 * Keeps a capture counter so that, of each run of eight refocus pictures, only the first is saved
 * as a thumbnail. The pre-capture handler sets the counter to zero before every capture. The
 * post-capture handler counts each picture it receives and skips all but the first. For that first
 * picture it takes a title and date from the inherited capture-time queue and title map, then
 * passes the size, storage path and location to UriPrepareThread.
 */
package com.huawei.camera2.function.storage;

import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.storageservice.StorageUtil;
import com.huawei.camera2.storageservice.UriPrepareThread;
import com.huawei.camera2.utils.Log;

import org.osgi.framework.BundleContext;

/**
 * Refocus storage extension.
 */
public class StorageRefocusExtension extends StoragePostProcessPhotoExtension {
    private static final String TAG = "osgi NCAM_" + StorageRefocusExtension.class.getSimpleName();
    /**
     * Counts pictures received since the last pre-capture reset; it goes from 1 to 8 and drops
     * back to 0 after the eighth, so the ninth picture counts as 1 again.
     */
    private int mSavingPictureCount = 0;

    /**
     * Constructor for mode specific storage extension.
     *
     * @param context       context
     * @param configuration configuration
     */
    public StorageRefocusExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    @Override
    protected void addCheckingRemainingStorageSpaceHandler() {
        // The handler is assigned before the superclass method runs, so that method finds this one
        // in mPreCaptureHandler.
        mPreCaptureHandler = new Mode.CaptureFlow.PreCaptureHandler() {
            @Override
            public int getRank() {
                return 0;
            }

            @Override
            public void handle(CaptureParameter parameter, Promise promise) {
                Log.d(TAG, "check storage space before capture");
                // Resetting here makes the next picture count as 1, even when an earlier run ended
                // before reaching eight.
                mSavingPictureCount = 0;
                handlePromise(promise);
            }
        };
        super.addCheckingRemainingStorageSpaceHandler();
    }

    @Override
    protected Mode.Request prepareStorageRequest() {
        return new Mode.Request() {
            @Override
            public void apply(Mode mode) {
                /**
                 * for saving thumbnail
                 */
                mode.getCaptureFlow().addPostCaptureHandler(new Mode.CaptureFlow.PostCaptureHandler() {

                    @Override
                    public void handle(CaptureData data, Promise promise) {
                        mSavingPictureCount++;
                        // Only the first picture of every group of eight is saved
                        if (mSavingPictureCount != 1) {
                            // Counts 2 to 8 only finish the promise; at 8 the counter returns to 0
                            // so the next run starts fresh.
                            if (mSavingPictureCount == 8) {
                                mSavingPictureCount = 0;
                            }
                            if (promise != null) {
                                promise.done();
                            }
                            return;
                        }
                        Log.begin(TAG, "saveThumbnail");
                        int width = data.getImage().getWidth();
                        int height = data.getImage().getHeight();
                        // Width and height are swapped when not landscape, e.g. a 4000x3000 image
                        // in portrait is recorded as 3000 wide and 4000 high.
                        if (!isOrientationLandscape(orientation)) {
                            width = data.getImage().getHeight();
                            height = data.getImage().getWidth();
                        }
                        int captureTimeQueueSize = captureTimeQueue.size();
                        Log.d(TAG, "captureTimeQueue size = " + captureTimeQueueSize);
                        // The oldest queued capture time supplies the date; when the queue is
                        // empty, the current time is used and the title is derived from it.
                        Long l = captureTimeQueue.poll();
                        String title = null;
                        long dateTaken = 0;
                        if (l == null) {
                            Log.d(TAG, "get title(), l == null");
                            dateTaken = System.currentTimeMillis();
                            title = StorageUtil.getPhotoTitle(dateTaken);
                        } else {
                            dateTaken = l.longValue();
                            title = captureTimeAndTitleMap.get(l);
                            if (title == null) {
                                Log.d(TAG, "get title(),title == null");
                                title = StorageUtil.getPhotoTitle(l.longValue());
                            } else {
                                // The used entry is removed, so titles of pictures already named
                                // do not stay in the map.
                                captureTimeAndTitleMap.remove(l);
                            }
                        }

                        // With RAW open the internal path is chosen, otherwise the preferred path;
                        // the result goes into the inherited storagePath field.
                        storagePath = isRawOpened ? mStorageService.getCameraInternalStoragePath() : mStorageService
                                .getCameraPreferStoragePath();
                        UriPrepareThread.instance().prepareUri(context.getContentResolver(), title, storagePath,
                                dateTaken, width, height, 0, false, null, mCurrentLocation);

                        if (promise != null) {
                            promise.done();
                        }
                        Log.end(TAG, "saveThumbnail");
                    }

                    @Override
                    public int getRank() {
                        return 40;
                    }
                });
            }
        };
    }

}
