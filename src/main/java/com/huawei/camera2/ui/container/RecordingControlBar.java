/*
 * Shows the two buttons used during video recording: one takes a still picture while recording and
 * the other pauses or resumes the recording. When a video mode becomes current, the bar takes that
 * mode's capture flow as the Recorder and its preview flow, registers record-state and
 * capture-process callbacks, and sets up both buttons; a resolution change runs the button setup
 * again. A snapshot takes one of two paths: for supported 60fps or 4K video, a flag makes the
 * preview post-capture handler turn the next preview frame into a rotated JPEG and save it;
 * otherwise recorder.takePicture delivers an image through an ImageReader listener. recordState
 * and isInSnapshot are shared by UI clicks, capture callbacks and the capture-callback handler
 * thread. onFinishInflate must find the buttons and init must supply the services before mode or
 * resolution callbacks arrive.
 */
package com.huawei.camera2.ui.container;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera.controller.CameraActivity;
import com.huawei.camera.controller.CameraApi2Module;
import com.huawei.camera.controller.CameraModule;
import com.huawei.camera2.api.cameraservice.CameraController;
import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.BaseFlow;
import com.huawei.camera2.api.internal.VideoFlow;
import com.huawei.camera2.api.internal.VideoPreviewFlowImpl;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.api.platform.service.ResolutionService;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.event.CameraEvent;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.modebase.RecordStateCallback;
import com.huawei.camera2.modebase.Recorder;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.sound.SoundUtil;
import com.huawei.camera2.storageservice.HwRecorder;
import com.huawei.camera2.storageservice.StorageQuickThumbnailManager;
import com.huawei.camera2.storageservice.StorageUtil;
import com.huawei.camera2.storageservice.UriPrepareThread;
import com.huawei.camera2.ui.animation.CaptureAnimation;
import com.huawei.camera2.ui.element.RotateImageView;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.FrameNumberUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.QuickThumbnailUtil;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;

/**
 * Video component
 */
public class RecordingControlBar extends RelativeLayout implements RecordStateCallback,
        PluginManager.CurrentModeChangedListener {
    private static final String TAG = "RecordingCompnentArea";

    /**
     * Read by the pause button's click listener: 2 resumes, 1 pauses, and 0 does nothing. It is
     * written by captureStateCallback and by onPaused/onResumed.
     */
    private int recordState = 0; // Video recording state,0--stop;1--start;2--pause
    // control bar layout
    private RotateImageView btnCaptureInVideo;
    private RotateImageView btnPauseInVideo;

    // button drawables
    private Drawable drawableCaptureInVideo;
    /**
     * The pause drawable is shown while recording runs and the resume drawable while it is paused,
     * so the icon names the action a click will perform.
     */
    private Drawable drawablePauseInVideo;
    private Drawable drawableResumeInVideo;
    // service
    private StorageService storageService;
    private ResolutionService resolutionService;
    // current mode's recorder and flows
    private Recorder recorder;
    /**
     * The current mode's capture flow; it drives the buttons only when it also implements
     * Recorder, and onCaptureWhenRecording casts it to VideoFlow to stop recording.
     */
    private Mode.CaptureFlow videoFlow;
    /**
     * Receives previewFrameCallback for preview-frame snapshots. It is set to null when a
     * non-video mode becomes current, which makes is4KVideo, is60FpsVideo and
     * is60FpsCallbackSupported return false.
     */
    private Mode.CaptureFlow videoPreviewFlow;

    // The size of current camera shooting screen, the base for ui layout
    private Size previewSize;
    // current device orientation
    private int orientation;
    /**
     * Latest GPS location from the bus, stored with each saved snapshot; it stays null until the
     * first location event arrives.
     */
    private Location currentLocation;

    // for snapshot
    private boolean saveNextPreviewFrame = false;
    /**
     * Blocks overlapping snapshots: set when one starts and cleared once its image is saved or
     * found missing; also reset when recording starts and when the take-picture button is set up.
     */
    private boolean isInSnapshot;
    private CameraService cameraService;

    /**
     * Listener to the state of capture, use to change drawable of pause_or_resume button
     * and set video recording state
     */
    private final CameraCaptureProcessCallback captureStateCallback = new CameraCaptureProcessCallback() {
        // Posted 1000 ms after recording starts so pause cannot be pressed straight away; it only
        // enables the button when the platform supports pause/resume.
        Runnable enablePauseButtonRunnable = new Runnable() {

            public void run() {
                if (HwRecorder.isVideoPauseResumeSupported()) {
                    btnPauseInVideo.setEnabled(true);
                }
            }
        };

        @Override
        public void onCaptureProcessStarted(Mode.UserEventType userEventType) {
            Log.d(TAG, "start");
            // set state to STATE_START
            recordState = 1;
            isInSnapshot = false;
            // The button changes are posted to the UI thread because view methods must run there.
            ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
                @Override
                public void run() {
                    btnPauseInVideo.setEnabled(false);
                    // The button stays disabled for one second, then enablePauseButtonRunnable may
                    // enable it again.
                    postDelayed(enablePauseButtonRunnable, 1000);
                    btnPauseInVideo.setImageDrawable(drawablePauseInVideo);
                    btnPauseInVideo.setContentDescription(getContext().getString(R.string.accessibility_pause_recording_video));
                }
            });
        }

        @Override
        public void onCaptureProcessCompleted(CaptureParameter captureParameter, TotalCaptureResult result) {
            Log.d(TAG, "stopped");
            // set state to STATE_STOP
            recordState = 0;
            // Drops a pending enable so the pause button is not enabled after recording has
            // already stopped.
            removeCallbacks(enablePauseButtonRunnable);
        }

        @Override
        public void onCaptureProcessFailed(CaptureFailure failure) {
            // set state to STATE_STOP
            recordState = 0;
            removeCallbacks(enablePauseButtonRunnable);
        }
    };
    // For 60fps and 4K resolutions, snapshots are taken from preview frames
    private ResolutionService.ResolutionCallback resolutionCallback = new ResolutionService.ResolutionCallback() {

        @Override
        public void onPreChangeResolution(String oldResolution, boolean isPordSup) {
            // Adds the preview-frame handler back to the preview flow when the old resolution ends
            // in "_60" and 60fps callbacks are supported, or is exactly "3840x2160"; the same
            // handler serves preview-frame snapshots in onCurrentModeChanged.
            if (oldResolution != null && oldResolution.endsWith("_60") && is60FpsCallbackSupported()) {
                Log.d(TAG, "resolution end with _60, addPostCaptureHandler to receive preview frame");
                videoPreviewFlow.addPostCaptureHandler(previewFrameCallback);
            } else if (oldResolution != null && "3840x2160".equals(oldResolution)) {
                Log.d(TAG, "resolution end with _3840x2160, addPostCaptureHandler to receive preview frame");
                videoPreviewFlow.addPostCaptureHandler(previewFrameCallback);
            }
        }

        @Override
        public void onPostChangeResolution(String newResolution, boolean isPordSup) {
            // Both buttons are set up again so the recorder's isAllowTakePicture and
            // isPauseResumeSupported are queried for the new resolution.
            initTakePictureButton();
            initPauseButton();
        }

        public void onRestartFirstPreviewArrived(boolean result) {
        }

    };
    // for 60fps and 4K video, get frames in PostCaptureFlow
    private Mode.CaptureFlow.PostCaptureHandler previewFrameCallback = new Mode.CaptureFlow.PostCaptureHandler() {
        @Override
        public int getRank() {
            return 40;
        }

        @Override
        public void handle(final CaptureData captureData, Promise promise) {
            // Acts once per snapshot click: the flag is consumed and isInSnapshot is set, so later
            // frames pass through untouched until this frame has been saved.
            if (saveNextPreviewFrame && !isInSnapshot) {
                saveNextPreviewFrame = false;
                isInSnapshot = true;
                Image image = captureData.getImage();
                // Bytes and size are read here, before the work is posted, so the posted task
                // never touches the Image itself.
                final byte[] data = CameraUtil.getDataFromImage(image);
                final int width = image.getWidth();
                final int height = image.getHeight();
                // JPEG encoding, rotation and saving run on the capture-callback handler rather
                // than inside this handler call.
                BaseFlow.getCaptureCallbackHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The frame bytes are treated as NV21 and the whole frame is compressed at
                        // quality 100.
                        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, outStream);
                        // Rotation comes from the latest device orientation and the camera
                        // characteristics, unlike the ImageReader path, which passes orientation
                        // 0.
                        int rotation = CameraUtil.getJpegRotation(orientation, cameraService.getCameraCharacteristics());
                        String preferStoragePath = null;
                        if (storageService != null) {
                            preferStoragePath = storageService.getCameraPreferStoragePath();
                        }
                        // For 90 or 270 degrees the saved size is swapped: a 3840x2160 frame at
                        // rotation 90 is saved as 2160x3840.
                        int rotatedWidth = (rotation == 90 || rotation == 270) ? height : width;
                        int rotatedHeight = (rotation == 90 || rotation == 270) ? width : height;
                        StorageUtil.saveImage(getContext(), rotateJpeg(outStream.toByteArray(), width, height, rotation), rotatedWidth, rotatedHeight,
                                preferStoragePath, currentLocation, null);
                        // Clearing the flag lets the next snapshot click go ahead.
                        isInSnapshot = false;
                    }
                });
            }

            // The promise is completed for every frame, whether or not it was saved, so the
            // preview flow's processing can go on.
            if (promise != null) {
                promise.done();
            }
        }
    };

    /**
     * constructor of video component
     *
     * @param context the context
     * @param attrs attrs
     */
    public RecordingControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordingControlBar(Context context) {
        super(context);
    }

    public RecordingControlBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RecordingControlBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Prepare for component, register bus and get storage service of platform
     *
     * @param services the service of platform
     * @param controller the camera controller
     * @param bus the bus
     */
    public void init(PlatformService services, CameraController controller, Bus bus) {
        // Either service may be absent; storageService is null-checked before each use.
        storageService = services.getService(StorageService.class);
        resolutionService = services.getService(ResolutionService.class);
        // The controller must be a CameraService, since its camera characteristics are read for
        // snapshot rotation.
        cameraService = (CameraService) controller;
        // Registration makes the @Subscribe methods receive orientation, preview-size and GPS
        // events.
        bus.register(this);
    }

    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged orientationChanged) {
        // Used only for the rotation of preview-frame snapshots.
        orientation = orientationChanged.orientationChanged;
    }

    @Override
    public void onCurrentModeChanged(final ModePluginWrap currentMode) {
        if (currentMode == null) {
            return;
        }
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                // Video modes bind the recorder and buttons; any other mode drops the resolution
                // callback and the preview flow.
                if (currentMode.isVideo()) {
                    Log.d(TAG, "assemble video related mode");
                    assembleVideoRelatedMode(currentMode);
                    // The same condition makes takePictureInRecording choose the preview-frame
                    // path, so the handler is added whenever that path will be used.
                    if ((is60FpsVideo() && is60FpsCallbackSupported()) //60fps, get data by preview callback
                            || is4KVideo()) { //4K, use preview Frame to capture picture
                        Log.d(TAG, "addPostCaptureHandler to receive preview frame");
                        videoPreviewFlow.addPostCaptureHandler(previewFrameCallback);
                    }
                } else {
                    // when switching to a non-video mode, remove resolutionCallback
                    resolutionService.removeResolutionCallback(resolutionCallback);
                    // Clearing the preview flow makes the 60fps and 4K checks return false until a
                    // video mode is assembled again.
                    videoPreviewFlow = null;
                }
            }
        });
    }

    private void assembleVideoRelatedMode(ModePluginWrap currentMode) {
        // The capture flow and preview flow are taken from the mode plugin's Mode each time the
        // mode changes.
        Mode mode = currentMode.plugin.getMode();
        videoFlow = mode.getCaptureFlow();
        videoPreviewFlow = mode.getPreviewFlow();
        // Callbacks, buttons and the resolution callback are set up only when the capture flow
        // implements Recorder; otherwise the buttons are left as they were.
        if (videoFlow instanceof Recorder) {
            recorder = (Recorder) videoFlow;
            recorder.addRecordStateCallback(this);
            videoFlow.addCaptureProcessCallback(captureStateCallback);
            initTakePictureButton();
            initPauseButton();
            //whenever the resolution changes, replay initButton method to make the button in state
            resolutionService.addResolutionCallback(resolutionCallback);
        }
    }

    /**
     * override method by its parent
     */
    @Override
    protected void onFinishInflate() {
        // Runs once the children exist; the buttons and drawables looked up here are used by every
        // later callback, which would fail before this.
        super.onFinishInflate();
        // control bar layout relation
        btnCaptureInVideo = (RotateImageView) findViewById(R.id.btn_capture);
        btnPauseInVideo = (RotateImageView) findViewById(R.id.btn_pause);

        drawableCaptureInVideo = getContext().getDrawable(R.drawable.bg_camera_videoing_capture_dr);
        drawablePauseInVideo = getContext().getDrawable(R.drawable.bg_camera_videoing_pause_dr);
        drawableResumeInVideo = getContext().getDrawable(R.drawable.bg_camera_videoing_restart_dr);
        btnCaptureInVideo.setImageDrawable(drawableCaptureInVideo);
        // Replaces the bar's own layout params: wrap content, vertically centred, with
        // controlbar_padding as start and end margins.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.setMarginStart(AppUtil.getDimensionPixelSize(R.dimen.controlbar_padding));
        layoutParams.setMarginEnd(AppUtil.getDimensionPixelSize(R.dimen.controlbar_padding));
        setLayoutParams(layoutParams);
    }

    /**
     * Nothing to do when recording stops.
     */
    @Override
    public void onStopped() {

    }

    /**
     * Change the drawable of button when video recording state switch to pause.
     */
    @Override
    public void onPaused() {
        // State 2 makes the next click on the pause button call resume.
        recordState = 2;
        btnPauseInVideo.setImageDrawable(drawableResumeInVideo);
        btnPauseInVideo.setContentDescription(getContext().getString(R.string.accessibility_resume_recording_video));
    }

    /**
     * Change the drawable of button when video recording state switch to resume.
     */
    @Override
    public void onResumed() {
        // State 1 makes the next click on the pause button call pause.
        recordState = 1;
        btnPauseInVideo.setImageDrawable(drawablePauseInVideo);
        btnPauseInVideo.setContentDescription(getContext().getString(R.string.accessibility_pause_recording_video));
    }

    /**
     * Get preview size broadcast, and set value to PreviewSize
     *
     * @param previewSizeEvent broadcast new value
     */
    @Subscribe
    public void onPreviewSizeChanged(CameraEvent.PreviewSizeChanged previewSizeEvent) {
        if (previewSizeEvent == null) {
            return;
        }
        // The size is stored at once, while the button backgrounds are updated later on the UI
        // thread through post.
        previewSize = previewSizeEvent.size;
        post(new Runnable() {
            @Override
            public void run() {
                previewSizeChanged();
            }
        });
    }

    private void previewSizeChanged() {
        // Width over height picks the background: 1920x1080 gives about 1.78, above 1.6, so the
        // 16:9 background is used; 1440x1080 gives about 1.33 and gets the default one.
        double ratio = (double) previewSize.getWidth() / previewSize.getHeight();
        if (!CustomConfigurationUtil.isDMSupported()) {
            if (ratio > 1.6) {
                btnCaptureInVideo.setBackground(getContext().getDrawable(R.drawable.bg_camera_switchbutton_bg_16to9_dr));
                btnPauseInVideo.setBackground(getContext().getDrawable(R.drawable.bg_camera_switchbutton_bg_16to9_dr));
            } else {
                btnCaptureInVideo.setBackground(getContext().getDrawable(R.drawable.bg_camera_switchbutton_bg_dr));
                btnPauseInVideo.setBackground(getContext().getDrawable(R.drawable.bg_camera_switchbutton_bg_dr));
            }
        } else {
            // When isDMSupported is true, neither button gets a background.
            btnCaptureInVideo.setBackground(null);
            btnPauseInVideo.setBackground(null);
        }
    }

    // Maintain newest GpsLocation
    @Subscribe
    public void onGpsLocationChanged(GlobalChangeEvent.GpsLocationChanged gpsLocationChanged) {
        if (gpsLocationChanged == null) {
            return;
        }
        // Kept for the location attached to snapshots saved later.
        currentLocation = gpsLocationChanged.location;
    }

    /**
     * Initialize the shutter of take a picture while video recording.
     */
    private void initTakePictureButton() {
        // The button is shown only when the recorder allows pictures and the low four bits of the
        // entry type are zero, e.g. 0x10 passes while 0x01 hides it.
        int entryType = ActivityUtil.getCameraEntryType((Activity) getContext());
        if (recorder.isAllowTakePicture() && (entryType & 0x0f) == 0) {
            btnCaptureInVideo.setVisibility(VISIBLE);
            // Resetting here clears a snapshot flag left over from an earlier setup.
            isInSnapshot = false;
            btnCaptureInVideo.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    Log.d(TAG, "video snapshot clicked.");
                    takePictureInRecording();
                }
            });
        } else {
            btnCaptureInVideo.setVisibility(GONE);
        }
    }

    /*
     *  Initialize the shutter of pause video while video recording.
     */
    private void initPauseButton() {
        // Without recorder support the button is hidden and no click listener is attached.
        if (!recorder.isPauseResumeSupported()) {
            btnPauseInVideo.setVisibility(GONE);
            return;
        }
        btnPauseInVideo.setVisibility(VISIBLE);
        // The icon is reset to pause whatever the current recordState is.
        btnPauseInVideo.setImageDrawable(drawablePauseInVideo);
        btnPauseInVideo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // ignore clicks within 700ms of the previous pause/resume
                if (SystemClock.elapsedRealtime() - mPauseResumeEnableTime < 700) {
                    // Debounce: with the last accepted click at 10,000 ms, a click at 10,500 ms is
                    // ignored and one at 10,800 ms goes through.
                    return;
                }
                if (recordState == 2) {
                    SoundUtil.playSound(getContext(), 5);
                    Log.d(TAG, "[schedule] btnPauseInVideo : resume recording");
                    recorder.resume();
                } else if (recordState == 1) {
                    SoundUtil.playSound(getContext(), 4);
                    Log.d(TAG, "[schedule] btnPauseInVideo : pause recording");
                    recorder.pause();
                }
                // The time is stored even when recordState is 0 and nothing happened, so that
                // click also starts a new 700 ms window.
                mPauseResumeEnableTime = SystemClock.elapsedRealtime();
            }
        });
        // Platform does not support video pause/resume, set enable false
        if (!HwRecorder.isVideoPauseResumeSupported()) {
            // The button stays visible but disabled; enablePauseButtonRunnable makes the same
            // platform check, so it will not enable it later either.
            btnPauseInVideo.setEnabled(false);
        }
    }

    private UIController getUiController() {
        // The context must be a CameraActivity; with no current module there is no controller and
        // the snapshot animation is skipped.
        CameraModule currentModule = ((CameraActivity) getContext()).getCurrentCameraModule();
        if (currentModule == null) {
            return null;
        }
        return (CameraApi2Module) currentModule;
    }

    private boolean is4KVideo() {
        // Each of these three checks returns false unless the preview flow is a
        // VideoPreviewFlowImpl, including when it is null.
        if(videoPreviewFlow instanceof VideoPreviewFlowImpl) {
            return ((VideoPreviewFlowImpl)videoPreviewFlow).is4KVideo();
        }
        return false;
    }

    private boolean is60FpsCallbackSupported() {
        if (videoPreviewFlow instanceof VideoPreviewFlowImpl) {
            return ((VideoPreviewFlowImpl) videoPreviewFlow).is60FpsCallbackSupported();
        }
        return false;
    }

    private boolean is60FpsVideo() {
        if (videoPreviewFlow instanceof VideoPreviewFlowImpl) {
            return ((VideoPreviewFlowImpl) videoPreviewFlow).is60FpsVideo();
        }
        return false;
    }

    private boolean isPostProcessSupported(SilentCameraCharacteristics value) {
        // Only a reported value of 1 counts as supported; a missing key or any other value gives
        // false.
        Byte result = value.get(CameraCharacteristicsEx.HUAWEI_POST_PROCESS_SUPPORTED);
        return result != null && result == 1;
    }

    private byte[] rotateJpeg(byte[] data, int width, int height, int rotation) {
        // The JPEG is decoded, rotated about the full width and height with filtering on, and
        // encoded again at quality 100; at 90 or 270 degrees the output width and height swap.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG,100, stream);
        return stream.toByteArray();
    }

    private void takeImageInRecording() {
        // The return value of takePicture is stored as isInSnapshot, so if the request is not
        // accepted a further click is allowed straight away.
        isInSnapshot = recorder.takePicture(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Log.begin(TAG, "recorder.takePicture onImageAvailable");
                // A null image ends the snapshot and clears the flag without saving anything.
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    Log.w(TAG, "recorder.takePicture onImageAvailable image is null");
                    isInSnapshot = false;
                    return;
                }
                byte[] data = CameraUtil.getDataFromImage(image);
                int width = image.getWidth();
                int height = image.getHeight();
                String preferStoragePath = null;
                if (storageService != null) {
                    preferStoragePath = storageService.getCameraPreferStoragePath();
                }
                // Orientation 0 is passed here, so this rotation depends only on the camera
                // characteristics.
                int rotation = CameraUtil.getJpegRotation(0, cameraService.getCameraCharacteristics());
                // With post-processing supported, only a URI and a quick thumbnail are prepared
                // instead of saving the bytes; when processThumbnailFrameNum returns true this is
                // skipped as well.
                if (isPostProcessSupported(cameraService.getCameraCharacteristics())) {
                    long currentTime = System.currentTimeMillis();
                    String title = StorageUtil.getPhotoTitle(currentTime);
                    if (!FrameNumberUtil.processThumbnailFrameNum(data)) {
                        UriPrepareThread.instance().prepareUri(getContext().getContentResolver(), title, preferStoragePath,
                                currentTime, width, height, 0, false, null, currentLocation);
                        StorageQuickThumbnailManager.getInstance().set(QuickThumbnailUtil.createBitmap(data, rotation), title, preferStoragePath);
                        Log.i(TAG, "recorder capture post process");
                    } else {
                        Log.d(TAG, "jpeg already exists, not save thumbnail");
                    }
                } else {
                    // Without post-processing the bytes are saved directly, with width and height
                    // swapped when rotation is 90 or 270, e.g. 4000x3000 at rotation 270 is saved
                    // as 3000x4000.
                    StorageUtil.saveImage(getContext(), data,(rotation%180 != 0) ? height : width, (rotation%180 != 0) ? width : height, preferStoragePath, currentLocation,null);
                }
                // The image is closed before the flag is cleared, so the next snapshot can start
                // only after the reader has its buffer back.
                image.close();
                isInSnapshot = false;
                Log.end(TAG, "recorder.takePicture onImageAvailable");
            }
        });
    }

    /**
     * Method to take a picture while video recording.
     */
    private void takePictureInRecording() {
        // A click is ignored while an earlier snapshot is still being saved.
        if (isInSnapshot) {
            return;
        }
        // For supported 60fps or 4K video the next preview frame is saved through
        // previewFrameCallback; otherwise the recorder takes the picture.
        if ((is60FpsVideo() && is60FpsCallbackSupported()) || is4KVideo()) {
            // just save next frame
            saveNextPreviewFrame = true;
        } else {
            takeImageInRecording();
        }
        // The capture animation is shown for both snapshot paths once the request has been made.
        UIController uiController = getUiController();
        if (uiController != null) {
            //add animation while snapshot in video
            uiController.showPreviewAnimation(new CaptureAnimation());
        }
    }


    @Override
    public void onCaptureWhenRecording() {
        // Recording is stopped only when a storage service exists, a capture flow is bound and
        // hasEnoughStorageSpace returns false.
        if (storageService == null || storageService.hasEnoughStorageSpace() || videoFlow == null) {
            return;
        }
        Log.i(TAG, "not enough storage space, stop recording...");
        ((VideoFlow) videoFlow).stop();
    }

    /**
     * Time of the last accepted pause/resume click from elapsedRealtime; it starts at 0, so the
     * first click goes through.
     */
    private long mPauseResumeEnableTime ;
}
