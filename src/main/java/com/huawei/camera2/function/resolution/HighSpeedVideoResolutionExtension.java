/*
 * Builds the slow-motion resolution menu from the camera's high-speed video capabilities and
 * applies the chosen entry to preview and recording. initVideoSizeMap matches each fixed-rate
 * high-speed size and fps pair reported by the StreamConfigurationMap against a four-row table,
 * keeps the rows that have a CamcorderProfile and sorts them by rank. init then turns them into
 * parallel value and title arrays for the option menu, whose values have the form WxH_fps.
 * preAttach installs a pre-capture handler that copies the selected profile into RecorderParams.
 * setVideoSize resolves a value back to a row and restarts preview at the closest supported size.
 */
package com.huawei.camera2.function.resolution;

import android.content.res.Resources.NotFoundException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.SurfaceHolder;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.Key;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.storageservice.RecorderParams;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.SizeUtil;
import com.huawei.camera2.utils.constant.UiRankConstant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Option state lives in the inherited optionConfiguration, which is built only when at least one
 * high-speed row was found.
 */
public class HighSpeedVideoResolutionExtension extends ResolutionExtension {

    private static final String TAG = HighSpeedVideoResolutionExtension.class.getSimpleName();

    /**
     * Preview output sizes for SurfaceHolder, searched by getOptimalVideoPreviewSize; null until
     * init reads them.
     */
    private Size[] cameraPreviewSupports;

    /**
     * Row chosen by setVideoSize; null until a value resolves, and while it is null the
     * pre-capture handler cancels recording captures.
     */
    private HighSpeedData currentData;

    /**
     * Size names (WxH_fps) of the found rows in rank order; they become supportedResolutionValues.
     */
    private List<String> filterSupportList;

    /**
     * Table rows that the device reports and that have a profile, sorted by rank; whether it is
     * empty decides whether a menu is built.
     */
    private ArrayList<HighSpeedData> highSpeedDatas;

    /**
     * Candidate table; matched entries are these same objects, so the mProfile set in
     * initVideoSizeMap is stored on them. Rank 1 (1920x1080 at 120) sorts first.
     */
    private HighSpeedData[] sHighSpeedData = {
            new HighSpeedData(new Size(1920, 1080), "1920x1080_120", 120, R.string.video_size_1920x1080_120fps, 2004, 1),
            new HighSpeedData(new Size(1280, 720), "1280x720_240", 240, R.string.video_size_1280x720_240fps, 2003, 2),
            new HighSpeedData(new Size(1280, 720), "1280x720_120", 120, R.string.video_size_1280x720_120fps, 2003, 3),
            new HighSpeedData(new Size(640, 480), "640x480_120", 120, R.string.video_size_640x480_120fps, 2002, 4), };

    /**
     * Menu titles parallel to supportedResolutionValues; an entry stays null if its string
     * resource is missing.
     */
    private String[] supportedResolutionTitles;

    private String[] supportedResolutionValues;

    public HighSpeedVideoResolutionExtension(BundleContext bundleContext, FunctionConfiguration functionConfiguration) {
        super(bundleContext, functionConfiguration);
        // Both lists start empty and are filled by the first init that finds camera
        // characteristics.
        highSpeedDatas = new ArrayList<HighSpeedVideoResolutionExtension.HighSpeedData>();
        filterSupportList = new ArrayList<String>();
    }

    /**
     * Orders rows by ascending mRank; ranks run 1 to 4, so the subtraction cannot overflow.
     */
    private static Comparator<HighSpeedData> comparator = new Comparator<HighSpeedData>() {
        @Override
        public int compare(HighSpeedData o1, HighSpeedData o2) {
            return o1.mRank - o2.mRank;
        }
    };

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        // Without a camera service or characteristics nothing is built, and optionConfiguration is
        // not assigned here.
        if (cameraService == null) {
            return;
        }
        if (cameraService.getCameraCharacteristics() == null) {
            return;
        }
        init(cameraService.getCameraCharacteristics());
        // The menu is created only when at least one row survived, because getDefaultValue reads
        // element 0.
        if (highSpeedDatas.size() > 0) {
            optionConfiguration = initOptionConfiguration();
        }
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics cameraCharacteristics) {
        super.onCameraOpened(cameraCharacteristics);
        if (cameraService == null) {
            return;
        }
        if (cameraService.getCameraCharacteristics() == null) {
            return;
        }
        // Unlike init, an existing configuration is refreshed with the current titles, values and
        // default; because the private init returns early once the list is filled, these stay the
        // ones found the first time.
        init(cameraService.getCameraCharacteristics());
        if (highSpeedDatas.size() > 0) {
            if (optionConfiguration == null) {
                optionConfiguration = initOptionConfiguration();
            }
            optionConfiguration.updateOptions(supportedResolutionTitles, supportedResolutionValues, getDefaultValue());
        }
    }

    /**
     * One table row: recording size, its WxH_fps name, fixed frame rate, title resource, profile
     * number for CamcorderProfile.get and sort rank; mProfile is set only when the device has that
     * profile.
     */
    private static class HighSpeedData {
        Size mSize;
        String mSizeName;
        int mFps;
        int mStringId;
        CamcorderProfile mProfile;
        int mProfileName;
        int mRank;

        HighSpeedData(Size size, String sizeName, int fps, int stringId, int profileName, int rank) {
            this.mSize = size;
            this.mSizeName = sizeName;
            this.mFps = fps;
            this.mStringId = stringId;
            this.mProfileName = profileName;
            this.mRank = rank;
        }
    }

    private void resortHighSpeedData() {
        // Lists of zero or one row need no sorting.
        if (highSpeedDatas.size() < 2) {
            return;
        }
        Collections.sort(highSpeedDatas, comparator);
    }

    private void init(SilentCameraCharacteristics cc) {
        // A non-empty list returns at once, so later calls with other characteristics do not
        // rebuild it.
        if (highSpeedDatas.size() > 0) {
            return;
        }
        initVideoSizeMap();
        StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Preview sizes are stored before the MediaRecorder check, so they are kept even when the
        // method returns early.
        cameraPreviewSupports = map.getOutputSizes(SurfaceHolder.class);
        if (map.getOutputSizes(MediaRecorder.class) == null) {
            Log.d(TAG, "device supports is null!");
            return;
        }

        Log.d(TAG, "filtered supports: " + filterSupportList.toString());
        // Example: filterSupportList [1920x1080_120, 640x480_120] yields values in that order,
        // with titles from the matching string resources at the same indexes.
        supportedResolutionTitles = new String[filterSupportList.size()];
        supportedResolutionValues = new String[filterSupportList.size()];
        for (int i = 0; i < filterSupportList.size(); i++) {
            String sizeName = filterSupportList.get(i);
            supportedResolutionValues[i] = sizeName;
            HighSpeedData highSpeedData = convertValueToHighSpeedData(sizeName);
            if (highSpeedData != null) {
                supportedResolutionTitles[i] = getValueByStringId(highSpeedData.mStringId);
            }
        }
    }

    private void initVideoSizeMap() {
        // Reads the map from the camera service directly rather than from the characteristics
        // passed to init.
        StreamConfigurationMap map = cameraService.getCameraCharacteristics()
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            com.huawei.camera2.utils.Log.w(TAG, "get StreamConfigurationMap is null");
            return;
        }
        Size[] sizes = map.getHighSpeedVideoSizes();
        // An empty size array leaves highSpeedDatas and filterSupportList empty, so no menu is
        // built.
        if (sizes.length == 0) {
            com.huawei.camera2.utils.Log.w(TAG, "get getHighSpeedVideoSizes is null array");
            return;
        }
        for (Size size : sizes) {
            Range[] ranges = map.getHighSpeedVideoFpsRangesFor(size);
            if (ranges.length == 0) {
                continue;
            }
            for (Range<Integer> range : ranges) {
                // only fixed frame rate ranges are matched against the known high speed entries
                if (range.getLower().equals(range.getUpper())) {
                    com.huawei.camera2.utils.Log.i(TAG, "high speed available size and ranges : "
                            + size.toString() + ", ["
                            + range.getLower() + ", " + range.getUpper() + "]");
                    // Matching uses pixel count and exact fps: size 1280x720 with range [240, 240]
                    // gives the 1280x720_240 row, while [120, 120] gives the 1280x720_120 row.
                    HighSpeedData tempHighSpeedData = getMatchSpeedData(size, range.getUpper());
                    if (tempHighSpeedData != null) {
                        // The profile is looked up for camera id 0 with the row's profile number;
                        // rows without one are logged and dropped.
                        CamcorderProfile profile = getCamcorderProfile(Integer.parseInt("0"), tempHighSpeedData.mProfileName);
                        if (profile == null) {
                            Log.e(TAG, "no profile support for " + size.toString()
                                    + ", fps : " + tempHighSpeedData.mFps);
                        } else {
                            tempHighSpeedData.mProfile = profile;
                            highSpeedDatas.add(tempHighSpeedData);
                        }
                    }
                }
            }
        }
        // After sorting, names are copied in rank order, so the menu lists the 1920x1080_120 row
        // first when it is present.
        resortHighSpeedData();
        for (int i = 0; i < highSpeedDatas.size(); i++) {
            filterSupportList.add(highSpeedDatas.get(i).mSizeName);
        }
    }

    /**
     * Returns the first table row whose width times height equals that of the size and whose fps
     * matches; since only area is compared, a 720x1280 size matches a 1280x720 row too. A null
     * size gives null.
     */
    private HighSpeedData getMatchSpeedData(Size size, int fps) {
        if (size == null) {
            return null;
        }
        for (HighSpeedData highSpeedData : sHighSpeedData) {
            if (highSpeedData.mSize.getHeight() * highSpeedData.mSize.getWidth()
                    == size.getHeight() * size.getWidth()
                    && highSpeedData.mFps == fps) {
                return highSpeedData;
            }
        }
        return null;
    }

    /**
     * Splits a WxH_fps value at the first underscore, so 1280x720_240 gives size 1280x720 and fps
     * 240, then looks up the row; no underscore gives null, and a non-numeric fps part makes
     * Integer.parseInt throw NumberFormatException.
     */
    private HighSpeedData convertValueToHighSpeedData(String value) {
        if (value == null) {
            return null;
        }
        int index = value.indexOf("_");
        if (index < 0) {
            return null;
        }
        String sizeString = value.substring(0, index);
        String fpsString = value.substring(index + 1, value.length());
        Size size = SizeUtil.convertSizeStringToSize(sizeString);
        int fps = Integer.parseInt(fpsString);
        return getMatchSpeedData(size, fps);
    }

    /**
     * Wraps CamcorderProfile.get so that any exception becomes a logged null result.
     */
    private CamcorderProfile getCamcorderProfile(int cameraId, int proFileName) {
        CamcorderProfile profile = null;
        try {
            profile = CamcorderProfile.get(cameraId, proFileName);
        } catch (Exception e) {
            Log.e(TAG, "CamcorderProfile.get throw exception: " + e.getMessage());
        }
        return profile;
    }

    /**
     * Returns null when the resource is missing, which leaves that menu title null.
     */
    private String getValueByStringId(int stringID) {
        String value = null;
        try {
            value = context.getResources().getString(stringID);
        } catch (NotFoundException e) {
            Log.w(TAG, stringID + " not found resource, value is " + stringID);
        }
        return value;
    }

    @Override
    public void attach(Mode newMode) {
        super.attach(newMode);
    }

    @Override
    public void detach() {
        // Unregisters from the bus that preAttach registered with, before the parent detach runs.
        bus.unregister(this);
        super.detach();
    }

    @Override
    public void preAttach(Mode oldMode) {
        super.preAttach(oldMode);
        // The handler goes on the capture flow of the mode passed in, with rank 25. For recording
        // captures (the extra object is RecorderParams) it cancels when no row is selected and
        // otherwise sets the selected profile; other captures pass straight through to done.
        oldMode.getCaptureFlow().addPreCaptureHandler(new Mode.CaptureFlow.PreCaptureHandler() {
            @Override
            public void handle(CaptureParameter parameter, Promise promise) {
                Object obj = parameter.getExtraObject();
                if (obj instanceof RecorderParams) {
                    if (currentData == null) {
                        Log.w(TAG, "video size is not set , no capture");
                        promise.cancel();
                        return;
                    }
                    ((RecorderParams) obj).setProfile(currentData.mProfile);
                }
                promise.done();
            }

            @Override
            public int getRank() {
                return 25;
            }
        });
        bus.register(this);
        // Reapplies the current option value so that preview size and currentData match the menu
        // on attach; skipped when no row exists, since optionConfiguration was not built then.
        if (highSpeedDatas.size() > 0) {
            setVideoSize(optionConfiguration.getValue());
        }
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        OptionConfiguration optionConfiguration = getBaseOptionConfigurationBuilder()
                .title(pluginContext.getString(R.string.menu_item_title_resolution))
                .icon(pluginContext.getDrawable(R.drawable.ic_camera_setting_resolution))
                .defaultValue(getDefaultValue())
                .rank(UiRankConstant.SettingsMenu.RESOLUTION.ordinal())
                .options(supportedResolutionTitles, supportedResolutionValues)
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                    @Override
                    public void onValueChanged(String value) {
                        // User changes are ignored while context is null.
                        if (context == null) {
                            return;
                        }
                        changedFromUser = true;
                        String params = null;
                        // The part before the first underscore, such as 1920x1080 from
                        // 1920x1080_120, is what the pre and post change callbacks receive; a
                        // value with no underscore skips both callbacks but still goes to
                        // setVideoSize.
                        int index = value.indexOf("_");
                        if (index >= 0) {
                            params = value.substring(0, index);
                        }
                        if (params != null) {
                            defaultCallback.onPreChangeResolution(params, true);
                        }
                        setVideoSize(value);
                        if (params != null) {
                            defaultCallback.onPostChangeResolution(params, true);
                        }
                    }
                })
                .singleChoice(Location.SETTINGS_MENU);

        optionConfiguration.setShowSingleOption(true);

        // With a single title the option is still shown but disabled; two or more titles enable
        // it.
        if (supportedResolutionTitles.length == 1) {
            optionConfiguration.setEnable(false, true);
        } else {
            optionConfiguration.setEnable(true, false);
        }
        return optionConfiguration;
    }

    /**
     * Prefers 1920x1080_120 when found, otherwise the highest ranked row, so a list of only
     * 1280x720_240 and 640x480_120 gives 1280x720_240. Callers check that the list is non-empty
     * first, since get(0) would throw on an empty list.
     */
    private String getDefaultValue() {
        for (int i = 0; i < highSpeedDatas.size(); i++) {
            if (highSpeedDatas.get(i).mSizeName.equals("1920x1080_120")) {
                return "1920x1080_120";
            }
        }
        return highSpeedDatas.get(0).mSizeName;
    }

    private void setVideoSize(String value) {
        // currentData is replaced even when preview sizing fails below, so the recording profile
        // still follows the selection.
        currentData = convertValueToHighSpeedData(value);
        if (currentData == null) {
            return;
        }
        Log.i(TAG, "setVideoSize : " + value + ", with currentData : " + currentData);
        Size previewSize = getOptimalVideoPreviewSize(currentData.mSize);
        if (previewSize == null) {
            return;
        }
        // Preview is resized and restarted only while a mode is attached.
        if (mode != null) {
            mode.getPreviewFlow().setParameter(Key.CONTROL_SIZE, previewSize);
            mode.getPreviewFlow().restart();
        }
    }

    /**
     * Skips preview sizes whose height exceeds the screen width while their width exceeds the
     * screen height, or whose height is above 65536. The first remaining size starts as the
     * result, and a later one replaces it only when it is no farther from the video size in both
     * height and width, ties going to the later size. Example: video 1920x1080 with candidates
     * 1280x720 then 1920x1080 ends at 1920x1080; a candidate closer in width but farther in height
     * is not taken.
     */
    private Size getOptimalVideoPreviewSize(Size videoSize) {
        if (cameraPreviewSupports == null) {
            return null;
        }
        if (videoSize == null) {
            return null;
        }
        Size optimalSize = null;
        for (Size size : cameraPreviewSupports) {
            if ((size.getHeight() > AppUtil.getScreenWidth() && size.getWidth() > AppUtil.getScreenHeight())
                    || size.getHeight() > 65536) {
                continue;
            }
            if (optimalSize == null) {
                optimalSize = size;
            } else {
                if (Math.abs(size.getHeight() - videoSize.getHeight()) <= Math.abs(optimalSize.getHeight()
                        - videoSize.getHeight())
                        && Math.abs(size.getWidth() - videoSize.getWidth()) <= Math.abs(optimalSize.getWidth()
                                - videoSize.getWidth())) {
                    optimalSize = size;
                }
            }
        }
        Log.i(TAG, "optimal video preview size = "
                + (optimalSize == null ? "null" : optimalSize.getWidth() + "x" + optimalSize.getHeight()));
        return optimalSize;
    }

}
