/*
 * Supplies video recordings with their output target and size limits, then passes the finished
 * file on to be stored. A pre-capture handler reads the RecorderParams of a recording and picks
 * the output. That output is either a file descriptor from the launching intent's EXTRA_OUTPUT or
 * a ".tmp" path under the preferred storage path. The handler then fills in the maximum file size
 * and duration. A post-capture handler builds the media-store values and hands the temporary file
 * to MediaSaveManager. The two handlers share outFile and outFileStoragePath, so the pre-capture
 * step must run first for each recording. GPS updates arrive through the event bus between
 * preAttach and detach. A storage callback registered in attach stops a running VideoFlow when the
 * preferred storage is on a removed sdcard.
 */
package com.huawei.camera2.function.storage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.VideoFlow;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.event.GlobalChangeEvent.GpsLocationChanged;
import com.huawei.camera2.function.storage.Utils.MmsConfigUtil;
import com.huawei.camera2.function.storage.Utils.PostProcessUtil;
import com.huawei.camera2.storageservice.MediaSaveManager;
import com.huawei.camera2.storageservice.RecorderParams;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.MediaNameUtil;
import com.squareup.otto.Subscribe;

import java.io.FileDescriptor;
import java.util.Set;

import org.osgi.framework.BundleContext;

/**
 * The base class of video mode specific storage extension, subclasses can implement mode specific behaviors for storage.
 */
public class StorageVideoExtension extends StorageBase {

    /**
     * Temporary recording path ending in ".tmp", or null when the recorder writes to a
     * caller-supplied file descriptor.
     */
    private String outFile;
    /**
     * Directory of outFile; file names are appended to it directly with no separator added.
     */
    private String outFileStoragePath;
    /**
     * Rebuilt for every finished recording and passed with outFile to MediaSaveManager.
     */
    private ContentValues currentVideoValues;
    private FileDescriptor outFd;
    /**
     * Last location from the GPS bus event; it goes into the recorder parameters and the
     * media-store values, or is left out when null.
     */
    private Location currentLocation;
    /**
     * Set in onCameraOpened and read in preAttach, so post-processing is opened only if the camera
     * was opened before the mode is pre-attached.
     */
    private boolean isSupportPostProcess = false;
    private int videoMode = 0;
    private final StorageService.StorageDeviceStatusChangedCallback mStorageDeviceStatusChangedCallback = new StorageService.StorageDeviceStatusChangedCallback() {

        @Override
        public void onStorageDeviceMounted(String deviceType) {
        }

        @Override
        public void onStorageDeviceRemoved(String deviceType) {
            // The callback's argument is compared with the eject intent action, so any other
            // removal notice leaves recording running.
            if (Intent.ACTION_MEDIA_EJECT.equals(deviceType)) {
                Mode.CaptureFlow captureFlow = mode.getCaptureFlow();
                if (captureFlow == null) {
                    return;
                }
                if (captureFlow instanceof VideoFlow) {
                    if (mStorageService == null) {
                        return;
                    }
                    String preferPath = mStorageService.getCameraPreferStoragePath();
                    Log.d(TAG, "prefer storage path is " + preferPath);
                    Set<String> removeStoragePathSet = mStorageService.getCameraSdcardStoragePathSet();
                    // Recording stops only when the preferred path is one of the sdcard paths; a
                    // removed card that is not the target has no effect.
                    if (removeStoragePathSet != null && removeStoragePathSet.contains(preferPath)) {
                        Log.d(TAG, "prefer stored in sdcard and sdcard is removed,we should stop recording");
                        ((VideoFlow) captureFlow).stop();
                    }
                }
            }

        }
    };

    /**
     * Constructor for mode specific storage extension.
     *
     * @param context
     *        context
     * @param configuration
     *        configuration
     * @param videoMode
     *        videoMode
     */
    public StorageVideoExtension(BundleContext context, FunctionConfiguration configuration, int videoMode) {
        super(context, configuration);
        this.videoMode = videoMode;
    }

    /**
     * The title comes from the time of this call, so it is computed separately from the name
     * chosen for outFile in prepareFileInformation.
     */
    private void constructVideoValues(CamcorderProfile profile) {
        String fileExt = MediaNameUtil.convertOutputFormatToFileExt(profile.fileFormat);
        long nowTime = System.currentTimeMillis();
        String title = MediaNameUtil.createVideoName(nowTime, videoMode);
        String displayName = title + fileExt;
        String path = outFileStoragePath + displayName;
        Log.d(TAG, "stop recording,path is " + path);
        constructVideoValues(profile, nowTime, currentLocation, fileExt, title, displayName, path);
    }

    private void constructVideoValues(CamcorderProfile profile, long nowTime, Location curLocation, String fileExt,
                                      String title, String displayName, String path) {
        currentVideoValues = new ContentValues(10);
        // Modification date is in seconds while DATE_TAKEN stays in milliseconds, e.g. nowTime
        // 5250 gives 5 here.
        currentVideoValues.put(Video.Media.DATE_MODIFIED, nowTime / 1000L);
        currentVideoValues.put(Video.Media.TITLE, title);
        currentVideoValues.put(Video.Media.DISPLAY_NAME, displayName);
        // Stored as "widthxheight", e.g. 1920 and 1080 give "1920x1080".
        currentVideoValues.put(Video.VideoColumns.RESOLUTION, Integer.toString(profile.videoFrameWidth) + "x"
                + Integer.toString(profile.videoFrameHeight));
        currentVideoValues.put(Video.Media.MIME_TYPE, MediaNameUtil.convertOutputFormatToMimeType(fileExt));
        currentVideoValues.put(Video.Media.DATE_TAKEN, nowTime);
        currentVideoValues.put(Video.Media.DATA, path);
        if (curLocation != null) {
            currentVideoValues.put(Video.Media.LATITUDE, curLocation.getLatitude());
            currentVideoValues.put(Video.Media.LONGITUDE, curLocation.getLongitude());
        }
    }

    /**
     * Returns EXTRA_OUTPUT only for video capture, image capture or secure image capture intents;
     * any other action, or no extras, gives null.
     */
    private Uri getExtraOutPut() {
        Uri saveUri = null;
        // Requires the context to be an Activity; the cast fails otherwise.
        Intent intent = ((Activity) context).getIntent();
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if (MediaStore.ACTION_VIDEO_CAPTURE.equals(action)) {
            if (extras != null) {
                saveUri = (Uri) extras.getParcelable(MediaStore.EXTRA_OUTPUT);
            }
        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)
                || MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action)) {
            if (extras != null) {
                saveUri = (Uri) extras.getParcelable(MediaStore.EXTRA_OUTPUT);
            }
        }
        return saveUri;
    }

    private long getMaxFileSize(CamcorderProfile profile) {
        // The limit is remaining space plus 3145728 minus 104857600, i.e. 101711872 less than what
        // remains; e.g. 200000000 remaining gives 98288128. With less than 101711872 remaining it
        // is zero or negative.
        long maxFileSize = 3145728L + mStorageService.getRemainingStorageSpaceSize()
                - 104857600L;
        Log.d(TAG, "get maxFileSize : " + maxFileSize);
        long maxTransferSize = -1;
        if (context != null) {
            maxTransferSize = (long) context.getResources().getInteger(R.integer.max_video_recording_length);
        }
        // A positive resource limit below the space-based size wins, and then the MMS branch is
        // skipped.
        if (maxTransferSize > 0 && maxTransferSize < maxFileSize) {
            maxFileSize = maxTransferSize;
        } else if (CamcorderProfile.QUALITY_QCIF == profile.quality) {
            Log.d(TAG, "mms 176x144");
            int mmsLimit = 0;
            if (context != null) {
                mmsLimit = context.getResources().getInteger(R.integer.max_mms_video_recording_size_limited);
            }
            long maxDuration = MmsConfigUtil.getMaxMmsVideoDuration(mmsLimit, context);
            // For QCIF, a zero MMS duration caps the size at 260000, while a nonzero one is used
            // only when it is smaller than the current limit.
            if (maxDuration == 0 && 260000L < maxFileSize) {
                maxFileSize = 260000L; // mms length limited
            } else if (maxDuration != 0 && maxDuration < maxFileSize) {
                maxFileSize = maxDuration;
            }
            Log.d(TAG, "mms max file size  is " + maxFileSize);
        }
        Log.d(TAG, "max file size  is " + maxFileSize);
        return maxFileSize;
    }

    /**
     * Picks the recording target: a descriptor opened read-write on the intent's output URI, or
     * else a ".tmp" file in the preferred storage directory.
     */
    private void prepareFileInformation(CamcorderProfile profile) {
        Uri saveUri = getExtraOutPut();
        outFd = null;
        if (saveUri != null) {
            Log.d(TAG, "extraOutput is not null,create file descriptor");
            ParcelFileDescriptor pfd = ActivityUtil.openFileDescriptor((Activity) context, saveUri, "rw");
            outFd = (pfd == null ? null : pfd.getFileDescriptor());
        }

        // With a descriptor there is no file path, so both path fields are cleared for the
        // recorder and the post-capture handler.
        if (outFd != null) {
            outFile = null;
            outFileStoragePath = null;
            return;
        }

        String fileExt = MediaNameUtil.convertOutputFormatToFileExt(profile.fileFormat);
        String title = MediaNameUtil.createVideoName(System.currentTimeMillis(), videoMode);
        String name = title + fileExt;
        String storagePath = mStorageService.getCameraPreferStoragePath();
        // If the directory cannot be made or checked, the method returns without setting outFile
        // or outFileStoragePath.
        if (FileUtil.makeAndCheckDirectory(storagePath) == false) {
            Log.e(TAG, String.format("writeFile directory isnot available path : %s", storagePath));
            return;
        }

        this.outFileStoragePath = storagePath;

        String finalName = outFileStoragePath + name;
        // Recording goes to "<name>.tmp", and only outFile is passed on when storing.
        outFile = finalName + ".tmp";

        Log.d(TAG, "video outFile is " + outFile);
        Log.v(TAG, "New video filename: " + name);
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        if (mStorageService != null) {
            mStorageService.addStorageDeviceStatusChangedCallback(mStorageDeviceStatusChangedCallback);
        }
    }

    @Override
    public void detach() {
        // Both the storage callback and the bus subscription are removed before the superclass
        // detaches.
        mStorageService.removeStorageDeviceStatusChangedCallback(mStorageDeviceStatusChangedCallback);
        bus.unregister(this);
        super.detach();
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics sCharacteristic) {
        super.onCameraOpened(sCharacteristic);
        isSupportPostProcess = PostProcessUtil.isPostProcessSupported(sCharacteristic);
    }

    @Subscribe
    public void onGpsLocationChanged(GpsLocationChanged event) {
        if (event == null) {
            return;
        }
        currentLocation = event.location;
    }

    @Override
    public void preAttach(Mode mode) {
        super.preAttach(mode);
        // Image post-processing is opened before the mode attaches, and only when the camera
        // reported support for it.
        if (isSupportPostProcess) {
            PostProcessUtil.openImagePostProcess(mode);
        }
        bus.register(this);
    }

    @Override
    protected Mode.Request prepareStorageRequest() {
        return new Mode.Request() {
            @Override
            public void apply(Mode mode) {
                // Acts only when the extra object is RecorderParams; any other capture just
                // finishes its promise.
                mode.getCaptureFlow().addPreCaptureHandler(new Mode.CaptureFlow.PreCaptureHandler() {
                    @Override
                    public void handle(CaptureParameter parameter, Promise promise) {
                        Object extraObject = parameter.getExtraObject();
                        if (extraObject instanceof RecorderParams) {
                            CamcorderProfile profile = ((RecorderParams) extraObject).getProfile();
                            prepareFileInformation(profile);
                            // Get prefer storage path
                            String preferStoragePath = mStorageService.getCameraPreferStoragePath();
                            // With no preferred path the capture is cancelled before any limits
                            // are computed.
                            if (preferStoragePath == null) {
                                Log.w(TAG, "getCameraPreferStoragePath return null");
                                if (promise != null) {
                                    promise.cancel();
                                }
                                return;
                            }

                            // Tells the recorder whether the preferred path equals the internal
                            // storage path.
                            boolean isInternalStorage = (preferStoragePath.equals(mStorageService
                                        .getCameraInternalStoragePath()));
                            long maxTransferSize = getMaxFileSize(profile);
                            // A non-positive limit, e.g. from too little space, cancels the
                            // capture when a promise is given.
                            if (maxTransferSize <= 0 && promise != null) {
                                promise.cancel();
                                return;
                            }
                            int transferDuration = 0;
                            if (context != null) {
                                transferDuration = context.getResources()
                                        .getInteger(R.integer.max_video_recording_length);
                            }
                            // The duration limit is derived from the profile, the size limit and
                            // the resource value, which stays 0 when there is no context.
                            int maxVideoRecordingDuration = MmsConfigUtil.getVideoDurationLimit(profile,
                                    maxTransferSize, context, transferDuration);
                            Log.d(TAG, "set maxFile size : " + maxTransferSize);
                            Log.d(TAG, "set maxVideoRecordingDuration : " + maxVideoRecordingDuration);
                            ((RecorderParams) extraObject).setStorageRelatedParameters(outFd, outFile,
                                    maxTransferSize, maxVideoRecordingDuration, isInternalStorage, currentLocation);
                        }
                        if (promise != null) {
                            promise.done();
                        }
                    }

                    @Override
                    public int getRank() {
                        return 45;
                    }
                });

                /**
                 * for saving the recorded video
                 */
                mode.getCaptureFlow().addPostCaptureHandler(new Mode.CaptureFlow.PostCaptureHandler() {

                    @Override
                    public void handle(CaptureData data, Promise promise) {
                        // Builds the values from the finished recording's profile, using
                        // outFileStoragePath for the final path.
                        constructVideoValues(data.getProfile());
                        // Hands over the ".tmp" file with its values and duration; the video's
                        // final name comes from currentVideoValues.
                        MediaSaveManager.instance().storeVideo(outFile, currentVideoValues, data.getDuration());
                        if (promise != null) {
                            promise.done();
                        }
                    }

                    @Override
                    public int getRank() {
                        return 25;
                    }
                });
            }
        };
    }

}
