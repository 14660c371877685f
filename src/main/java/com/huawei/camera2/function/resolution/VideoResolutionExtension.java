/*
 * Builds the video resolution setting for a camera and applies the chosen size to the mode's
 * preview and capture flows. init matches the CamcorderProfile frame sizes for the given qualities
 * against the camera's MediaRecorder output sizes. It can add a 60fps 1080p entry and then narrows
 * the list by entry type or by the activity's video quality. The result fills parallel title and
 * value arrays for the option configuration. A selected value, either the persisted one in
 * preAttach or a user change through the listener, goes through setVideoSize between the
 * callback's pre-change and post-change calls. setVideoSize derives the preview, snapshot and
 * thumbnail sizes, switches 4K mode and restarts the preview. A pre-capture handler then hands the
 * recorder the profile for currentVideoSize.
 */
package com.huawei.camera2.function.resolution;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.Key;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.service.ResolutionService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.storageservice.RecorderParams;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CollectionUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.HwCameraCustUtils;
import com.huawei.camera2.utils.HwCustCustomConfigurationUtil;
import com.huawei.camera2.utils.SizeUtil;
import com.huawei.camera2.utils.constant.UiRankConstant;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

public class VideoResolutionExtension extends ResolutionExtension {
    /**
     * Built through HwCameraCustUtils.createObj; getDefaultValue treats a null helper as no
     * customization.
     */
    private static final HwCustCustomConfigurationUtil mCustUtil = ((HwCustCustomConfigurationUtil) HwCameraCustUtils.createObj(HwCustCustomConfigurationUtil.class));
    private static final String TAG = VideoResolutionExtension.class.getSimpleName();
    /**
     * Output sizes for the capture format requested in init; getSnapshotSize searches them.
     */
    private ArrayList<Size> cameraCaptureSupports;
    private Size[] cameraPreviewSupports;
    /**
     * The last size given to setVideoSize; the pre-capture handler uses it as the key into
     * profileSupports, so it must equal a profile frame size by Size.equals.
     */
    private Size currentVideoSize;
    /**
     * Values such as "1920x1080" or "1920x1080_60" in profile order after filtering; index 0 is
     * the final fallback default.
     */
    private List<String> filteredSupportList = new ArrayList<>();
    /**
     * Records that 4K mode was switched on, so it is switched off only once, when a non-4K size
     * follows.
     */
    private boolean hasSet4kVideo;
    private Size[] jpegThumbnailSizes;
    /**
     * Keyed by profile frame size; a LinkedHashMap keeps qualityArrays order, and that order
     * becomes the menu order.
     */
    private Map<Size, CamcorderProfile> profileSupports = new LinkedHashMap<>();
    private int[] qualityArrays = null;
    private String[] supportedResolutionTitles;
    /**
     * Parallel to supportedResolutionTitles: the same index holds the stored value and its display
     * title.
     */
    private String[] supportedResolutionValues;
    /**
     * Maps value strings to string resource ids used as menu titles.
     */
    private ArrayMap<String, Integer> videoSizeMap = new ArrayMap<>();

    public VideoResolutionExtension(BundleContext context, FunctionConfiguration functionConfiguration, int[] videoQualities) {
        super(context, functionConfiguration);
        this.hasSet4kVideo = false;
        this.qualityArrays = CollectionUtil.copyIntArray(videoQualities);
    }

    /**
     * Example: a 1280x720 size becomes "1280x720", the same form used by the videoSizeMap keys.
     */
    private String convertSizeToString(Size size) {
        return size.getWidth() + "x" + size.getHeight();
    }

    /**
     * Falls back to the raw value when the value, the context or its mapping is missing, or when
     * the id cannot be resolved, for example an id of 0 from a failed getIdentifier lookup.
     */
    private String convertValueToTitle(String value) {
        Integer id = this.videoSizeMap.get(value);
        if (value == null || this.context == null || id == null) {
            return value;
        }
        try {
            return this.context.getResources().getString(id.intValue());
        } catch (Resources.NotFoundException e) {
            String resValue = value;
            Log.w(TAG, id + " not found resource, value is " + resValue);
            return resValue;
        }
    }

    /**
     * Any exception from CamcorderProfile.get is logged and turned into null, and the caller skips
     * that quality.
     */
    private CamcorderProfile getCamcorderProfile(int cameraId, int quality) {
        CamcorderProfile profile = null;
        try {
            profile = CamcorderProfile.get(cameraId, quality);
        } catch (Exception e) {
            Log.e(TAG, "CamcorderProfile.get throw exception: " + e.getMessage());
        }
        return profile;
    }

    /**
     * Priority: customized maximum gives the first entry, then lite mode gives 720p, then the
     * 1080p preference tries 1080 before 1088, then 720p, then the first entry. Callers only reach
     * this after checking that filteredSupportList is not empty.
     */
    private String getDefaultValue() {
        if (mCustUtil != null && mCustUtil.isDefaultVideoResolutionMax(this.context)) {
            return this.filteredSupportList.get(0);
        }
        if (CustomConfigurationUtil.isEmuiLite() && !CustomConfigurationUtil.disaleLiteCameraFeature() && this.filteredSupportList.contains("1280x720")) {
            return "1280x720";
        }
        if (CustomConfigurationUtil.isUse1080PVideoSize()) {
            if (this.filteredSupportList.contains("1920x1080")) {
                return "1920x1080";
            }
            if (this.filteredSupportList.contains("1920x1088")) {
                return "1920x1088";
            }
        }
        if (this.filteredSupportList.contains("1280x720")) {
            return "1280x720";
        }
        return this.filteredSupportList.get(0);
    }

    /**
     * Keeps preview sizes that pass the screen check, have a height of at most 65536 and have a
     * ratio within 0.05 of the video ratio. A later candidate replaces the current pick only if it
     * is no farther from the target in both height and width. Example: for a 1920x1080 target, a
     * current 1280x720 and a candidate 1920x1080, the differences 0 and 0 are no more than 360 and
     * 640, so the candidate replaces it. A null result makes setVideoSize return early.
     */
    private Size getOptimalVideoPreviewSize(Size size) {
        if (this.cameraPreviewSupports == null || size == null) {
            return null;
        }
        Size optimalSize = null;
        double videoRatio = SizeUtil.convertSizeToRatio(size);
        for (Size s : this.cameraPreviewSupports) {
            // The screen check passes when either the height fits the screen width or the width
            // fits the screen height.
            if ((s.getHeight() <= AppUtil.getScreenWidth() || s.getWidth() <= AppUtil.getScreenHeight()) && s.getHeight() <= 65536 && !(Math.abs(SizeUtil.convertSizeToRatio(s) - videoRatio) > 0.05d)) {
                if (optimalSize == null) {
                    optimalSize = s;
                } else if (Math.abs(s.getHeight() - size.getHeight()) <= Math.abs(optimalSize.getHeight() - size.getHeight()) && Math.abs(s.getWidth() - size.getWidth()) <= Math.abs(optimalSize.getWidth() - size.getWidth())) {
                    optimalSize = s;
                }
            }
        }
        StringBuilder append = new StringBuilder().append("optimal video preview size = ");
        String str = optimalSize == null ? "null" : optimalSize.getWidth() + "x" + optimalSize.getHeight();
        Log.i(TAG, append.append(str).toString());
        return optimalSize;
    }

    /**
     * Chooses the widest capture size whose height/width ratio is within 0.01 of the video's.
     * Without a match it uses the largest size seen, and if that is 0x0 it uses the video size
     * itself. A 3840x2160 video size overrides all of this when the capture list holds it exactly.
     */
    private Size getSnapshotSize(Size size) {
        if (this.cameraCaptureSupports == null || size == null) {
            return null;
        }
        // Example: 1920x1080 gives 0.5625; a 4000x2250 capture size matches, while 4000x3000
        // (0.75) does not.
        float videoSnapshotAspectRatio = ((float) size.getHeight()) / ((float) size.getWidth());
        Size optimalSize = null;
        Size maxSize = new Size(0, 0);
        boolean isSnapshotSizeLimitToVideoSize = false;
        // supportedCamera 1 consults the front flag, 2 the back flag; any other value leaves the
        // search unlimited.
        if (this.functionConfiguration.supportedCamera == 1 && CustomConfigurationUtil.isFrontVideoSnapshotSizeLimitToVideoSize()) {
            isSnapshotSizeLimitToVideoSize = true;
        } else if (this.functionConfiguration.supportedCamera == 2) {
            isSnapshotSizeLimitToVideoSize = CustomConfigurationUtil.isBackVideoSnapshotSizeLimitToVideoSize();
        }
        Log.d(TAG, "isSnapshotSizeLimitToVideoSize: " + isSnapshotSizeLimitToVideoSize);
        for (Size s : this.cameraCaptureSupports) {
            if (!isSnapshotSizeLimitToVideoSize || (s.getHeight() <= size.getHeight() && s.getWidth() <= size.getWidth())) {
                float aspectRatio = ((float) s.getHeight()) / ((float) s.getWidth());
                if (Math.abs(aspectRatio - videoSnapshotAspectRatio) < 0.01f && (optimalSize == null || optimalSize.getWidth() < s.getWidth())) {
                    optimalSize = s;
                }
                // maxSize grows only while no ratio match has been found, and it grows when either
                // dimension is larger, not by area.
                if (optimalSize == null && (s.getWidth() > maxSize.getWidth() || s.getHeight() > maxSize.getHeight())) {
                    maxSize = s;
                }
            }
        }
        if (optimalSize == null) {
            optimalSize = maxSize;
        }
        // This covers an empty or fully filtered capture list, where maxSize stays 0x0.
        if (optimalSize.getWidth() == 0 || optimalSize.getHeight() == 0) {
            optimalSize = size;
        }
        if (size.getWidth() == 3840 && size.getHeight() == 2160 && this.cameraCaptureSupports.contains(size)) {
            Log.d(TAG, "optimal video capture size is 4K.");
            optimalSize = size;
        }
        Log.i(TAG, "optimal video capture size = " + optimalSize.getWidth() + "x" + optimalSize.getHeight());
        return optimalSize;
    }

    /**
     * Returns the widest positive-sized candidate whose width/height ratio is within 0.1 of
     * aspectRatio. Otherwise it returns the first candidate as it is. Example: for 1.778, a
     * 320x180 candidate (1.778) beats 160x120 (1.333). A null result here is passed straight into
     * JPEG_THUMBNAIL_SIZE.
     */
    private Size getThumbnailMaxSizeForRatio(double aspectRatio, Size[] candidateThumbnailSizes) {
        if (candidateThumbnailSizes == null || candidateThumbnailSizes.length <= 0) {
            Log.d(TAG, "HAL Thumbnail Sizes Is Wrong, Error.");
            return null;
        }
        Size finalThumbnailSize = new Size(0, 0);
        for (Size currentSize : candidateThumbnailSizes) {
            if (currentSize.getWidth() > 0 && currentSize.getHeight() > 0) {
                double ratio = ((double) currentSize.getWidth()) / ((double) currentSize.getHeight());
                if (finalThumbnailSize.getWidth() < currentSize.getWidth() && Math.abs(ratio - aspectRatio) < 0.1d) {
                    finalThumbnailSize = currentSize;
                }
            }
        }
        if (finalThumbnailSize.getHeight() == 0 || finalThumbnailSize.getWidth() == 0) {
            finalThumbnailSize = candidateThumbnailSizes[0];
            Log.d(TAG, "Unable to find the size to match the given aspect ratio = " + aspectRatio + " Fall back to width = " + finalThumbnailSize.getWidth() + " height = " + finalThumbnailSize.getHeight());
        }
        return finalThumbnailSize;
    }

    /**
     * initializeProfileSupports reads the characteristics from cameraService, not from the
     * argument given here.
     */
    private void init(SilentCameraCharacteristics characteristics) {
        initializeProfileSupports();
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        this.cameraPreviewSupports = map.getOutputSizes(SurfaceHolder.class);
        this.cameraCaptureSupports = new ArrayList<>(Arrays.asList(map.getOutputSizes(256)));
        Size[] deviceSupports = map.getOutputSizes(MediaRecorder.class);
        this.jpegThumbnailSizes = characteristics.get(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES);
        List<String> strProfileDeviceSupports = new ArrayList<>();
        // Without recorder sizes this returns before clearing, so filteredSupportList and the
        // arrays keep their previous contents.
        if (deviceSupports == null) {
            Log.d(TAG, "device supports is null!");
            return;
        }
        // Iterating profiles on the outside keeps profile order, and the break stops a profile
        // size from being added twice.
        for (Size size : this.profileSupports.keySet()) {
            for (Size deviceSize : deviceSupports) {
                // A 3840x2160 profile is kept even when the recorder sizes do not list it.
                if (deviceSize.equals(size) || (size.getWidth() == 3840 && size.getHeight() == 2160)) {
                    strProfileDeviceSupports.add(convertSizeToString(size));
                    break;
                }
            }
        }
        boolean has1080fps60 = is60fpsSupported(characteristics);
        if (has1080fps60) {
            // Insert a 60fps entry in front of the first 1080p entry.
            int index1080fps = -1;
            int len = strProfileDeviceSupports.size();
            for (int i = 0; i < len; i++) {
                if (strProfileDeviceSupports.get(i).contains("1920")) {
                    index1080fps = i;
                    break;
                }
            }
            if (index1080fps != -1) {
                // Example: ["3840x2160","1920x1080","1280x720"] becomes
                // ["3840x2160","1920x1080_60","1920x1080","1280x720"]; only the first entry
                // containing "1920" gets a 60fps twin.
                strProfileDeviceSupports.add(index1080fps, strProfileDeviceSupports.get(index1080fps) + "_60");
            }
        }
        Log.d(TAG, "profile and device supports: " + strProfileDeviceSupports.toString());
        // Clearing first stops repeated runs, from init and from onCameraOpened, from piling up
        // entries.
        this.filteredSupportList.clear();
        if (this.functionConfiguration.supportedEntryType == 48) {
            // For entry type 48 the full list is used only with at least 5 entries, or 6 when a
            // 60fps entry was added; otherwise only the first entry is kept.
            if (strProfileDeviceSupports.size() < (has1080fps60 ? 6 : 5)) {
                this.filteredSupportList.add(strProfileDeviceSupports.get(0));
            } else {
                this.filteredSupportList.addAll(strProfileDeviceSupports);
            }
        } else if (this.context != null) {
            // Otherwise a single entry is chosen by the activity's video quality: 0 takes the last
            // entry, 4 takes index 3 when a 60fps entry was added (else index 2), and any other
            // value takes the first.
            int videoQuality = ActivityUtil.getVideoQuality((Activity) this.context);
            if (videoQuality == 0) {
                this.filteredSupportList.add(strProfileDeviceSupports.get(strProfileDeviceSupports.size() - 1));
            } else if (videoQuality == 4) {
                this.filteredSupportList.add(strProfileDeviceSupports.get(has1080fps60 ? 3 : 2));
            } else {
                this.filteredSupportList.add(strProfileDeviceSupports.get(0));
            }
        } else {
            // With no context the list stays empty, so the callers skip building or updating the
            // options.
            return;
        }
        Log.d(TAG, "filtered supports: " + this.filteredSupportList.toString());
        this.supportedResolutionTitles = new String[this.filteredSupportList.size()];
        this.supportedResolutionValues = new String[this.filteredSupportList.size()];
        for (int i2 = 0; i2 < this.filteredSupportList.size(); i2++) {
            String value = this.filteredSupportList.get(i2);
            this.supportedResolutionValues[i2] = value;
            this.supportedResolutionTitles[i2] = convertValueToTitle(value);
        }
    }

    /**
     * Filled only once. The 60fps title is looked up by name at runtime and shared by the 1088 and
     * 1080 keys.
     */
    private void initVideoSizeMap(Context context) {
        if (this.videoSizeMap.size() <= 0) {
            this.videoSizeMap.put("3840x2160", Integer.valueOf(R.string.video_size_4k_3840x2160));
            int res1080p60 = context.getResources().getIdentifier("video_size_1920x1088_60fps", "string", context.getPackageName());
            this.videoSizeMap.put("1920x1088_60", Integer.valueOf(res1080p60));
            this.videoSizeMap.put("1920x1080_60", Integer.valueOf(res1080p60));
            this.videoSizeMap.put("1920x1088", Integer.valueOf(R.string.video_size_1920x1088));
            this.videoSizeMap.put("1920x1080", Integer.valueOf(R.string.video_size_1920x1080));
            this.videoSizeMap.put("1280x720", Integer.valueOf(R.string.video_size_1280x720));
            this.videoSizeMap.put("960x544", Integer.valueOf(R.string.video_size_960x544));
            this.videoSizeMap.put("864x480", Integer.valueOf(R.string.video_size_864x480));
            this.videoSizeMap.put("800x480", Integer.valueOf(R.string.video_size_800x480));
            this.videoSizeMap.put("640x480", Integer.valueOf(R.string.video_size_640x480));
            this.videoSizeMap.put("320x240", Integer.valueOf(R.string.video_size_320x240));
            this.videoSizeMap.put("176x144", Integer.valueOf(R.string.video_size_176x144));
        }
    }

    /**
     * Rebuilds profileSupports from qualityArrays, skipping any quality that has no profile or
     * whose profile cannot be read.
     */
    private void initializeProfileSupports() {
        String cameraId;
        // Front-facing lens uses profile camera id 1, otherwise 0.
        if (((Integer) this.cameraService.getCameraCharacteristics().get(CameraCharacteristics.LENS_FACING)).intValue() == 0) {
            cameraId = "1";
        } else {
            cameraId = "0";
        }
        this.profileSupports.clear();
        for (int quality : this.qualityArrays) {
            if (CamcorderProfile.hasProfile(Integer.parseInt(cameraId), quality)) {
                CamcorderProfile profile = getCamcorderProfile(Integer.parseInt(cameraId), quality);
                if (profile != null) {
                    // Qualities with the same frame size share one entry: the later profile
                    // replaces the earlier one but keeps its position.
                    this.profileSupports.put(new Size(profile.videoFrameWidth, profile.videoFrameHeight), profile);
                }
            }
        }
        Log.d(TAG, "profile supports: " + this.profileSupports.toString());
    }

    /**
     * Returns true when any value in the fps list from CameraCharacteristicsEx equals 60, and
     * false when the list is absent.
     */
    private boolean is60fpsSupported(SilentCameraCharacteristics characteristics) {
        int[] fpsRange = characteristics.get(CameraCharacteristicsEx.HUAWEI_AVAILABLE_VIDEO_FPS);
        if (fpsRange == null) {
            return false;
        }
        for (int i : fpsRange) {
            if (i == 60) {
                return true;
            }
        }
        return false;
    }

    private void setVideoSize(Size size) {
        // The size is stored before anything else, so the pre-capture handler sees it even if no
        // preview size is found or no mode is attached.
        this.currentVideoSize = size;
        Size optimalPreviewSize = getOptimalVideoPreviewSize(size);
        if (optimalPreviewSize == null) {
            return;
        }
        if (this.mode != null) {
            // The 4K video mode key is set to 1 on both flows; it is reset to 0 only if it was set
            // earlier, which avoids needless writes.
            boolean is4kVideo = this.currentVideoSize.getWidth() == 3840 && this.currentVideoSize.getHeight() == 2160;
            if (is4kVideo) {
                this.mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_4K_VIDEO_MODE, Integer.valueOf(1));
                this.mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_4K_VIDEO_MODE, Integer.valueOf(1));
                this.hasSet4kVideo = true;
            } else if (this.hasSet4kVideo) {
                this.mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_4K_VIDEO_MODE, Integer.valueOf(0));
                this.mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_4K_VIDEO_MODE, Integer.valueOf(0));
                this.hasSet4kVideo = false;
            }
            // All parameters are set before the restart so that the restarted preview uses them.
            this.mode.getPreviewFlow().setParameter(Key.CONTROL_SIZE, optimalPreviewSize);
            this.mode.getCaptureFlow().setParameter(Key.VIDEO_SNAPSHOT_SIZE, getSnapshotSize(size));
            this.mode.getCaptureFlow().setParameter(CaptureRequest.JPEG_THUMBNAIL_SIZE, getThumbnailMaxSizeForRatio(((double) this.currentVideoSize.getWidth()) / ((double) this.currentVideoSize.getHeight()), this.jpegThumbnailSizes));
            this.mode.getPreviewFlow().restart();
        }
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
    }

    @Override
    public void detach() {
        // Undoes the bus registration made in preAttach before the base class drops the callback.
        this.bus.unregister(this);
        super.detach();
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        // The size map must exist before init(characteristics), because convertValueToTitle reads
        // it to build the titles.
        initVideoSizeMap(this.context);
        if (this.cameraService != null && this.cameraService.getCameraCharacteristics() != null) {
            init(this.cameraService.getCameraCharacteristics());
            // With an empty list no option configuration is created here.
            if (this.filteredSupportList.size() > 0) {
                this.optionConfiguration = initOptionConfiguration();
            }
        }
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        // The default and the options come from the arrays and the list that init just built.
        OptionConfiguration optionConfiguration = getBaseOptionConfigurationBuilder().rank(UiRankConstant.SettingsMenu.RESOLUTION.ordinal()).title(this.pluginContext.getString(R.string.menu_item_title_resolution)).defaultValue(getDefaultValue()).options(this.supportedResolutionTitles, this.supportedResolutionValues).icon(this.pluginContext.getDrawable(R.drawable.ic_camera_setting_resolution)).optionChangeListener(new MenuConfiguration.ValueChangedListener() {
            @Override
            public void onValueChanged(String value) {
                if (VideoResolutionExtension.this.context != null) {
                    // The flag makes the base preview callback report the next restarted preview
                    // as a user change. Repeating requests are blocked before the sizes change.
                    VideoResolutionExtension.this.changedFromUser = true;
                    if (VideoResolutionExtension.this.mode != null && VideoResolutionExtension.this.mode.getPreviewFlow() != null) {
                        VideoResolutionExtension.this.mode.getPreviewFlow().blockSetRepeatingRequest(true);
                        VideoResolutionExtension.this.defaultCallback.onPreChangeResolution(value, true);
                        VideoResolutionExtension.this.setVideoSize(SizeUtil.convertSizeStringToSize(value));
                        VideoResolutionExtension.this.defaultCallback.onPostChangeResolution(value, true);
                    }
                }
            }
        }).singleChoice(Location.SETTINGS_MENU);
        optionConfiguration.setShowSingleOption(true);
        // A single option is still shown, but it is disabled.
        if (this.supportedResolutionTitles.length == 1) {
            optionConfiguration.setEnable(false, true);
        } else {
            optionConfiguration.setEnable(true, false);
        }
        return optionConfiguration;
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics characteristics) {
        super.onCameraOpened(characteristics);
        if (this.cameraService != null && this.cameraService.getCameraCharacteristics() != null) {
            // Re-runs init for the opened camera and pushes the rebuilt arrays and a recomputed
            // default into the existing option configuration.
            init(this.cameraService.getCameraCharacteristics());
            if (this.filteredSupportList.size() > 0) {
                this.optionConfiguration.updateOptions(this.supportedResolutionTitles, this.supportedResolutionValues, getDefaultValue());
            }
        }
    }

    @Override
    public void preAttach(Mode mode) {
        super.preAttach(mode);
        this.defaultCallback = (ResolutionService.ResolutionCallback) this.platformService.getService(ResolutionService.class);
        // Profiles are rebuilt here so that the pre-capture handler looks up the current camera's
        // profiles.
        initializeProfileSupports();
        mode.getCaptureFlow().addPreCaptureHandler(new Mode.CaptureFlow.PreCaptureHandler() {
            @Override
            public int getRank() {
                // The rank decides this handler's position among the capture flow's other
                // pre-capture handlers.
                return 25;
            }

            @Override
            public void handle(CaptureParameter captureParameter, Promise promise) {
                Object object = captureParameter.getExtraObject();
                // Only RecorderParams extras receive a profile, but promise.done is called either
                // way so the capture goes on.
                if (object instanceof RecorderParams) {
                    ((RecorderParams) object).setProfile(VideoResolutionExtension.this.profileSupports.get(VideoResolutionExtension.this.currentVideoSize));
                }
                promise.done();
            }
        });
        this.bus.register(this);
        // Applies the persisted value when the mode attaches, with false passed to the callbacks
        // because the user did not make this change.
        if (this.filteredSupportList.size() > 0) {
            String value = this.optionConfiguration.getPersistedValue();
            this.defaultCallback.onPreChangeResolution(value, false);
            setVideoSize(SizeUtil.convertSizeStringToSize(value));
            this.defaultCallback.onPostChangeResolution(value, false);
        }
    }
}
