/*
 * Records video requested by another app and shows the result on a review page. A pre-capture
 * handler picks the output: the caller's Uri opened as a read-write file descriptor when one is
 * given, otherwise a .tmp file under the preferred storage path with media values for it. It then
 * computes size and duration limits, cancels the capture when space is too small, and writes all
 * this into RecorderParams. A post-capture handler shows the review, either directly from the
 * descriptor or after MediaSaveManager reports that the temporary file was stored. The two
 * handlers share the output fields, so the pre-capture step must run first for each recording.
 */
package com.huawei.camera2.function.storage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;

import com.bumptech.glide.R;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.storageservice.MediaSaveManager;
import com.huawei.camera2.storageservice.RecorderParams;
import com.huawei.camera2.ui.element.ReviewData;
import com.huawei.camera2.ui.element.ReviewPage;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.MediaNameUtil;
import com.huawei.camera2.utils.Util;

import java.io.FileDescriptor;

import org.osgi.framework.BundleContext;

/**
 * Extension of storage function for video taken for a third party.
 */
public class Storage3rdVideoExtension extends StorageBase {

    /**
     * Created once on first attach and reused.
     */
    private ReviewPage reviewPage;
    /**
     * Null when the recording goes to the caller's descriptor; otherwise the final path plus .tmp.
     */
    private String outFile;
    private String outFileMimeType;
    /**
     * Limits handed to the recorder, refreshed by prepareFileInformation for each recording.
     */
    private long outFileMaxSize = 0;
    private int outFileMaxDuration;
    private Uri mVideoUri = null;

    /**
     * Built only on the file path branch; its DATA entry holds the final path without .tmp and
     * later supplies the frame for the thumbnail.
     */
    private ContentValues currentVideoValues;
    /**
     * Open descriptor for the caller's Uri; it stays open after recording so the post-capture
     * handler can read a frame from it.
     */
    private ParcelFileDescriptor mVideoFileDescriptor;

    public Storage3rdVideoExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
        outFileMaxDuration = 0;
    }

    /**
     * A failed close is only logged, and the field is cleared either way so the next recording
     * starts without a descriptor.
     */
    private void closeVideoFileDescriptor() {
        if (mVideoFileDescriptor != null) {
            try {
                mVideoFileDescriptor.close();
            } catch (Exception ex) {
                Log.e(TAG, "VideoFileDescriptor.close");
            }
            mVideoFileDescriptor = null;
        }
    }

    /**
     * Picks the storage whose free space bounds the file: internal storage when writing to a
     * descriptor, the preferred path when writing to a file, and zero space when neither is given.
     * The caller's limit wins only when it is the smaller positive value: a limit of 10,000,000
     * with 2,000,000,000 available gives 10,000,000. A limit of zero means use all available
     * space, and a negative limit yields zero.
     */
    private long getMaxFileSize(FileDescriptor videoFileDescriptor, String outFilePath) {

        long maxFileSize = 0;

        long availableSpace =0;
        if (videoFileDescriptor != null) {
            availableSpace = mStorageService.getAvailableSpace(mStorageService.getCameraInternalStoragePath());
        } else if (outFilePath != null) {
            availableSpace = mStorageService.getAvailableSpace(mStorageService.getCameraPreferStoragePath());
        }
        Log.i(TAG, "start video, recording space " + availableSpace);
        // Negative space is treated as none, so the branches below never see a negative value.
        if (availableSpace < 0) {
            availableSpace = 0;
        }

        // If the intent has taken the size limit, then use the smaller one
        long sizeLimit = ActivityUtil.getMaxFileSizeLimit((Activity) context);

        if (sizeLimit == 0) {
            maxFileSize = availableSpace;
        } else if (sizeLimit > 0 && availableSpace > 0) {
            maxFileSize = Math.min(sizeLimit, availableSpace);
        } else {
            maxFileSize = 0;
        }

        return maxFileSize;
    }

    /**
     * Default length read from resources, used when the caller set no duration limit.
     */
    private int getMaxVideoDuration() {
        Resources resources = context.getResources();
        int videoDurationLimit = resources.getInteger(R.integer.max_video_recording_length);
        return videoDurationLimit;

    }

    /**
     * A negative limit from the caller is treated as zero, and zero falls back to the resource
     * default, so the result is either the caller's positive limit or the default.
     */
    private int getVideoCaptureDurationLimit() {
        int videoDurationLimit = ActivityUtil.getMaxVideoDurationLimit((Activity) context);
        if (videoDurationLimit < 0) {
            videoDurationLimit = 0;
        }

        if (videoDurationLimit != 0) {
            return videoDurationLimit;
        } else {
            return getMaxVideoDuration();
        }
    }

    /**
     * Integer division estimates how many whole seconds fit in size at the profile's combined
     * audio and video bit rates, and anything under one second counts as not enough. For example,
     * size 1,000,000 with bit rates 128,000 and 12,000,000 gives 8,000,000 / 12,128,000 = 0, so
     * the result is false.
     */
    private boolean isFileSizeEnough(long size, CamcorderProfile camcorderProfile) {

        //check file size of available storage
        long time = size * 8 / (camcorderProfile.audioBitRate + camcorderProfile.videoBitRate);
        if (time == 0) {
            return false;
        }
        return true;
    }

    /**
     * Resets the output state and fills it for one recording. Any earlier descriptor is closed
     * first, then the caller's Uri is opened for reading and writing. If that yields a descriptor,
     * outFile is cleared; otherwise a timestamped name is built under the preferred path and media
     * values are prepared. The mime type and the size and duration limits are set last, from
     * whichever target was chosen.
     */
    private void prepareFileInformation(CamcorderProfile camcorderProfile) {

        String fileExtension, title, displayName, path, outputPath;
        long dateTaken, maxFileSize;
        FileDescriptor videoOutputFd = null;
        mVideoUri = null;

        closeVideoFileDescriptor();
        mVideoUri = ActivityUtil.getExtraOutput((Activity) context);
        if (mVideoUri != null) {

            mVideoFileDescriptor = ActivityUtil.openFileDescriptor((Activity) context, mVideoUri, "rw");
            if (mVideoFileDescriptor != null) {
                videoOutputFd = mVideoFileDescriptor.getFileDescriptor();
                Log.d(TAG, "prepare video,video out fd is " + videoOutputFd);
            }
        }
        if (videoOutputFd != null) {
            outFile = null;
        } else {
            fileExtension = MediaNameUtil.convertOutputFormatToFileExt(camcorderProfile.fileFormat);
            dateTaken = System.currentTimeMillis();
            title = MediaNameUtil.createVideoName(dateTaken, 0);
            displayName = title + fileExtension;

            outputPath = mStorageService.getCameraPreferStoragePath();
            // If the directory cannot be made, the method stops here, leaving the mime type and
            // limits as they were before this call.
            if (!FileUtil.makeAndCheckDirectory(outputPath)) {
                Log.e(TAG, String.format("writeFile directory isnot available path : %s", outputPath));
                return;
            }

            path = outputPath + displayName;
            // The recorder writes to the .tmp file while the media values point at the final path.
            outFile = path + ".tmp";
            constructVideoValue(camcorderProfile, dateTaken, null, fileExtension, title, displayName, path);
            Log.v(TAG, "New video filename: " + displayName);
        }

        outFileMimeType = MediaNameUtil.convertOutputFormatToMimeType(camcorderProfile.fileFormat);

        maxFileSize = getMaxFileSize(videoOutputFd, outFile);
        this.outFileMaxSize = maxFileSize;
        this.outFileMaxDuration = getVideoCaptureDurationLimit();
    }

    private void constructVideoValue(CamcorderProfile camcorderProfile, long dateTaken, Location location,
                                     String format, String title, String displayName, String path) {
        // The capacity of 10 only sizes the initial map; more entries can still be added.
        currentVideoValues = new ContentValues(10);
        currentVideoValues.put(Video.Media.DATE_TAKEN, dateTaken);
        currentVideoValues.put(MediaColumns.TITLE, title);
        // DATE_MODIFIED is stored in seconds, so a dateTaken of 5,000 ms becomes 5.
        currentVideoValues.put(MediaColumns.DATE_MODIFIED, dateTaken / 1000);
        currentVideoValues.put(MediaColumns.DISPLAY_NAME, displayName);
        currentVideoValues.put(MediaColumns.MIME_TYPE, MediaNameUtil.convertOutputFormatToMimeType(format));

        currentVideoValues.put(MediaColumns.DATA, path);
        // Stored as width x height, for example 1920x1080.
        currentVideoValues.put(Video.Media.RESOLUTION, Integer.toString(camcorderProfile.videoFrameWidth) +
                "x" + Integer.toString(camcorderProfile.videoFrameHeight));
        if (location != null) {
            currentVideoValues.put(Video.Media.LATITUDE, location.getLatitude());
            currentVideoValues.put(Video.Media.LONGITUDE, location.getLongitude());
            Log.d(TAG, "constructVideoValues: loc is not null");
        }
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        if (reviewPage == null) {
            reviewPage = new ReviewPage((Activity) context, uiController);
        }
    }

    @Override
    protected Mode.Request prepareStorageRequest() {
        return new Mode.Request() {
            @Override
            public void apply(Mode mode) {
                mode.getCaptureFlow().addPreCaptureHandler(new Mode.CaptureFlow.PreCaptureHandler() {
                    @Override
                    public int getRank() {
                        return 45;
                    }

                    @Override
                    public void handle(CaptureParameter captureParameter, Promise promise) {
                        // Only a RecorderParams extra is handled; any other extra goes straight to
                        // done without changes.
                        Object parameter = captureParameter.getExtraObject();
                        if (parameter instanceof RecorderParams) {
                            RecorderParams recorderParams = (RecorderParams) parameter;
                            CamcorderProfile photo = recorderParams.getProfile();

                            prepareFileInformation(photo);
                            // When there is too little space for even one second, a toast shows
                            // for 2000 ms if the tip configuration and service are set, the
                            // capture is cancelled, and done is not called.
                            if (!isFileSizeEnough(outFileMaxSize, photo)) {
                                if (tipConfiguration != null && tipService != null) {
                                    tipService.show(tipConfiguration, context.getString(R.string.video_reach_size_limit_toast), 2000);
                                }
                                promise.cancel();
                                return;
                            }

                            // Descriptor output always counts as internal; file output counts as
                            // internal only when the preferred path equals the internal storage
                            // path.
                            boolean videoSaveInternal = true;
                            if (mVideoFileDescriptor != null) {
                                videoSaveInternal = true;
                            } else {
                                videoSaveInternal = mStorageService.getCameraPreferStoragePath().equals(mStorageService.
                                        getCameraInternalStoragePath());
                            }

                            // Passes the descriptor when one was opened, otherwise null so the
                            // recorder uses outFile.
                            if (mVideoFileDescriptor != null) {
                                recorderParams.setStorageRelatedParameters(mVideoFileDescriptor.getFileDescriptor(),
                                        outFile,
                                        outFileMaxSize,
                                        outFileMaxDuration,
                                        videoSaveInternal, null);
                                Log.d(TAG, "start video,video out fd is " + mVideoFileDescriptor.getFileDescriptor());
                            } else {
                                recorderParams.setStorageRelatedParameters(null,
                                        outFile,
                                        outFileMaxSize,
                                        outFileMaxDuration,
                                        videoSaveInternal, null);
                            }
                            Log.i(TAG, "start video, video duration = " + outFileMaxDuration + "; size = " + outFileMaxSize);
                        }
                        promise.done();
                    }
                });

                mode.getCaptureFlow().addPostCaptureHandler(new Mode.CaptureFlow.PostCaptureHandler() {
                    @Override
                    public int getRank() {
                        return 25;
                    }

                    @Override
                    public void handle(CaptureData data, final Promise promise) {
                        // When the recording went to the caller's Uri, the review shows a frame
                        // read from the descriptor along with that Uri, and the promise completes
                        // without the media save step.
                        if (mVideoFileDescriptor != null) {
                            Log.d(TAG, "mVideoUri is " + mVideoUri);
                            Log.d(TAG, "video finished,video fd is " + mVideoFileDescriptor.getFileDescriptor());
                            final Uri outUri = mVideoUri;
                            Bitmap bitmap = Util.getVideoFrame(null, mVideoFileDescriptor.getFileDescriptor());
                            setReviewPage(bitmap, outUri);
                            if (promise != null) {
                                promise.done();
                            }
                            return;
                        }
                        // The listener is registered before storeVideo starts, so the end of this
                        // save reaches it. It removes itself on its first call, and the promise
                        // completes only then.
                        MediaSaveManager.instance().addMediaSaveFinishedListener(
                                new MediaSaveManager.MediaSaveFinishedListener() {
                                    @Override
                                    public void onMediaSaveFinished(final Uri outUri) {
                                        MediaSaveManager.instance().removeMediaSaveFinishedListener(this);
                                        // The frame is read from the final path in the media
                                        // values, not from the .tmp file.
                                        Bitmap bitmap = Util.getVideoFrame(currentVideoValues.getAsString(MediaColumns.DATA), null);
                                        setReviewPage(bitmap, outUri);
                                        Log.d(TAG, "save 3rd video finished in postCapture");
                                        if (promise != null) {
                                            promise.done();
                                        }
                                    }
                                });
                        MediaSaveManager.instance().storeVideo(outFile, currentVideoValues, data.getDuration());
                    }
                });
            }
        };
    }

    /**
     * Builds the review data on the UI thread with no image bytes and zero dimensions, showing the
     * given Uri; the real path comes from the media values when they exist, otherwise it is null.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
    private void setReviewPage(final Bitmap bitmap, final Uri outFileUri) {

        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
            @Override
            public void run() {
                ReviewData data = new ReviewData(bitmap, null, outFileUri,
                        ActivityUtil.getCropValue((Activity) context), outFileMimeType,
                        ActivityUtil.shouldSaveOutput((Activity) context), 0, 0);
                String realFilePath = currentVideoValues != null ? currentVideoValues.getAsString(MediaColumns.DATA) : null;
                reviewPage.show(data, realFilePath);
            }
        });
    }

}
