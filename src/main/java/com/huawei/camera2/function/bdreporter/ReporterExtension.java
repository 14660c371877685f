/*
 * Collects camera usage data and passes it to ReporterWrap calls. It covers user actions, mode
 * switches, activity lifecycle, focus, zoom, menu setting changes, recording state and completed
 * captures. Static fields hold the current mode name, and that state is shared by every instance
 * and by the static callbacks. init registers the listeners with the bus and the platform
 * services, and destroy removes them. attach and detach hook the capture callbacks into the
 * current mode's capture flow. For each completed capture, the capture callback merges the values
 * it saved at prepare time and processCaptureParameter adds request values and stored menu
 * settings, before the parameters are reported together with the mode name.
 */
package com.huawei.camera2.function.bdreporter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.ArrayMap;
import android.view.KeyEvent;

import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.VideoFlow;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.service.ActivityLifeCycleService;
import com.huawei.camera2.api.platform.service.BlackScreenService;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.event.CameraEvent;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.modebase.RecordStateCallback;
import com.huawei.camera2.modebase.Recorder;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2ex.CaptureRequestEx;
import com.squareup.otto.Subscribe;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * Per-instance state covers the camera id, characteristics, focus and zoom tracking and recorded
 * settings. The mode names and the user-action, black-screen, lifecycle and mode-switch callbacks
 * are static, so all instances share them.
 */
public class ReporterExtension extends FunctionBase {
    private static final ActivityLifeCycleService.LifeCycleCallback activityLifeCycleCallback;
    private static final BlackScreenService.BlackScreenStateCallback blackScreenStateCallback;
    /**
     * Full mode name, written only by ModeSwitchCallback. It is compared against the pro mode
     * class names in isProMode and passed with every capture report.
     */
    private static String modeName = "";
    /**
     * One shared instance for the whole process. Its reset is driven by the static lifecycle
     * callback's onDestroy.
     */
    public static final ModeSwitchCallback onModeSwitchListener;
    /**
     * Short form of modeName from ConfigurationMap, used by the focus, zoom and enter-mode
     * reports.
     */
    private static String simplifiedModeName = "";
    /**
     * Maps each user action to one ReporterWrap call. Actions that carry a payload report only
     * when data is non-null. The payload is cast to the type that action implies (Boolean, String,
     * DialogAction or MeiwoEffectParams), so a payload of another type throws ClassCastException.
     */
    private static final UserActionService.Callback userActionCallback = new UserActionService.Callback() {
        public void onAction(UserActionService.UserAction action, Object data) {
            switch (action) {
                case ACTION_VOICE_PHOTO_STOP:
                    ReporterWrap.reportVoicePhotoStopRecordingAudio();
                    return;
                case ACTION_CLICK_PRO_LEVEL_1_MENU:
                    if (data != null) {
                        ReporterWrap.atProMenuLevel1Clicked(((Boolean) data).booleanValue());
                        return;
                    }
                    return;
                case ACTION_DRAG_TO_NORMAL:
                    ReporterWrap.atProMenuDrag(false);
                    return;
                case ACTION_DRAG_TO_PRO:
                    ReporterWrap.atProMenuDrag(true);
                    return;
                case ACTION_SCROLL_MODE_MENU:
                    ReporterWrap.atScrollModeMenu();
                    return;
                case ACTION_ADJUST_EXPOSURE_BALL:
                    ReporterWrap.atExposureBallAdjust();
                    return;
                case ACTION_UNFOLD_SCROLL_BAR:
                    if (data != null) {
                        // The raw setting key is translated through
                        // ConfigurationMap.getReportSettingName before reporting, the same as for
                        // folding. The camera-more and swipe-page payloads are passed unchanged.
                        ReporterWrap.atUnFoldScrollBar(ConfigurationMap.getReportSettingName((String) data));
                        return;
                    }
                    return;
                case ACTION_FOLD_SCROLL_BAR:
                    if (data != null) {
                        ReporterWrap.atFoldScrollBar(ConfigurationMap.getReportSettingName((String) data));
                        return;
                    }
                    return;
                case ACTION_CAMERA_WIDE_APERTURE_COVERED:
                    ReporterWrap.reportWideApertureLensCovered();
                    return;
                case ACTION_CAMERA_MORE:
                    if (data != null) {
                        ReporterWrap.atCameraMore((String) data);
                        return;
                    }
                    return;
                case ACTION_LIGHTING_PAINTING_HELP_DIALOG:
                    if (data != null) {
                        ReporterWrap.atLightPaintingHelpDialogAction((UserActionService.DialogAction) data);
                        return;
                    }
                    return;
                case ACTION_RESTORE_EXPOSURE_PARAMS_DIALOG:
                    if (data != null) {
                        ReporterWrap.atRestoreExposureParamsDialogAction((UserActionService.DialogAction) data);
                        return;
                    }
                    return;
                case ACTION_OBJECT_RECOGNITION_SEARCH:
                    ReporterWrap.atORSearch();
                    return;
                case ACTION_OBJECT_RECOGNITION_ERASE_CIRCLE:
                    ReporterWrap.atOREraseCircle();
                    return;
                case ACTION_OBJECT_RECOGNITION_DRAW_CIRCLE_FINSHED:
                    ReporterWrap.atORDrawCircleFinished();
                    return;
                case ACTION_OBJECT_RECOGNITION_UPLOAD_DIALOG:
                    if (data != null) {
                        ReporterWrap.atObjectRecognitionUploadDialogAction((UserActionService.DialogAction) data);
                        return;
                    }
                    return;
                case ACTION_RESTORE_DEFAULT_DIALOG:
                    if (data != null) {
                        ReporterWrap.atRestoreDefaultDialogAction((UserActionService.DialogAction) data);
                        return;
                    }
                    return;
                case ACTION_MEIWO_SAVE_EFFECT_PARAMS:
                    if (data != null) {
                        UserActionService.MeiwoEffectParams params = (UserActionService.MeiwoEffectParams) data;
                        // The five ratios are passed positionally, so their order must match the
                        // atMeiwoEffectParametersChanged parameter list.
                        ReporterWrap.atMeiwoEffectParametersChanged(params.smoothingRatio, params.skinToningRatio, params.eyeEnlargmentRatio, params.eyeEnhancementRatio, params.faceSlimmingRatio);
                        return;
                    }
                    return;
                case ACTION_MEIWO_EDIT_USER_INFO:
                    ReporterWrap.atMeiwoEditUserInfo();
                    return;
                case ACTION_SWITCH_TO_VIDEO:
                    // The flag is true only for the switch to photo below, so false here marks a
                    // switch to video.
                    ReporterWrap.atPhotoVideoQuickSwitch(false);
                    return;
                case ACTION_SWITCH_TO_PHOTO:
                    ReporterWrap.atPhotoVideoQuickSwitch(true);
                    return;
                case ACTION_SWIPE_PAGE:
                    if (data != null) {
                        ReporterWrap.atSwipePage((String) data);
                        return;
                    }
                    return;
                case ACTION_CAMERA_DR_AUTO:
                    if (data != null) {
                        ReporterWrap.reportDRAutoMode((String) data);
                        return;
                    }
                    return;
                case ACTION_WATERMARK_MOVED:
                    ReporterWrap.atWatermarkMoved();
                    return;
                case ACTION_ENTER_GALLERY:
                    ReporterWrap.atEnterGallery();
                    return;
                case ACTION_PRESS_BACK_KEY:
                    ReporterWrap.atBackPressed();
                    return;
                case ACTION_FACE_APPEAR:
                    ReporterWrap.atFaceAppear();
                    return;
                // Any action not listed above is ignored without reporting.
                default:
                    return;
            }
        }

        // Key events are not reported by this callback.
        public void onKeyEvent(KeyEvent keyEvent) {
        }
    };
    /**
     * Stays -1 until the first characteristics event, so that event always counts as a camera
     * switch.
     */
    private int cameraId = -1;
    private final Mode.CaptureFlow.PostCaptureHandler capturePostCaptureHandler;
    private final Mode.CaptureFlow.CaptureProcessCallback captureProcessCallback;
    /**
     * Supplies the sensor active array size for the zoom ratio in processCaptureParameter. It
     * stays null until a CameraCharacteristicsChanged event arrives.
     */
    private SilentCameraCharacteristics characteristics;
    /**
     * Maps a menu configuration key to the name it is reported under. It is filled once by
     * initMenuConfigurationMap.
     */
    private ArrayMap<String, String> extensionNameToReportName;
    private final FocusService.FocusStateCallback focusStateCallback;
    /**
     * Set by the focus callback and copied into each capture's parameters at prepare time as
     * "on"/"off".
     */
    private boolean isInMeteringSeparate;
    /**
     * Last zoom trigger type reported, used to suppress repeated reports of the same trigger.
     */
    private String lastZoomType;
    private final MenuConfigurationService.MenuConfigurationListener menuConfigurationListener;
    /**
     * Latest value of each mapped setting, keyed by report name. Insertion order is kept, so
     * settings are appended to capture parameters in the order they were first recorded. It is
     * cleared on detach.
     */
    private Map<String, String> reportNames = new LinkedHashMap();
    private final ReporterRecordStateCallback reportRecordStateCallback;
    /**
     * Counts touch focus starts that changed the metering region since the previous capture. It is
     * reset in processCaptureParameter.
     */
    private int touchFocusTimesBeforeCapture;

    /**
     * Registered only on VideoFlow capture flows in attach. Each recording event reports through
     * ReporterWrap, and stop reports nothing.
     */
    class ReporterRecordStateCallback implements RecordStateCallback {
        public void onCaptureWhenRecording() {
            // Uses the camera id tracked by onCameraCharacteristics at the time of the capture.
            ReporterWrap.atCaptureWhenRecording(ReporterExtension.this.cameraId);
        }

        public void onPaused() {
            ReporterWrap.atPauseOnRecording();
        }

        public void onResumed() {
            ReporterWrap.atPauseOnRecording();
        }

        public void onStopped() {
        }
    }

    /**
     * Receives mode switch begin and end from outside this class. It updates the shared mode names
     * and reports camera start time once per activity life.
     */
    public static class ModeSwitchCallback {
        private int previewStartedTimes = 0;

        public void onSwitchModeBegin(String fromMode, String toMode) {
            // These fields are static, so the new mode is seen at once by focus, zoom and capture
            // reports in every instance.
            ReporterExtension.modeName = toMode;
            ReporterExtension.simplifiedModeName = ConfigurationMap.getReportModeName(ReporterExtension.modeName);
            ReporterWrap.atEnterMode(ReporterExtension.simplifiedModeName);
        }

        public void onSwitchModeEnd(Intent data) {
            this.previewStartedTimes++;
            // Only the first switch end since the last reset reports start time, and not when the
            // intent says the camera was started from rapid capture. For example, on a cold start
            // the count goes 0 to 1 and is reported, while later mode switches make it 2, 3 and so
            // on and are skipped.
            if (this.previewStartedTimes == 1 && !data.getBooleanExtra("isStartingFromRapid", false)) {
                ReporterWrap.atCameraStartTime(System.currentTimeMillis() - Util.getStartTime());
            }
        }

        /**
         * Called from the lifecycle callback's onDestroy, so the next activity creation reports
         * its start time again.
         */
        void reset() {
            this.previewStartedTimes = 0;
        }
    }

    static {
        // Only leaving the black screen is reported, and entering it does nothing.
        blackScreenStateCallback = new BlackScreenService.BlackScreenStateCallback() {
            public void onEnter() {
            }

            public void onExit() {
                ReporterWrap.atExitBlackScreen();
            }
        };
        onModeSwitchListener = new ModeSwitchCallback();
        // Tracks foreground time per resume-pause cycle. hasPaused tells a resume after a pause
        // from the first resume.
        activityLifeCycleCallback = new ActivityLifeCycleService.LifeCycleCallback() {
            public boolean hasPaused;
            public long startTime;

            public void onPause() {
                this.hasPaused = true;
                // If pause arrives before any resume has set startTime, the process start time
                // from Util is used instead.
                if (this.startTime == 0) {
                    this.startTime = Util.getStartTime();
                }
                // The reported value is in milliseconds. For example, a resume at 10000 and a
                // pause at 70000 report 60000.
                ReporterWrap.atCameraDuring(System.currentTimeMillis() - this.startTime);
            }

            public void onWindowFocusChanged(boolean hasFocus) {
            }

            public void onResume() {
                // Only a resume that follows an earlier pause is reported as a warm boot entry.
                if (this.hasPaused) {
                    ReporterWrap.atCameraEntryFrom("warmboot", "");
                }
                this.startTime = System.currentTimeMillis();
                // Called on every resume, after startTime is reset.
                ReporterWrap.initialize();
            }

            public void onDestroy() {
                ReporterExtension.onModeSwitchListener.reset();
            }
        };
    }

    /**
     * Builds all per-instance callbacks, then fills the key-to-report-name map. The callbacks are
     * only registered later, in init and attach.
     */
    public ReporterExtension(BundleContext pluginContext, FunctionConfiguration config) {
        super(pluginContext, config);
        this.extensionNameToReportName = new ArrayMap<>();
        this.touchFocusTimesBeforeCapture = 0;
        this.reportRecordStateCallback = new ReporterRecordStateCallback();
        // Tracks one capture from prepare to completion or cancel. Values read at prepare time are
        // saved so they reflect the state before the shot.
        this.captureProcessCallback = new CameraCaptureProcessCallback() {
            public boolean isWaitingCompleted;
            public Map<String, String> parametersOnStart = new LinkedHashMap();

            public void onCaptureProcessPrepare() {
                super.onCaptureProcessPrepare();
                // Clearing here drops values from an earlier capture, because completion does not
                // clear the map.
                this.parametersOnStart.clear();
                this.parametersOnStart.put("meteringSeparate", ReporterExtension.this.isInMeteringSeparate ? "on" : "off");
            }

            public void onCaptureProcessStarted(Mode.UserEventType userEventType) {
                super.onCaptureProcessStarted(userEventType);
                // Arms the completion handler, so only a completion that follows a start is
                // processed.
                this.isWaitingCompleted = true;
            }

            public void onCaptureProcessCompleted(CaptureParameter params, TotalCaptureResult result) {
                super.onCaptureProcessCompleted(params, result);
                // The flag is cleared first, so a second completion for the same start is ignored.
                if (this.isWaitingCompleted) {
                    this.isWaitingCompleted = false;
                    // Focus distance is added only for single and multi capture modes and only
                    // when a result exists.
                    if (result != null && (params.getModeType() == ModeType.SINGLE_CAPTURE
                            || params.getModeType() == ModeType.MULTI_CAPTURE)) {
                        Float focusDistance = (Float) result.get(CaptureResult.LENS_FOCUS_DISTANCE);
                        if (focusDistance != null) {
                            // Rounded to a whole number, so for example 3.6 becomes "4".
                            params.addParameter("focusDistance", String.valueOf(Math.round(focusDistance.floatValue())));
                        }
                    }
                    // Adds the values saved at prepare time, such as meteringSeparate.
                    for (Map.Entry<String, String> entry : this.parametersOnStart.entrySet()) {
                        params.addParameter(entry.getKey(), entry.getValue());
                    }
                    boolean isFrontCamera = false;
                    // A camera type of 1 is treated as the front camera, which controls the ISO
                    // and mirror fields in processCaptureParameter.
                    if (params.getCameraType() == 1) {
                        isFrontCamera = true;
                    }
                    // Must run before atCapture so the reported parameters already hold the
                    // request values and the stored settings.
                    ReporterExtension.this.processCaptureParameter(params, isFrontCamera);
                    ReporterWrap.atCapture(ReporterExtension.modeName, params);
                }
            }

            public void onCaptureProcessCanceled() {
                super.onCaptureProcessCanceled();
                this.parametersOnStart.clear();
                // Disarms completion, so a late completion after a cancel is not reported.
                this.isWaitingCompleted = false;
            }
        };
        // Listens to all menu configuration keys. Operations 1 and 2 record mapped settings, and
        // only operation 1 sends event reports.
        this.menuConfigurationListener = new MenuConfigurationService.MenuConfigurationListener() {
            public void onConfigurationChanged(int operation, String key, String value) {
                // A key outside extensionNameToReportName is not recorded. Later values for the
                // same report name overwrite earlier ones.
                if ((operation == 2 || operation == 1) && ReporterExtension.this.extensionNameToReportName.containsKey(key)) {
                    ReporterExtension.this.reportNames.put(ReporterExtension.this.extensionNameToReportName.get(key), value);
                }
                if (operation == 1) {
                    if ("adjust_aperture".equals(key)) {
                        ReporterWrap.atAdjustAperture();
                    }
                    if ("beauty_extension_photo".equals(key) || "beauty_extension_video".equals(key)) {
                        try {
                            // The beauty value is rounded to an int, so "2.6" is reported as 3. A
                            // value that does not parse is skipped.
                            ReporterWrap.atAdjustBeautyLevel(Math.round(Float.valueOf(value).floatValue()));
                        } catch (NumberFormatException e) {
                        }
                    }
                    // Restoring defaults is reported on its own instead of as a setting change.
                    // Null or empty keys and values are not reported.
                    if ("restore_menu_configuration".equals(key)) {
                        ReporterWrap.atRestoreDefault();
                    } else if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                        ReporterWrap.atSettingsChanged(key, value, ReporterExtension.this.cameraId);
                    }
                }
            }
        };
        // Measures touch focus duration and counts touch focus starts. It also records whether
        // focus and metering are separated.
        this.focusStateCallback = new FocusService.FocusStateCallback() {
            private long focusStartTime;

            public void onEnterMeteringSeparate(boolean on) {
                ReporterExtension.this.isInMeteringSeparate = on;
                // Called for both entering and leaving, after the flag is updated.
                ReporterWrap.reportFocusMeterSeparateWhenCapture();
            }

            public void onUnLocked() {
            }

            public void onStart(Point touchPoint, boolean isMeteringRegionChanged) {
                // Only starts that change the metering region begin timing and add to the touch
                // count.
                if (isMeteringRegionChanged) {
                    this.focusStartTime = System.currentTimeMillis();
                    ReporterExtension.this.touchFocusTimesBeforeCapture++;
                }
            }

            public boolean onFocused(boolean focuseSuccess, boolean shouldLock) {
                long delta = System.currentTimeMillis() - this.focusStartTime;
                // Only durations between 0 and 300000 ms are reported. When no start was recorded,
                // focusStartTime is 0 and delta equals the current epoch time, which falls outside
                // the range, so nothing is reported.
                if (delta > 0 && delta < 300000) {
                    ReporterWrap.atFocused(ReporterExtension.simplifiedModeName, focuseSuccess ? "success" : "failed", delta);
                }
                // The reset makes a second onFocused without a new start fall outside the range.
                this.focusStartTime = 0;
                // Always returns false, whatever the focus result.
                return false;
            }

            public void onFocusModeChanged(FocusService.FocusMode focusMode) {
            }

            public void onManualFocusDistanceChanged(float focusDistance) {
            }
        };
        this.capturePostCaptureHandler = new Mode.CaptureFlow.PostCaptureHandler() {
            // Fixed rank of 100 among the flow's post-capture handlers.
            public int getRank() {
                return 100;
            }

            public void handle(CaptureData data, Promise promise) {
                // Adds capture duration only when the attached mode's flow is a Recorder, and
                // skips this when no mode is attached.
                if (ReporterExtension.this.mode != null && (ReporterExtension.this.mode.getCaptureFlow() instanceof Recorder)) {
                    ReporterWrap.atVideoTimeAccumulate(data.getDuration());
                }
                // The promise is resolved whenever one is passed, whether or not anything was
                // reported.
                if (promise != null) {
                    promise.done();
                }
            }
        };
        // Must run after extensionNameToReportName is created above.
        initMenuConfigurationMap();
    }

    /**
     * True only when the shared modeName equals one of the three pro mode class names.
     */
    private boolean isProMode() {
        return "com.huawei.camera2.mode.provideo.ProVideoMode".equals(modeName) || "com.huawei.camera2.mode.prophoto.ProPhotoMode".equals(modeName) || "com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode".equals(modeName);
    }

    /**
     * Several keys share one report name, such as the photo and video tracking keys both mapping
     * to "tracking". The last change of either one is the value reported.
     */
    private void initMenuConfigurationMap() {
        this.extensionNameToReportName.put("target_tracking_extension_photo", "tracking");
        this.extensionNameToReportName.put("target_tracking_extension_video", "tracking");
        this.extensionNameToReportName.put("horizon_level_extension", "horizonLevel");
        this.extensionNameToReportName.put("flashassistfocus_extension", "focusAssistFlash");
        this.extensionNameToReportName.put("assistant_line_extension", "referenceLine");
        this.extensionNameToReportName.put("meiwo_extension", "meiwo");
        this.extensionNameToReportName.put("single_capture_flash_extension", "flash");
        this.extensionNameToReportName.put("light_painting_flash_extension", "flash");
        this.extensionNameToReportName.put("video_flash_extension", "videoFlash");
        this.extensionNameToReportName.put("photo_resolution_extension", "size");
        this.extensionNameToReportName.put("video_resolution_extension", "size");
        this.extensionNameToReportName.put("rawphoto_extension", "raw");
        this.extensionNameToReportName.put("pro_photo_extension_af", "focusMode");
        this.extensionNameToReportName.put("pro_video_extension_af", "focusMode");
        this.extensionNameToReportName.put("pro_whiteblack_photo_extension_af", "focusMode");
        this.extensionNameToReportName.put("raider_lcd_extension", "lcd");
        this.extensionNameToReportName.put("lcd_extension", "lcd");
        this.extensionNameToReportName.put("colormode_extension", "colorMode");
        this.extensionNameToReportName.put("location_extension", "location");
        this.extensionNameToReportName.put("ois_stabilization", "ois");
        this.extensionNameToReportName.put("auto_watermark", "autoWM");
    }

    /**
     * Adds request-derived values, then the stored settings, the touch focus count and the hour to
     * the capture parameters. With no request builder, only the last three are added.
     */
    private void processCaptureParameter(CaptureParameter params, boolean isFrontCamera) {
        CaptureRequestBuilder builder = params.getRequestBuilder();
        String removedFlash = null;
        if (builder != null) {
            String filter = convertFilter(builder.get(CaptureRequestEx.HUAWEI_COLOR_EFFECT_MODE));
            params.addParameter("filter", filter);
            // filterLevel is omitted only for "Original". An unknown filter code, reported as
            // "null", still gets a level.
            if (!"Original".equals(filter)) {
                params.addParameter("filterLevel", String.valueOf(builder.get(CaptureRequestEx.HUAWEI_COLOR_EFFECT_LEVEL)));
            }
            params.addParameter("beauty", String.valueOf(builder.get(CaptureRequestEx.HUAWEI_FACE_BEAUTY_LEVEL)));
            Float ev = builder.get(CaptureRequestEx.HUAWEI_EXPOSURE_COMP_VALUE);
            if (ev != null) {
                // The value is formatted with one decimal in Locale.US, so 0.66 becomes "0.7"
                // whatever the device locale.
                params.addParameter("ev", String.format(Locale.US, "%.1f", new Object[]{ev}));
            }
            Byte brightness = builder.get(CaptureRequestEx.HUAWEI_BRIGHTNESS_VALUE);
            if (brightness != null) {
                // The stored byte is shifted down by 2. For example, 2 is reported as "0" and 0 as
                // "-2". Contrast and saturation use the same shift.
                params.addParameter("brightness", String.valueOf(brightness.byteValue() - 2));
            }
            Byte contrast = builder.get(CaptureRequestEx.HUAWEI_CONTRAST_VALUE);
            if (contrast != null) {
                params.addParameter("contrast", String.valueOf(contrast.byteValue() - 2));
            }
            Byte saturation = builder.get(CaptureRequestEx.HUAWEI_SATURATION_VALUE);
            if (saturation != null) {
                params.addParameter("saturation", String.valueOf(saturation.byteValue() - 2));
            }
            Integer wb = builder.get(CaptureRequestEx.HUAWEI_SENSOR_WB_VALUE);
            // A missing or zero manual white balance value falls back to the AWB mode label. Any
            // other value is reported as the raw number.
            if (wb == null || wb.intValue() == 0) {
                params.addParameter("whiteBalance", convertAwbMode(builder.get(CaptureRequest.CONTROL_AWB_MODE)));
            } else {
                params.addParameter("whiteBalance", String.valueOf(builder.get(CaptureRequestEx.HUAWEI_SENSOR_WB_VALUE)));
            }
            Integer sensorExposureTime = builder.get(CaptureRequestEx.HUAWEI_SENSOR_EXPOSURE_TIME);
            // Exposure time is added only when it is present and positive.
            if (sensorExposureTime != null && sensorExposureTime.intValue() > 0) {
                params.addParameter("exposureTime", String.valueOf(builder.get(CaptureRequestEx.HUAWEI_SENSOR_EXPOSURE_TIME)));
            }
            // Pro modes read the sensor ISO key, and front cameras outside pro modes read the
            // other ISO key. Other cases add no ISO.
            if (isProMode()) {
                params.addParameter("iso", String.valueOf(builder.get(CaptureRequestEx.HUAWEI_SENSOR_ISO_VALUE)));
            } else if (isFrontCamera) {
                params.addParameter("iso", String.valueOf(builder.get(CaptureRequestEx.HUAWEI_ISO)));
            }
            // Pro modes report the user's focus mode setting instead of the request's AF mode
            if (!isProMode() || !this.reportNames.containsKey("focusMode")) {
                // Removing the stored value means the loop below cannot add a second focusMode
                // outside pro modes.
                this.reportNames.remove("focusMode");
                params.addParameter("focusMode", convertAfMode(builder.get(CaptureRequest.CONTROL_AF_MODE)));
            }
            params.addParameter("meteringMode", convertMeteringMode(builder.get(CaptureRequestEx.HUAWEI_METERING_MODE)));
            Byte mirror = builder.get(CaptureRequestEx.HUAWEI_CAPTURE_MIRROR);
            // Mirror is reported only for the front camera.
            if (mirror != null && isFrontCamera) {
                params.addParameter("mirror", convertToOnOff(mirror));
            }
            Byte multiMode = builder.get(CaptureRequestEx.HUAWEI_LIGHT_PAINTING_MODE);
            // Always added, as "null" when the key is unset or the value is unknown.
            params.addParameter("lightPaintSubMode", convertLightPaintingMode(multiMode));
            // Flash is left out of the report for light painting sub-modes other than "light"; it is put back afterwards
            if (multiMode != null && multiMode.byteValue() != 3) {
                // Keeps the removed value so it can be put back after the settings loop.
                removedFlash = this.reportNames.remove("flash");
            }
            // Needs characteristics from an earlier characteristics event.
            float zoomRatio = CameraUtil.calcZoomRatio(builder.get(CaptureRequest.SCALER_CROP_REGION), this.characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));
            // Round the zoom ratio to the nearest half step
            float f = (float) Math.round(zoomRatio);
            // Only the fraction decides a half step. For 2.3 the fraction 0.3 gives 2.5, for 2.8
            // rounding gives 3.0, for 2.2 it gives 2.0, and an exact 2.25 is not above 0.25, so it
            // gives 2.0.
            float remainder = (float) (((double) zoomRatio) - ((double) ((int) zoomRatio)));
            if (((double) remainder) > 0.25d && ((double) remainder) < 0.75d) {
                f = ((float) ((int) zoomRatio)) + 0.5f;
            }
            params.addParameter("zoomRatio", String.valueOf(f));
        }
        // Stored settings are added after the request values, in the map's insertion order.
        for (Map.Entry<String, String> entry : this.reportNames.entrySet()) {
            params.addParameter(entry.getKey(), entry.getValue());
        }
        if (removedFlash != null) {
            // Puts the flash setting back so later captures in other sub-modes still report it.
            this.reportNames.put("flash", removedFlash);
        }
        params.addParameter("touchFocusTimes", String.valueOf(this.touchFocusTimesBeforeCapture));
        // Resets the count, so each capture reports only the touches made since the previous one.
        this.touchFocusTimesBeforeCapture = 0;
        // Calendar field 11 is HOUR_OF_DAY, so this adds the local hour from 0 to 23.
        params.addParameter("time", String.valueOf(Calendar.getInstance().get(11)));
    }

    /**
     * Turns the request AF mode into a label. Codes 3 and 4 share one label, as do 0 and 5, and
     * null or unlisted codes give "null".
     */
    private String convertAfMode(Integer afMode) {
        if (afMode == null) {
            return "null";
        }
        switch (afMode.intValue()) {
            case 1:
                return "auto";
            case 3:
            case 4:
                return "continuous-picture";
            case 0:
            case 5:
                return "manual";
            default:
                return "null";
        }
    }

    /**
     * Turns the AWB mode into a label, used only when no manual white balance value is set. Null
     * and unlisted codes give "null".
     */
    private String convertAwbMode(Integer awbMode) {
        if (awbMode == null) {
            return "null";
        }
        switch (awbMode.intValue()) {
            case 1:
                return "auto";
            case 2:
                return "incandescent";
            case 3:
                return "fluorescent";
            case 5:
                return "daylight";
            case 6:
                return "cloudy-daylight";
            default:
                return "null";
        }
    }

    /**
     * Turns the metering mode byte into a label. Codes other than 0, 2 and 3, including 1, give
     * "null".
     */
    private String convertMeteringMode(Byte meteringMode) {
        if (meteringMode == null) {
            return "null";
        }
        switch (meteringMode.byteValue()) {
            case 0:
                return "matrix";
            case 2:
                return "center-weighted";
            case 3:
                return "spot";
            default:
                return "null";
        }
    }

    /**
     * Zero gives "off" and any other value gives "on".
     */
    private String convertToOnOff(Byte mirror) {
        if (mirror == null) {
            return "null";
        }
        return mirror.byteValue() == 0 ? "off" : "on";
    }

    /**
     * Turns the filter byte into a name. Any unlisted code gives "null", which
     * processCaptureParameter treats as a filter for filterLevel.
     */
    private String convertFilter(Byte filter) {
        if (filter == null) {
            return "null";
        }
        switch (filter.byteValue()) {
            case 0:
                return "Original";
            case 3:
                return "Nostalgia";
            case 4:
                return "Valencia";
            case 6:
                return "Dawn";
            case 8:
                return "Halo";
            case 13:
                return "Blue";
            case 15:
                return "Sentimental";
            case 18:
                return "Mono";
            case 19:
                return "Impact";
            case 20:
                return "ND";
            default:
                return "null";
        }
    }

    /**
     * Turns the light painting sub-mode into a label. Code 3 ("light") is the one sub-mode that
     * keeps flash in capture reports.
     */
    private String convertLightPaintingMode(Byte multiMode) {
        if (multiMode == null) {
            return "null";
        }
        switch (multiMode.byteValue()) {
            case 2:
                return "car";
            case 3:
                return "light";
            case 4:
                return "water";
            case 5:
                return "star";
            default:
                return "null";
        }
    }

    /**
     * Hooks the capture and post-capture callbacks into the newly attached mode's flow.
     */
    public void attach(Mode mode) {
        super.attach(mode);
        mode.getCaptureFlow().addCaptureProcessCallback(this.captureProcessCallback);
        mode.getCaptureFlow().addPostCaptureHandler(this.capturePostCaptureHandler);
        // The record state callback is added only for VideoFlow flows.
        if (mode.getCaptureFlow() instanceof VideoFlow) {
            ((VideoFlow) mode.getCaptureFlow()).addRecordStateCallback(this.reportRecordStateCallback);
        }
    }

    /**
     * Unhooks the capture callbacks and clears stored settings, so settings recorded in one mode
     * are not reported with captures in the next.
     */
    public void detach() {
        this.mode.getCaptureFlow().removeCaptureProcessCallback(this.captureProcessCallback);
        this.mode.getCaptureFlow().removePostCaptureHandler(this.capturePostCaptureHandler);
        this.reportNames.clear();
        super.detach();
    }

    /**
     * Undoes the registrations made in init, using the same "all_menu_configuration" tag for the
     * menu listener.
     */
    public void destroy() {
        this.bus.unregister(this);
        if (this.menuConfigurationService != null) {
            this.menuConfigurationService.removeMenuConfigurationListener(this.menuConfigurationListener, "all_menu_configuration");
        }
        FocusService focusService = this.platformService.getService(FocusService.class);
        if (focusService != null) {
            focusService.removeStateCallback(this.focusStateCallback);
        }
        UserActionService userActionService = this.platformService.getService(UserActionService.class);
        if (userActionService != null) {
            userActionService.removeCallback(userActionCallback);
        }
        BlackScreenService blackScreenService = this.platformService.getService(BlackScreenService.class);
        if (blackScreenService != null) {
            blackScreenService.removeCallback(blackScreenStateCallback);
        }
        this.platformService.getService(ActivityLifeCycleService.class).removeCallback(activityLifeCycleCallback);
        super.destroy();
    }

    /**
     * Registers for bus events and every available service, then reports how the camera was
     * entered.
     */
    public void init(CameraEnvironment environment) {
        super.init(environment);
        this.bus.register(this);
        if (this.menuConfigurationService != null) {
            this.menuConfigurationService.addMenuConfigurationListener(this.menuConfigurationListener, "all_menu_configuration");
        }
        FocusService focusService = this.platformService.getService(FocusService.class);
        if (focusService != null) {
            focusService.addStateCallback(this.focusStateCallback);
        }
        UserActionService userActionService = this.platformService.getService(UserActionService.class);
        if (userActionService != null) {
            userActionService.addCallback(userActionCallback);
        }
        BlackScreenService blackScreenService = this.platformService.getService(BlackScreenService.class);
        if (blackScreenService != null) {
            blackScreenService.addCallback(blackScreenStateCallback);
        }
        ActivityLifeCycleService activityLifeService = this.platformService.getService(ActivityLifeCycleService.class);
        if (activityLifeService != null) {
            activityLifeService.addCallback(activityLifeCycleCallback);
        }
        int type = ActivityUtil.getCameraEntryType((Activity) this.context);
        // A rapid-capture start takes precedence over the entry type from ActivityUtil.
        if (Util.isStartingFromRapid() || Util.isStartingFromRapidStartOnly() || ((Activity) this.context).getIntent().getBooleanExtra("isStartingFromRapid", false)) {
            ReporterWrap.atCameraEntryFrom("rapidcapture", ((Activity) this.context).getCallingPackage());
        } else if ((type & 15) != 0) {
            ReporterWrap.atCameraEntryFrom("thirdparty", ((Activity) this.context).getCallingPackage());
        } else if (16 == type) {
            ReporterWrap.atCameraEntryFrom("launcher", "");
        } else if (32 == type) {
            ReporterWrap.atCameraEntryFrom("lockscreen", "");
        }
    }

    /**
     * Always stores the latest characteristics for zoom calculation. A camera switch is reported
     * only when the id changes.
     */
    @Subscribe
    public void onCameraCharacteristics(CameraEvent.CameraCharacteristicsChanged characteristicsChanged) {
        if (characteristicsChanged != null) {
            int id = CameraUtil.getCameraID(characteristicsChanged.characteristics);
            this.characteristics = characteristicsChanged.characteristics;
            if (id != this.cameraId) {
                ReporterWrap.atCameraIdSwitch(id);
                this.cameraId = id;
            }
        }
    }

    /**
     * Reports a zoom only when its trigger type differs from the last one reported. For example, a
     * run of events with the same trigger reports once until a different trigger arrives.
     */
    @Subscribe
    public void onZoomRatioChanged(GlobalChangeEvent.ZoomRatioChanged zoomRatioChanged) {
        if (zoomRatioChanged != null && zoomRatioChanged.triggerType != null && !zoomRatioChanged.triggerType.equals(this.lastZoomType)) {
            ReporterWrap.atZoom(zoomRatioChanged.triggerType, simplifiedModeName);
            this.lastZoomType = zoomRatioChanged.triggerType;
        }
    }
}
