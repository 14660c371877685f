/*
 * Builds a professional camera menu and applies its choices to the camera. After the camera opens,
 * sensor ranges filter fixed tables of ISO, shutter, metering, white-balance, EV and focus choices
 * into sub-menus under one root menu, and each selection is written to both the preview and
 * capture request flows. On attach, persisted choices are reapplied, preview callbacks show live
 * ISO and shutter figures while on AUTO and drive an exposure tip button, and capture handlers
 * pass lock states along and run a long-exposure ring. Lock requests go through a per-menu
 * runnable map, and locks are released after every capture and on detach.
 */
package com.huawei.camera2.function.pro;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.Range;
import android.util.Rational;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.OptionConfigurationBuilder;
import com.huawei.camera2.api.internal.VideoFlow;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.service.DotsService;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.platform.service.MeteringService;
import com.huawei.camera2.api.platform.service.ProFunctionExecutor;
import com.huawei.camera2.api.platform.service.ProFunctionService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.platform.service.ZoomService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionData;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.constant.LockStatus;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.ui.element.DialogRotate;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.DialogUtil;
import com.huawei.camera2.utils.HandlerThreadUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;
import com.huawei.camera2ex.CaptureResultEx;
import com.squareup.otto.Subscribe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.osgi.framework.BundleContext;

/**
 * Plugin function for the pro camera mode; when isNormalMode is true it still builds and refreshes
 * the menus but skips the camera writes, focus hooks, exposure hints and lock handling guarded by
 * !isNormalMode.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings({"URF_UNREAD_FIELD", "UWF_UNWRITTEN_FIELD", "NP_UNWRITTEN_FIELD",
    "SIC_INNER_SHOULD_BE_STATIC_ANON", "UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR"})
public class ProFunctionExtension extends FunctionBase {
    // Menu values shown on the ISO scale: "AUTO" followed by every entry of isoNamesSupported that
    // lies inside isoRange, filled by initIsoName.
    String[] isoNames;
    // Fixed candidate ISO labels; each is parsed as an integer and compared against the device
    // range.
    String[] isoNamesSupported;
    // Shutter menu values: "AUTO" plus the keys of EXPOSURE_TIME_SUPPORTED_MAP whose microsecond
    // value fits exposureTimeRange.
    String[] exposureTimeNames;
    String[] exposureTimeNamesSupported;
    // Metering keys the device reports, in METERING_SUPPORTED_MAP order; index 0 is the default
    // and the value restored by the dialog.
    String[] meteringNames;
    String[] meteringTitles;
    String[] meteringNamesSupported;
    // EV labels generated by initEvName from evRange in thirds, with exact zero written as "0".
    String[] evNames;
    // White-balance keys kept from AWB_SUPPORTED_MAP; "0" stands for the manual slider entry
    // rather than a camera AWB mode.
    String[] awbNames;
    String[] awbNamesSupported;
    String[] awbTitles;
    String[] afNames;
    String[] afValues;
    // Per-option lock states handed to the menus; index order matches afNames, awbNames and
    // evNames respectively.
    LockStatus[] afLockStatus;
    LockStatus[] awbLockStatus;
    LockStatus[] evLockStatus;
    // Third-level menus per WB option; only the manual entry points at mwbOptionConfiguration, all
    // others are null.
    MenuConfiguration[] awbLevel3OptionConfigurations;
    private MenuConfiguration[] afNextLevelConfigurations;
    Drawable[] meteringProLevel2IconsNormal;
    Drawable[] meteringProLevel2IconsSelected;
    Drawable[] awbProLevel2IconsNormal;
    Drawable[] awbProLevel2IconsSelected;
    Drawable[] meteringTitleIconsNormal;
    Drawable[] meteringTitleIconsSelected;
    Drawable[] awbTitleIconsNormal;
    Drawable[] awbTitleIconsSelected;
    // Raw device ranges read in initCapbility; isAvailable requires each of these (except
    // meteringRange's contents) to be non-null.
    int[] isoRange;
    int[] exposureTimeRange;
    byte[] meteringRange;
    int[] awbRange;
    Range<Integer> evRange;
    int[] wbRange;
    // Device flag for exposure hints; attach turns the hint on only when this equals 1, and a
    // missing key is stored as 0.
    byte exposureHintSupported;
    // Sub-menus built in initOptionConfiguration; they stay null until onCameraOpened finds the
    // camera available, and attach dereferences them.
    OptionConfiguration meteringOptionConfiguration;
    OptionConfiguration isoOptionConfiguration;
    OptionConfiguration exposureTimeOptionConfiguration;
    OptionConfiguration evOptionConfiguration;
    OptionConfiguration afOptionConfiguration;
    OptionConfiguration wbOptionConfiguration;
    // Root pro menu whose options open the sub-menus above; its value change triggers lock
    // handling.
    OptionConfiguration rootOptionConfiguration;

    private static final String TAG = "ProFunctionExtension";

    // Keys are shutter labels, values are exposure times in microseconds; LinkedHashMap keeps
    // insertion order so the menu lists them from shortest to longest.
    private static final LinkedHashMap<String, Integer> EXPOSURE_TIME_SUPPORTED_MAP;
    // Same keys as EXPOSURE_TIME_SUPPORTED_MAP, holding the exact time in seconds as a fraction;
    // setExposureTime looks a label up in both maps.
    private static final LinkedHashMap<String, Rational> EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP;

    // Each value holds four drawable ids in the order title normal, title selected, level-2
    // normal, level-2 selected, as indexed in the icon initialisers.
    private static final LinkedHashMap<String, int[]> METERING_SUPPORTED_MAP;
    private static final LinkedHashMap<String, int[]> AWB_SUPPORTED_MAP;

    // These strings match the third OptionData argument used for each root entry and are the keys
    // of lockMap.
    private static final String LOCK_AE_MENU_KEY = "EV";
    private static final String LOCK_AF_MENU_KEY = "AF";
    private static final String LOCK_WB_MENU_KEY = "WB";
    private static final String LOCK_METERING_MENU_KEY = "metering";
    private static final String LOCK_ISO_MENU_KEY = "ISO";
    private static final String LOCK_EXPOSURE_TIME_MENU_KEY = "S";

    // Sentinel menu value meaning automatic; setIsoValue and setExposureTime send 0 for it.
    private static final String EXPOSURE_AUTO_PARAM = "AUTO";
    private static final String AF_S_PARAM = "AF-S";
    private static final String AF_C_PARAM = "AF-C";
    private static final String AF_MF_PARAM = "MF";

    // The manual-focus slider runs 0 to 1000 in steps of 1 and is mapped linearly onto the lens
    // focus range.
    private static final int MF_OPTION_MENU_PROGRESS_MIN = 0;
    private static final int MF_OPTION_MENU_PROGRESS_MAX = 1000;
    private static final int MF_OPTION_MENU_PROGRESS_STEP = 1;

    // AWB_MANUAL marks the manual-temperature entry; AWB_AUTO is also the default WB menu value
    // and the mode sent when manual is chosen.
    private static final int AWB_MANUAL = 0;
    private static final int AWB_AUTO = 1;

    // initEvName alternates these steps as 0.3, 0.4, 0.3 so that every three steps add exactly
    // 1.0.
    private static final float PRO_EV_STEP_0POINT4 = 0.4F;
    private static final float PRO_EV_STEP_0POINT3 = 0.3F;

    // Display time in milliseconds passed to the tip service for lock prompts.
    private static final int DIALOG_DISMISS_TIMER = 2000;

    // Converts SENSOR_EXPOSURE_TIME nanoseconds to seconds in reducingExposureTime.
    private static final long NANO_SECONDS_PER_SECOND = 1000000000;
    // Divides a microsecond map value to get seconds for the shutter ring, e.g. 2000000 becomes
    // 2.0.
    private static final float SECOND_TO_MICROSECOND = 1000000.0f;
    // Added before truncation so the shown denominator is rounded to nearest.
    private static final double PRE_CALCULATE_DOUBLE_HALF = 0.5d;

    // Number of preview frames the exposure hint callback ignores after attach before judging
    // brightness.
    private static final int FPS = 5;

    // Exposure classes set by the hint callback; the value is also sent as "exposureCondition" and
    // picks the restore dialog message.
    private static final int EXPOSURE_STATE_NORMAL = 0;
    private static final int EXPOSURE_STATE_OVER = 1;
    private static final int EXPOSURE_STATE_UNDER = 2;

    // each row: range start, range end, ISO value shown for that range
    private final int[][] isoConvertTable = new int[][] { { 44, 56, 50 }, { 56, 71, 64 }, { 71, 89, 80 },
        { 89, 112, 100 }, { 112, 141, 125 }, { 141, 178, 160 }, { 178, 224, 200 }, { 224, 282, 250 },
        { 282, 356, 320 }, { 356, 449, 400 }, { 449, 565, 500 }, { 565, 712, 640 }, { 712, 890, 800 },
        { 890, 1122, 1000 }, { 1122, 1414, 1250 }, { 1414, 1782, 1600 }, { 1782, 2245, 2000 },
        { 2245, 2828, 2500 }, { 2828, 3564, 3200 }, { 3564, 4490, 4000 }, { 4490, 5657, 5000 },
        { 5657, 7127, 6400 }, { 7127, 8909, 8000 } };

    private DotsService dotsService;

    private ZoomService zoomService;

    private TipsPlatformService tipService;
    private TipConfiguration tipToastConfiguration;

    private FocusService focusService;

    private MeteringService meteringService;

    private int[] proModeFunctionTypes;

    private RangeConfiguration mfConfiguration;
    private MenuConfiguration mwbOptionConfiguration;

    // Last LENS_FOCUS_DISTANCE seen in preview; AF lock pins the lens to this value.
    private float currentFocusDistance;
    // Lens minimum focus distance from the characteristics; both slider conversions scale by it.
    private float minFocusDistance;
    // Slider position last sent or received; compared in the slider listener so a value pushed
    // from the focus callback is not sent back to the lens.
    private int currentMfProgress;

    private boolean isNormalMode;

    // True while a manual-shutter capture is running; onBackPressed consumes back presses while it
    // is set.
    private boolean exposureCapturing = false;
    // Set when a capture starts on a VideoFlow; the exposure hint callback hides the tip button
    // while it is set.
    private boolean isVideoRecording = false;

    // The ProFunctionService instance cast to its state callback; told of every focus mode change
    // in setAfMode.
    private ProFunctionService.StateCallback defaultProFunctionService;

    // Handler on the shared HandlerThreadUtil looper, created in attach; callback registration
    // runnables are posted to it.
    private Handler handler;
    private Mode.CaptureFlow.PreCaptureHandler preCaptureHandler;
    private Mode.CaptureFlow.PostCaptureHandler captureHandler;
    private Runnable addIsoAndExposureTimeCallback;
    private Runnable addExposureHintCallback;
    private CameraCaptureSession.CaptureCallback isoCallback;
    private CameraCaptureSession.CaptureCallback exposureTimeCallback;
    private CameraCaptureSession.CaptureCallback exposureHintCallback;
    private ProExposureTipButton exposureTipButton;
    // Counts preview results since the last detach; the hint callback waits until it exceeds FPS.
    private int previewFrameCount = 0;
    // Guarded by synchronizing on this instance, shared between the preview callback thread and
    // the tip button click listener.
    private int currentExposureState = 0;
    private ImageView longExposureCircle;
    private ProShutterButtonCircleDrawable shutterDrawable;
    private Drawable minDrawable;
    private Drawable maxDrawable;
    private ProModeTipsView tipsView;
    private final CameraCaptureProcessCallback captureStateCallback;
    // Maps a root menu key to the runnable to run for each lock status of that menu's selected
    // option.
    private ArrayMap<String, ArrayMap<LockStatus, Runnable>> lockMap;
    // Reports the current AF mode to other users of ProFunctionService once bound in attach.
    private ProFunctionExecutor proFunctionExecutor;

    // Lock flags copied into every capture by the pre-capture handler; setAELock and setAWBLock
    // set them even when no mode is attached.
    private boolean isAeLocked;
    private boolean isAwbLocked;
    private boolean isAfLocked;
    // Current AF mode and metering key as last applied; the metering-separate callback restores
    // the menus from them.
    private String currentAfMode;
    private String currentMeteringMode;

    private UserActionService.Callback userActionCallback;
    private Dialog restoreDialog;
    private DialogRotate mDialogRotate;

    private FocusService.FocusStateCallback focusStateCallback;

    static {
        // Fills the lookup tables once per class; map order defines the menu order and the first
        // supported entry.
        EXPOSURE_TIME_SUPPORTED_MAP = new LinkedHashMap<String, Integer>();
        // The float division keeps the fractional value before truncation, e.g. 1000000 / 6400f is
        // 156.25 and is stored as 156.
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/8000", (int) (1000000 / 8000f));
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/6400", (int) (1000000 / 6400f));
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/5000", (int) (1000000 / 5000f));
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/4000", (int) (1000000 / 4000f));
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/3200", (int) (1000000 / 3200f));
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/2500", (int) (1000000 / 2500f));
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/2000", (int) (1000000 / 2000f));
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/1600", (int) (1000000 / 1600f));
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/1250", (int) (1000000 / 1250f));
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/1000", 1000000 / 1000);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/800", 1000000 / 800);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/640", 1000000 / 640);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/500", 1000000 / 500);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/400", 1000000 / 400);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/320", 1000000 / 320);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/250", 1000000 / 250);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/200", 1000000 / 200);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/160", 1000000 / 160);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/125", 1000000 / 125);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/100", 1000000 / 100);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/80", 1000000 / 80);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/60", 1000000 / 60);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/50", 1000000 / 50);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/40", 1000000 / 40);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/30", 1000000 / 30);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/20", 1000000 / 20);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/15", 1000000 / 15);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/10", 1000000 / 10);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/8", 1000000 / 8);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/6", 1000000 / 6);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/5", 1000000 / 5);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1/4", 1000000 / 4);
        // From here the keys are decimal seconds, stored as whole microseconds, e.g. "0.3" is
        // 300000.
        EXPOSURE_TIME_SUPPORTED_MAP.put("0.3", 300000);
        EXPOSURE_TIME_SUPPORTED_MAP.put("0.4", 400000);
        EXPOSURE_TIME_SUPPORTED_MAP.put("0.5", 500000);
        EXPOSURE_TIME_SUPPORTED_MAP.put("0.6", 600000);
        EXPOSURE_TIME_SUPPORTED_MAP.put("0.8", 800000);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1", 1000000);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1.3", 1300000);
        EXPOSURE_TIME_SUPPORTED_MAP.put("1.6", 1600000);
        EXPOSURE_TIME_SUPPORTED_MAP.put("2", 2000000);
        EXPOSURE_TIME_SUPPORTED_MAP.put("2.5", 2500000);
        EXPOSURE_TIME_SUPPORTED_MAP.put("3.2", 3200000);
        EXPOSURE_TIME_SUPPORTED_MAP.put("4", 4000000);
        EXPOSURE_TIME_SUPPORTED_MAP.put("5", 5000000);
        EXPOSURE_TIME_SUPPORTED_MAP.put("6", 6000000);
        EXPOSURE_TIME_SUPPORTED_MAP.put("8", 8000000);
        EXPOSURE_TIME_SUPPORTED_MAP.put("10", 10000000);
        EXPOSURE_TIME_SUPPORTED_MAP.put("13", 13000000);
        EXPOSURE_TIME_SUPPORTED_MAP.put("15", 15000000);
        EXPOSURE_TIME_SUPPORTED_MAP.put("20", 20000000);
        EXPOSURE_TIME_SUPPORTED_MAP.put("25", 25000000);
        EXPOSURE_TIME_SUPPORTED_MAP.put("30", 30000000);

        // Every key here must also exist in EXPOSURE_TIME_SUPPORTED_MAP, since setExposureTime
        // reads both for the same label.
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP = new LinkedHashMap<String, Rational>();
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/8000", new Rational(1, 8000));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/6400", new Rational(1, 6400));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/5000", new Rational(1, 5000));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/4000", new Rational(1, 4000));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/3200", new Rational(1, 3200));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/2500", new Rational(1, 2500));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/2000", new Rational(1, 2000));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/1600", new Rational(1, 1600));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/1250", new Rational(1, 1250));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/1000", new Rational(1, 1000));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/800", new Rational(1, 800));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/640", new Rational(1, 640));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/500", new Rational(1, 500));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/400", new Rational(1, 400));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/320", new Rational(1, 320));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/250", new Rational(1, 250));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/200", new Rational(1, 200));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/160", new Rational(1, 160));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/125", new Rational(1, 125));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/100", new Rational(1, 100));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/80", new Rational(1, 80));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/60", new Rational(1, 60));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/50", new Rational(1, 50));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/40", new Rational(1, 40));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/30", new Rational(1, 30));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/20", new Rational(1, 20));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/15", new Rational(1, 15));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/10", new Rational(1, 10));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/8", new Rational(1, 8));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/6", new Rational(1, 6));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/5", new Rational(1, 5));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1/4", new Rational(1, 4));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("0.3", new Rational(3, 10));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("0.4", new Rational(4, 10));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("0.5", new Rational(5, 10));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("0.6", new Rational(6, 10));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("0.8", new Rational(8, 10));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1", new Rational(1, 1));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1.3", new Rational(13, 10));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("1.6", new Rational(16, 10));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("2", new Rational(2, 1));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("2.5", new Rational(25, 10));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("3.2", new Rational(32, 10));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("4", new Rational(4, 1));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("5", new Rational(5, 1));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("6", new Rational(6, 1));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("8", new Rational(8, 1));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("10", new Rational(10, 1));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("13", new Rational(13, 1));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("15", new Rational(15, 1));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("20", new Rational(20, 1));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("25", new Rational(25, 1));
        EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.put("30", new Rational(30, 1));

        // Keys are the metering byte values as strings; initMeteringName keeps only those the
        // device lists in meteringRange.
        METERING_SUPPORTED_MAP = new LinkedHashMap<String, int[]>();
        METERING_SUPPORTED_MAP.put(String.valueOf(0), new int[] {
            R.drawable.ic_camera_measure_square, R.drawable.ic_camera_measure_square_selected,
            R.drawable.ic_camera_measure_square, R.drawable.ic_camera_measure_square_selected });
        METERING_SUPPORTED_MAP.put(String.valueOf(2), new int[] {
            R.drawable.ic_camera_measure_center, R.drawable.ic_camera_measure_center_selected,
            R.drawable.ic_camera_measure_center, R.drawable.ic_camera_measure_center_selected });
        METERING_SUPPORTED_MAP.put(String.valueOf(3), new int[] {
            R.drawable.ic_camera_measure_point, R.drawable.ic_camera_measure_point_selected,
            R.drawable.ic_camera_measure_point, R.drawable.ic_camera_measure_point_selected });

        // Keys are standard CameraCharacteristics AWB mode values plus AWB_MANUAL; initAwbName
        // keeps keys found in the device's available AWB modes.
        AWB_SUPPORTED_MAP = new LinkedHashMap<String, int[]>();
        AWB_SUPPORTED_MAP.put(String.valueOf(CameraCharacteristics.CONTROL_AWB_MODE_AUTO), new int[] {
            R.drawable.ic_camera_wb_auto, R.drawable.ic_camera_wb_auto_active, R.drawable.ic_camera_wb_auto,
            R.drawable.ic_camera_wb_auto_selected });
        AWB_SUPPORTED_MAP.put(String.valueOf(CameraCharacteristics.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT), new int[] {
            R.drawable.ic_camera_wb_cloudy, R.drawable.ic_camera_wb_cloudy_active, R.drawable.ic_camera_wb_cloudy,
            R.drawable.ic_camera_wb_cloudy_selected });
        AWB_SUPPORTED_MAP.put(String.valueOf(CameraCharacteristics.CONTROL_AWB_MODE_FLUORESCENT), new int[] {
            R.drawable.ic_camera_wb_fluorescent, R.drawable.ic_camera_wb_fluorescent_active,
            R.drawable.ic_camera_wb_fluorescent, R.drawable.ic_camera_wb_fluorescent_selected });
        AWB_SUPPORTED_MAP.put(String.valueOf(CameraCharacteristics.CONTROL_AWB_MODE_INCANDESCENT), new int[] {
            R.drawable.ic_camera_wb_filament, R.drawable.ic_camera_wb_filament_active,
            R.drawable.ic_camera_wb_filament, R.drawable.ic_camera_wb_filament_selected });
        AWB_SUPPORTED_MAP.put(String.valueOf(CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT), new int[] {
            R.drawable.ic_camera_wb_sunny, R.drawable.ic_camera_wb_sunny_active,
            R.drawable.ic_camera_wb_sunny, R.drawable.ic_camera_wb_sunny_selected });
        // AWB_MANUAL is 0, which is also the value of CONTROL_AWB_MODE_OFF, so this entry survives
        // filtering only when the device lists that mode.
        AWB_SUPPORTED_MAP.put(String.valueOf(AWB_MANUAL), new int[] {
            R.drawable.ic_camera_wb_colourtemperature, R.drawable.ic_camera_wb_colourtemperature_active,
            R.drawable.ic_camera_wb_colourtemperature, R.drawable.ic_camera_wb_colourtemperature_selected });
    }

    // Wires every callback up front so attach and the menus can register them;
    // proModeFunctionTypes lists which sub-menus appear in the root menu and in what order.
    public ProFunctionExtension(BundleContext context, FunctionConfiguration functionConfiguration,
        int[] proModeFunctionTypes, boolean isNormalMode) {
        super(context, functionConfiguration);

        this.lockMap = new ArrayMap<String, ArrayMap<LockStatus, Runnable>>();

        // Answers other components asking for the focus mode; returns null when currentAfMode is
        // unset or not one of the three known labels.
        this.proFunctionExecutor = new ProFunctionExecutor() {
            @Override
            public ProFunctionService.ProFocusMode getFocusMode() {
                ProFunctionService.ProFocusMode proFocusMode = null;
                if (AF_S_PARAM.equals(currentAfMode)) {
                    proFocusMode = ProFunctionService.ProFocusMode.AF_S;
                } else if (AF_C_PARAM.equals(currentAfMode)) {
                    proFocusMode = ProFunctionService.ProFocusMode.AF_C;
                } else if (AF_MF_PARAM.equals(currentAfMode)) {
                    proFocusMode = ProFunctionService.ProFocusMode.MF;
                }
                return proFocusMode;
            }
        };

        // Reacts to focus service events; only metering-separate and manual distance changes do
        // work here.
        this.focusStateCallback = new FocusService.FocusStateCallback() {
            @Override
            public void onStart(Point point, boolean isSmoothEnabled) {
            }

            @Override
            public void onEnterMeteringSeparate(boolean status) {
                // On entering separate metering, focus is forced to AF-S and metering to the value
                // 3, with both menus disabled; the saved currentAfMode is not changed here, so the
                // other branch can restore it.
                if (status) {
                    setUnlockStatus();
                    afOptionConfiguration.setValue(AF_S_PARAM, false);
                    afOptionConfiguration.setRemark(AF_S_PARAM);
                    afOptionConfiguration.setEnable(false, true);
                    afOptionConfiguration.updateSelection(true);
                    // metering go to spot
                    meteringOptionConfiguration.setValue(String.valueOf(3), false);
                    meteringOptionConfiguration.setEnable(false, true);
                    meteringOptionConfiguration.updateSelection(true);

                    // Written directly instead of through setMeteringValue, which would overwrite
                    // currentMeteringMode that the leaving branch restores from.
                    mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_METERING_MODE, (byte) 3);
                    mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_METERING_MODE, (byte) 3);
                    mode.getPreviewFlow().capture(null);
                } else {
                    // Leaving separate metering re-enables both menus and reapplies the saved AF
                    // and metering choices.
                    afOptionConfiguration.setValue(currentAfMode, false);
                    afOptionConfiguration.setRemark(currentAfMode);
                    afOptionConfiguration.setEnable(true, false);
                    afOptionConfiguration.updateSelection(true);
                    // metering go back
                    meteringOptionConfiguration.setValue(currentMeteringMode, false);
                    meteringOptionConfiguration.setEnable(true, false);
                    meteringOptionConfiguration.updateSelection(true);
                    setMeteringValue(currentMeteringMode);
                }
            }

            @Override
            public void onUnLocked() {
            }

            @Override
            public void onManualFocusDistanceChanged(float focusDistance) {
                // Only mirrored to the slider in MF mode; e.g. with minFocusDistance 10 and
                // distance 2.5 the progress becomes 750.
                if (AF_MF_PARAM.equals(currentAfMode)) {
                    // Stored before setting the slider so its listener sees an equal progress and
                    // does not send the distance back to the lens.
                    currentMfProgress = focusDistanceToProgress(focusDistance);
                    Log.d(TAG, "on focus distance changed: " + focusDistance + " => " + currentMfProgress);
                    mfConfiguration.setValue(String.valueOf(currentMfProgress), false);
                    mfConfiguration.update();
                }
            }

            @Override
            public void onFocusModeChanged(FocusService.FocusMode focusMode) {
            }

            @Override
            public boolean onFocused(boolean locked, boolean focused) {
                return false;
            }
        };

        // Shows the live ISO as the menu remark while the ISO menu is on AUTO; manual ISO keeps
        // the chosen label.
        this.isoCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                String isoParam = isoOptionConfiguration.getValue();
                if (!EXPOSURE_AUTO_PARAM.equals(isoParam)) {
                    return;
                }
                // Sensor ISO reported in the result; a missing value leaves the remark as it was.
                Integer isoValue = result.get(CaptureResultEx.HUAWEI_ISO_STATE);
                if (isoValue != null) {
                    int tmp = isoValue;
                    String showResult = null;
                    // First row whose inclusive bounds contain the value wins, e.g. 90 falls in
                    // 89..112 and shows "100", while 56 matches the 44..56 row first and shows
                    // "50"; values outside 44..8909 match no row and change nothing.
                    for (int k = 0; k < isoConvertTable.length; k++) {
                        if (tmp < isoConvertTable[k][0]) {
                            continue;
                        } else if (tmp > isoConvertTable[k][1]) {
                            continue;
                        } else {
                            try {
                                showResult = Integer.toString(isoConvertTable[k][2]);
                            } catch (Exception e) {
                                showResult = null;
                                Log.e(TAG, "showIsoName to integer wrong.");
                            }
                            if (showResult != null) {
                                // Updates only when the label changes, so steady preview does not
                                // redraw the menu every frame.
                                if (!showResult.equals(isoOptionConfiguration.getRemark())) {
                                    isoOptionConfiguration.setRemark("" + isoConvertTable[k][2]);
                                    isoOptionConfiguration.update();
                                }
                            }
                            break;
                        }
                    }
                }
            }
        };

        // Judges preview brightness and shows the under- or over-exposure tip button; registered
        // only when the device supports exposure hints.
        this.exposureHintCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                // Counter is only reset in detach, so frames 1 to 5 after each attach are skipped.
                previewFrameCount++;
                // wait for preview stable
                if (previewFrameCount <= FPS) {
                    return;
                }
                // video recording, button not show
                if (isVideoRecording) {
                    if (exposureTipButton.getVisibility() == View.VISIBLE) {
                        ActivityUtil.runOnUiThread((Activity) ProFunctionExtension.this.context, new Runnable() {
                            @Override
                            public void run() {
                                exposureTipButton.hide(true);
                            }
                        });
                    }
                    return;
                }
                Integer lumination = null;
                // Locked so the click listener reads a currentExposureState consistent with the
                // icon being posted.
                synchronized (ProFunctionExtension.this) {
                    lumination = result.get(CaptureResultEx.HUAWEI_FRAME_LUMINATION);
                    if (lumination != null) {
                        // Brightness thresholds: below 25 shows the underexposure icon, above 100
                        // the overexposure icon, and 25 to 100 hides the button.
                        if (lumination < 25) { // under exposure, means lumination less than 25
                            currentExposureState = EXPOSURE_STATE_UNDER;
                            ActivityUtil.runOnUiThread((Activity) ProFunctionExtension.this.context, new Runnable() {
                                @Override
                                public void run() {
                                    exposureTipButton.setImageResource(R.drawable.ic_pro_underexposure);
                                    exposureTipButton.setContentDescription(ProFunctionExtension.this.context
                                        .getString(R.string.accessibility_pro_underexposure));
                                    if (exposureTipButton.getVisibility() != View.VISIBLE) {
                                        exposureTipButton.show(true);
                                    }
                                }
                            });
                        } else if (lumination > 100) { // over exposure, means lumination large than 100
                            currentExposureState = EXPOSURE_STATE_OVER;
                            ActivityUtil.runOnUiThread((Activity) ProFunctionExtension.this.context, new Runnable() {
                                @Override
                                public void run() {
                                    exposureTipButton.setImageResource(R.drawable.ic_pro_overexposure);
                                    exposureTipButton.setContentDescription(ProFunctionExtension.this.context
                                        .getString(R.string.accessibility_pro_overexposure));
                                    if (exposureTipButton.getVisibility() != View.VISIBLE) {
                                        exposureTipButton.show(true);
                                    }
                                }
                            });
                        } else {
                            currentExposureState = EXPOSURE_STATE_NORMAL;
                            ActivityUtil.runOnUiThread((Activity) ProFunctionExtension.this.context, new Runnable() {
                                @Override
                                public void run() {
                                    exposureTipButton.hide(true);
                                }
                            });
                        }
                    }
                }
            }
        };

        // Shows the live shutter time as the remark while the shutter menu is on AUTO.
        this.exposureTimeCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                String exposureTimeParam = exposureTimeOptionConfiguration.getValue();
                if (!EXPOSURE_AUTO_PARAM.equals(exposureTimeParam)) {
                    return;
                }
                Long exposureTimeValue = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                if (exposureTimeValue != null) {
                    // Result is in nanoseconds, e.g. 10000000 becomes "1/100" in
                    // reducingExposureTime.
                    int exposureValue = (int) exposureTimeValue.longValue();
                    // Skips the update when the formatted label matches the current remark,
                    // avoiding a redraw per frame.
                    if (reducingExposureTime(exposureValue).equals(exposureTimeOptionConfiguration.getRemark())) {
                        return;
                    }
                    exposureTimeOptionConfiguration.setRemark(reducingExposureTime(exposureValue));
                    exposureTimeOptionConfiguration.update();
                }
            }
        };

        // Posted to the handler in attach (pro mode only) so the live readout callbacks and
        // capture handlers are added off the UI thread; does nothing once mode is null.
        this.addIsoAndExposureTimeCallback = new Runnable() {
            @Override
            public void run() {
                if (mode == null) {
                    return;
                }
                mode.getPreviewFlow().addCaptureCallback(exposureTimeCallback);
                mode.getPreviewFlow().addCaptureCallback(isoCallback);
                mode.getCaptureFlow().addPreCaptureHandler(preCaptureHandler);
                mode.getCaptureFlow().addPostCaptureHandler(captureHandler);
            }
        };

        // Posted in attach after the hint mode is switched on; same null guard as above.
        this.addExposureHintCallback = new Runnable() {
            @Override
            public void run() {
                if (mode == null) {
                    return;
                }
                mode.getPreviewFlow().addCaptureCallback(exposureHintCallback);
            }
        };

        // Runs before each capture with rank 55; it forwards lock and exposure state as capture
        // parameters and must call promise.done so the capture continues.
        this.preCaptureHandler = new Mode.CaptureFlow.PreCaptureHandler() {
            @Override
            public int getRank() {
                return 55;
            }

            @Override
            public void handle(CaptureParameter captureParameter, Promise promise) {
                // Values are passed as strings, e.g. "true" and "0" for a locked AE with normal
                // exposure.
                captureParameter.addParameter("autoExposureLock", String.valueOf(isAeLocked));
                captureParameter.addParameter("autoWhiteBalanceLock", String.valueOf(isAwbLocked));
                captureParameter.addParameter("continuousFocusLock", String.valueOf(isAfLocked));
                captureParameter.addParameter("exposureCondition", String.valueOf(currentExposureState));

                // A manual shutter time in pro mode starts the long-exposure ring and blocks back
                // presses until the post-capture handler clears the flag.
                if (!isNormalMode && shutterDrawable != null
                    && !EXPOSURE_AUTO_PARAM.equals(exposureTimeOptionConfiguration.getValue())) {
                    exposureCapturing = true;
                    ActivityUtil.runOnUiThread((Activity) ProFunctionExtension.this.context, new Runnable() {
                        @Override
                        public void run() {
                            longExposureCircle.setVisibility(View.VISIBLE);
                            // selected exposure time in seconds drives the shutter ring
                            shutterDrawable
                                .setCurrentExposureTime(EXPOSURE_TIME_SUPPORTED_MAP.get(
                                    exposureTimeOptionConfiguration.getValue())
                                    / SECOND_TO_MICROSECOND);
                            shutterDrawable.start();
                        }
                    });
                }
                // mark video recording so the exposure hint stays hidden
                if (mode.getCaptureFlow() instanceof VideoFlow) {
                    isVideoRecording = true;
                }
                promise.done();
            }
        };

        // Runs after capture data arrives; clears the long-exposure and recording flags so back
        // presses and exposure hints resume.
        this.captureHandler = new Mode.CaptureFlow.PostCaptureHandler() {
            @Override
            public int getRank() {
                return 55;
            }

            @Override
            public void handle(CaptureData captureData, Promise promise) {
                exposureCapturing = false;
                isVideoRecording = false;
                if (promise != null) {
                    promise.done();
                }
            }
        };

        // Listens for the end of each capture process; in pro mode every ending, whether
        // completed, failed or cancelled, releases all three locks.
        this.captureStateCallback = new CameraCaptureProcessCallback() {

            @Override
            public void onCaptureProcessFailed(CaptureFailure captureFailure) {
                // Failure and cancel also clear the capture flags, since the post-capture handler
                // may not run for these outcomes.
                exposureCapturing = false;
                isVideoRecording = false;
                if (!isNormalMode) {
                    unLockAll();
                }
            }

            @Override
            public void onCaptureProcessCompleted(CaptureParameter resuest, TotalCaptureResult result) {
                if (!isNormalMode) {
                    unLockAll();
                }
            }

            @Override
            public void onCaptureProcessCanceled() {
                exposureCapturing = false;
                isVideoRecording = false;
                if (!isNormalMode) {
                    unLockAll();
                }
            }
        };
        // Fixed ISO ladder that initIsoName filters by the device range.
        isoNamesSupported = new String[] { "50", "100", "125", "160", "200", "250", "320", "400", "500", "640",
            "800", "1000", "1250", "1600", "3200" };
        // Candidate lists come from the map keys so their order follows the static tables.
        exposureTimeNamesSupported = EXPOSURE_TIME_SUPPORTED_MAP.keySet()
            .toArray(new String[EXPOSURE_TIME_SUPPORTED_MAP.size()]);
        meteringNamesSupported = METERING_SUPPORTED_MAP.keySet().toArray(new String[METERING_SUPPORTED_MAP.size()]);
        awbNamesSupported = AWB_SUPPORTED_MAP.keySet().toArray(new String[AWB_SUPPORTED_MAP.size()]);
        // Copied so later changes to the caller's array do not change the root menu layout.
        this.proModeFunctionTypes = proModeFunctionTypes.clone();
        this.isNormalMode = isNormalMode;
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        Log.d(TAG, "ProFunctionExtension init");
        focusService = this.platformService.getService(FocusService.class);
        meteringService = this.platformService.getService(MeteringService.class);
        defaultProFunctionService = (ProFunctionService.StateCallback) this.platformService
            .getService(ProFunctionService.class);
        dotsService = (DotsService) this.platformService.getService(DotsService.class);
        zoomService = (ZoomService) this.platformService.getService(ZoomService.class);
        this.userActionCallback = (UserActionService.Callback) platformService.getService(UserActionService.class);

        // Creates the tip button and long-exposure ring, plus the slider end icons that
        // initFocusIconsByName later reads.
        initView();

        // Null in normal mode, so no tips view is created there.
        this.tipConfiguration = initTipConfiguration();
        // Separate toast-style tip used by showTips for lock prompts.
        this.tipToastConfiguration = getBaseTipConfigurationBuilder().tipShowType("tip_show_always")
            .tipToast();
        tipService = (TipsPlatformService) platformService.getService(TipsPlatformService.class);
    }

    // Reads the device ranges that isAvailable checks and initParams filters against; must run
    // before both.
    private void initCapbility(SilentCameraCharacteristics characteristics) {
        isoRange = characteristics.get(CameraCharacteristicsEx.HUAWEI_SENSOR_ISO_RANGE);
        exposureTimeRange = characteristics.get(CameraCharacteristicsEx.HUAWEI_SENSOR_EXPOSURETIME_RANGE);
        meteringRange = characteristics.get(CameraCharacteristicsEx.HUAWEI_AVAILABLE_METERING);
        awbRange = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        wbRange = characteristics.get(CameraCharacteristicsEx.HUAWEI_SENSOR_WB_RANGE);
        evRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);

        // A missing key is treated as unsupported (0) rather than failing.
        Byte bExposureHintSupported = characteristics.get(CameraCharacteristicsEx.HUAWEI_EXPOSURE_HINT_SUPPORTED);
        if (bExposureHintSupported == null) {
            Log.e(TAG, "exposureHintSupported is null");
            exposureHintSupported = 0;
        } else {
            exposureHintSupported = bExposureHintSupported.byteValue();
        }
        // Stored for the slider mapping in focusDistanceToProgress and progressToFocusDistance.
        minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        Log.d(TAG, "exposureHintSupported: " + exposureHintSupported);
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        Log.d(TAG, "ProFunctionExtension attach");
        // Makes the current AF mode available through ProFunctionService until detach unbinds it.
        this.platformService.bindExecutor(ProFunctionService.class, proFunctionExecutor);

        // A new handler per attach; detach clears its queued posts.
        handler = new Handler(HandlerThreadUtil.getLooper());
        mDialogRotate = new DialogRotate();

        // Registers with the event bus for orientation changes; detach unregisters.
        bus.register(this);

        if (!isNormalMode) {
            // Tracks the lens distance in every preview result so an AF-C lock can hold the
            // current focus.
            mode.getPreviewFlow().addCaptureCallback(new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                    TotalCaptureResult result) {
                    Float focusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
                    if (focusDistance != null) {
                        currentFocusDistance = focusDistance;
                    }
                }
            });

            // Hint mode is enabled and the button hidden before the callback is posted, so a tip
            // left from an earlier session does not stay on screen.
            if (exposureHintSupported == 1) {
                initExposureHint();
                // preview started, hide previous exposure hint
                ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
                    @Override
                    public void run() {
                        exposureTipButton.hide(true);
                    }
                });
                handler.post(addExposureHintCallback);
            } else {
                Log.d(TAG, "exposure hint supported: false");
            }
        }

        // refreshValue reloads the persisted choice before it is sent to the camera and drawn.
        meteringOptionConfiguration.refreshValue();
        if (!isNormalMode) {
            // Also sets the metering service mode and records currentMeteringMode.
            setMeteringValue(meteringOptionConfiguration.getValue());
        }
        meteringOptionConfiguration.setEnable(true, true);
        meteringOptionConfiguration.update();
        // setExposureTime start
        exposureTimeOptionConfiguration.refreshValue();
        // Manual choices show their own label as remark; AUTO leaves the remark to the live
        // readout callback.
        String exposureTimeParam = exposureTimeOptionConfiguration.getValue();
        if (!EXPOSURE_AUTO_PARAM.equals(exposureTimeParam)) {
            exposureTimeOptionConfiguration.setRemark(exposureTimeParam);
        }
        exposureTimeOptionConfiguration.update();
        if (!isNormalMode) {
            setExposureTime(exposureTimeParam);
        }
        // setExposureTime end

        // setIso start
        isoOptionConfiguration.refreshValue();
        String isoParam = isoOptionConfiguration.getValue();
        if (!EXPOSURE_AUTO_PARAM.equals(isoParam)) {
            isoOptionConfiguration.setRemark(isoParam);
        }
        isoOptionConfiguration.update();
        if (!isNormalMode) {
            setIsoValue(isoParam);
        }
        // setIso end
        if (!isNormalMode) {
            // Added only after ISO and shutter have been applied, so the first results are judged
            // against the restored values.
            handler.post(addIsoAndExposureTimeCallback);
        }

        // ev setting start
        evOptionConfiguration.refreshValue();
        if (!isNormalMode) {
            setEV(evOptionConfiguration.getValue());
        }
        // EV always shows its value as remark, including "0".
        evOptionConfiguration.setRemark(evOptionConfiguration.getValue());
        evOptionConfiguration.update();
        // ev setting end

        // awb setting start
        wbOptionConfiguration.refreshValue();
        if (!isNormalMode) {
            setAwbValue(wbOptionConfiguration.getValue());
        }
        wbOptionConfiguration.update();

        // Manual WB slider is refreshed separately since it is a third-level menu under the WB
        // option.
        mwbOptionConfiguration.refreshValue();
        mwbOptionConfiguration.update();
        // awb setting end

        // af setting start
        mfConfiguration.refreshValue();
        mfConfiguration.update();
        // Focus callbacks are added before setAfMode so distance changes in MF are mirrored to the
        // slider.
        if (!isNormalMode) {
            focusService.addStateCallback(focusStateCallback);
        }
        afOptionConfiguration.refreshValue();
        if (!isNormalMode) {
            // Also sets the focus service mode and informs ProFunctionService listeners.
            setAfMode(afOptionConfiguration.getValue());
        }
        afOptionConfiguration.setRemark(afOptionConfiguration.getValue());
        afOptionConfiguration.setEnable(true, true);
        afOptionConfiguration.update();
        // af setting end

        if (!isNormalMode) {
            // Registered before unLockAll so every capture from this attach releases locks when it
            // ends.
            mode.getCaptureFlow().addCaptureProcessCallback(captureStateCallback);
            unLockAll();
        }
        exposureCapturing = false;
        isVideoRecording = false;
    }

    @Override
    public void detach() {
        Log.d(TAG, "detach");
        // dismiss the restore dialog if it is still showing
        if (restoreDialog != null && restoreDialog.isShowing()) {
            restoreDialog.dismiss();
            restoreDialog = null;
        }
        // The rotation helper is dropped; the null checks in onOrientationChanged cover events
        // arriving after this.
        mDialogRotate.setDialog(null);
        mDialogRotate = null;

        bus.unregister(this);

        // Only pro mode registered these callbacks and changed focus and metering, so only pro
        // mode restores them.
        if (!isNormalMode) {
            focusService.removeStateCallback(focusStateCallback);

            handler.removeCallbacks(addIsoAndExposureTimeCallback);
            handler.removeCallbacks(addExposureHintCallback);
            // Clears any remaining posted work on the handler as well as the two named runnables.
            handler.removeCallbacksAndMessages(null);

            focusService.setFocusMode(FocusService.FocusMode.Auto, FocusService.ExitType.MANUAL_SET, null);
            meteringService.setMeteringMode(MeteringService.MeteringMode.TOUCH_POINT);
            unLockAll();
        }

        // Hides and stops the ring when a manual shutter was selected, so it does not carry over
        // into the next session.
        if (!isNormalMode && shutterDrawable != null
            && !EXPOSURE_AUTO_PARAM.equals(exposureTimeOptionConfiguration.getValue())) {
            longExposureCircle.setVisibility(View.GONE);
            shutterDrawable.stop();
        }
        platformService.unbindExecutor(ProFunctionService.class);
        // Reset so the next attach skips its first preview frames again.
        previewFrameCount = 0;
        super.detach();
    }

    @Override
    public boolean onBackPressed() {
        if (exposureCapturing) {
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        // Returning the cached root keeps later camera opens from rebuilding menus with different
        // arrays.
        if (optionConfiguration != null) {
            return optionConfiguration;
        }
        // metering option
        OptionConfigurationBuilder meteringBuilder = getBaseOptionConfigurationBuilder()
            .rank(1).name(functionConfiguration.name + "_metering")
            .title("metering").persistType("persist_on_awhile").scaleStep(20)
            .defaultValue(meteringNames[0])
            .options(meteringTitles, meteringNames, meteringProLevel2IconsNormal, meteringProLevel2IconsSelected,
                meteringTitleIconsNormal, meteringTitleIconsSelected)
            .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                @Override
                public void onValueChanged(String newValue) {
                    // Redraws the scale, then applies the new metering key to the camera.
                    meteringOptionConfiguration.update();
                    setMeteringValue(newValue);
                }
            });

        // ISO option
        OptionConfigurationBuilder isoBuilder = getBaseOptionConfigurationBuilder()
            .rank(1).name(functionConfiguration.name + "_iso")
            .title("ISO").scaleStep(15).persistType("persist_on_awhile")
            .defaultValue(EXPOSURE_AUTO_PARAM).options(isoNames, isoNames)
            .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                @Override
                public void onValueChanged(String newValue) {
                    Log.d(TAG, "iso onOptionChanged:" + newValue);

                    // Changing ISO releases an AE lock: the first EV option marked LOCKED is reset
                    // to LOCKABLE and the EV menu redrawn.
                    for (OptionConfiguration.Option option : evOptionConfiguration.getOptions()) {
                        if (LockStatus.LOCKED.equals(option.getLockStatus())) {
                            setAELock(false);
                            option.setLockStatus(LockStatus.LOCKABLE);
                            evOptionConfiguration.update();
                            break;
                        }
                    }
                    setIsoValue(newValue);
                    // Only manual values set the remark; AUTO values are filled by isoCallback
                    // from live results.
                    if (!EXPOSURE_AUTO_PARAM.equals(newValue)) {
                        isoOptionConfiguration.setRemark(newValue);
                        isoOptionConfiguration.update();
                    }
                }
            });

        // ExposureTime option
        OptionConfigurationBuilder exposureTimeBuilder = getBaseOptionConfigurationBuilder()
            .rank(1).name(functionConfiguration.name + "_exposure_time")
            .title("S").scaleStep(15)
            .persistType("persist_on_awhile").defaultValue(EXPOSURE_AUTO_PARAM)
            .options(exposureTimeNames, exposureTimeNames)
            .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                @Override
                public void onValueChanged(String newValue) {
                    Log.d(TAG, "exposureTime,onOptionChanged:" + newValue);
                    // Same AE unlock as for ISO, since a new shutter time invalidates the locked
                    // exposure.
                    for (OptionConfiguration.Option option : evOptionConfiguration.getOptions()) {
                        if (LockStatus.LOCKED.equals(option.getLockStatus())) {
                            setAELock(false);
                            option.setLockStatus(LockStatus.LOCKABLE);
                            evOptionConfiguration.update();
                            break;
                        }
                    }
                    setExposureTime(newValue);
                    if (!EXPOSURE_AUTO_PARAM.equals(newValue)) {
                        exposureTimeOptionConfiguration.setRemark(newValue);
                        exposureTimeOptionConfiguration.update();
                    }
                }
            });

        // EV option
        OptionConfigurationBuilder evBuilder = getBaseOptionConfigurationBuilder()
            .rank(1).name(functionConfiguration.name + "_exposure_value")
            .title("EV").scaleStep(13).persistType("persist_on_awhile")
            .defaultValue("0").options(evNames, evNames, evLockStatus)
            .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                @Override
                public void onValueChanged(String newValue) {
                    Log.d(TAG, "ev,onOptionChanged:" + newValue);
                    // Any EV change releases the AE lock; the menu is redrawn below with the new
                    // remark.
                    for (OptionConfiguration.Option option : evOptionConfiguration.getOptions()) {
                        if (LockStatus.LOCKED.equals(option.getLockStatus())) {
                            setAELock(false);
                            option.setLockStatus(LockStatus.LOCKABLE);
                            break;
                        }
                    }
                    setEV(newValue);
                    evOptionConfiguration.setRemark(newValue);
                    evOptionConfiguration.update();
                }
            });

        // AF option
        OptionConfigurationBuilder afBuilder = getBaseOptionConfigurationBuilder()
            .rank(1).name(functionConfiguration.name + "_af")
            .title("AF").scaleStep(19).persistType("persist_on_awhile")
            .defaultValue(AF_C_PARAM)
            .options(afNames, afValues, afLockStatus, afNextLevelConfigurations)
            .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                @Override
                public void onValueChanged(String newValue) {
                    Log.d(TAG, "af,onOptionChanged:" + newValue);
                    // Changing AF mode releases an AF lock; setAFLock(false) only acts when the
                    // current mode is AF-C.
                    for (OptionConfiguration.Option option : afOptionConfiguration.getOptions()) {
                        if (LockStatus.LOCKED.equals(option.getLockStatus())) {
                            setAFLock(false);
                            option.setLockStatus(LockStatus.LOCKABLE);
                            break;
                        }
                    }
                    setAfMode(newValue);
                    afOptionConfiguration.setRemark(newValue);
                    afOptionConfiguration.update();
                }
            });

        // AWB option
        OptionConfigurationBuilder wbBuilder = getBaseOptionConfigurationBuilder()
            .rank(1)
            .title(pluginContext.getString(R.string.accessibility_white_balance))
            .name(functionConfiguration.name + "_wb")
            .icon(pluginContext.getDrawable(R.drawable.ic_camera_wb_auto))
            .persistType("persist_on_awhile")
            .scaleStep(13).defaultValue(String.valueOf(AWB_AUTO))
            .options(awbTitles, awbNames, awbProLevel2IconsNormal, awbProLevel2IconsSelected, awbTitleIconsNormal,
                awbTitleIconsSelected, awbLockStatus, awbLevel3OptionConfigurations)
            .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                @Override
                public void onValueChanged(String newValue) {
                    Log.d(TAG, "wb,onOptionChanged:" + newValue);

                    // Changing WB releases an AWB lock before the new mode is applied.
                    for (OptionConfiguration.Option option : wbOptionConfiguration.getOptions()) {
                        if (LockStatus.LOCKED.equals(option.getLockStatus())) {
                            setAWBLock(false);
                            option.setLockStatus(LockStatus.LOCKABLE);
                            break;
                        }
                    }
                    setAwbValue(newValue);
                    wbOptionConfiguration.update();
                }
            });

        // Builders become menus here; the listeners above capture the fields assigned on these
        // lines, which are set before any value change can fire.
        meteringOptionConfiguration = meteringBuilder.proScaleBar(OptionConfiguration.Type.PRO_SCALE_IMAGE);
        isoOptionConfiguration = isoBuilder.proScaleBar(OptionConfiguration.Type.PRO_SCALE_TEXT);
        exposureTimeOptionConfiguration = exposureTimeBuilder.proScaleBar(OptionConfiguration.Type.PRO_SCALE_TEXT);
        evOptionConfiguration = evBuilder.proScaleBar(OptionConfiguration.Type.PRO_SCALE_TEXT);
        afOptionConfiguration = afBuilder.proScaleBar(OptionConfiguration.Type.PRO_SCALE_TEXT);
        wbOptionConfiguration = wbBuilder.proScaleBar(OptionConfiguration.Type.PRO_SCALE_IMAGE);

        // Each type has its own sub menu; proRootMenu builds the root menu that holds them
        OptionData[] options = new OptionData[proModeFunctionTypes.length + 1];
        // Codes 0 to 5 map to metering, ISO, S, EV, AF and WB; 6 is a hide entry with no sub-menu
        // and any other code an empty slot.
        for (int i = 0; i < proModeFunctionTypes.length; i++) {
            switch (proModeFunctionTypes[i]) {
                case 0:
                    // Metering and WB use their first icon as the root entry image, so both icon
                    // arrays must be non-empty.
                    options[i] = new OptionData(meteringTitleIconsNormal[0], null, "metering",
                        meteringOptionConfiguration);
                    break;
                case 1:
                    options[i] = new OptionData(null, "ISO", "ISO", isoOptionConfiguration);
                    break;
                case 2:
                    options[i] = new OptionData(null, "S", "S", exposureTimeOptionConfiguration);
                    break;
                case 3:
                    options[i] = new OptionData(null, "EV", "EV", evOptionConfiguration);
                    break;
                case 4:
                    options[i] = new OptionData(null, "AF", "AF", afOptionConfiguration);
                    break;
                case 5:
                    options[i] = new OptionData(awbTitleIconsNormal[0], null, "WB", wbOptionConfiguration);
                    break;
                case 6:
                    options[i] = new OptionData(pluginContext.getDrawable(R.drawable.ic_camera_procamera_hide), null,
                        "mini", null);
                    break;
                default:
                    options[i] = new OptionData(null, null, "empty", null);
                    break;
            }
        }
        // One extra "empty" entry always follows the configured ones; it is also the root's
        // default value.
        options[proModeFunctionTypes.length] = new OptionData(null, null, "empty", null);

        // Root menu is never persisted, so each session starts on "empty".
        rootOptionConfiguration = getBaseOptionConfigurationBuilder()
            .rank(0).name(functionConfiguration.name)
            .persistType("persist_never").defaultValue("empty").options(options)
            .optionChangeListener(new MenuConfiguration.ValueChangedListener() {

                @Override
                public void onValueChanged(String newValue) {
                    // Finds the sub-menu of the selected root entry; without a break, the last
                    // option with a matching value wins.
                    OptionConfiguration next = null;
                    for (OptionConfiguration.Option option : rootOptionConfiguration.getOptions()) {
                        if (newValue != null && newValue.equals(option.getValue())) {
                            next = (OptionConfiguration) option.getNextLevelConfiguration();
                        }
                    }
                    // Entries without a sub-menu, such as "mini" and "empty", never reach lock
                    // handling.
                    if (next != null) {
                        LockStatus lockStatus = next.getSelectedOption().getLockStatus();
                        doLockOption(newValue, lockStatus);
                    }
                }
            }).proRootMenu();
        return rootOptionConfiguration;
    }

    // Runs the lockMap runnable for a menu key and lock status; a key or status with no entry does
    // nothing, e.g. "metering" reacts only to UNLOCKABLE.
    private void doLockOption(String newValue, LockStatus status) {
        ArrayMap<LockStatus, Runnable> statusRunnableMap = lockMap.get(newValue);
        if (statusRunnableMap == null) {
            return;
        }
        Runnable runnable = statusRunnableMap.get(status);
        if (runnable == null) {
            return;
        }
        runnable.run();
    }

    // Pro mode only: returns a hint tip wrapping a new tips view that onOrientationChanged
    // rotates.
    protected TipConfiguration initTipConfiguration() {
        if (isNormalMode) {
            return null;
        }
        tipsView = new ProModeTipsView(context);

        return getBaseTipConfigurationBuilder().tipHint(tipsView);
    }

    // Turns exposure hint mode on in both flows and issues a preview capture so brightness values
    // start arriving.
    private void initExposureHint() {
        if (mode == null) {
            return;
        }
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_EXPOSURE_HINT_MODE, (byte) 1);
        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_EXPOSURE_HINT_MODE, (byte) 1);
        mode.getPreviewFlow().capture(null);
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics characteristics) {
        Byte bProfessionalModeSupported = characteristics
            .get(CameraCharacteristicsEx.HUAWEI_PROFESSIONAL_MODE_SUPPORTED);
        if (this.isoRange == null || exposureTimeRange == null || meteringRange == null || evRange == null
            || awbRange == null || wbRange == null || bProfessionalModeSupported == null ||
            bProfessionalModeSupported.byteValue() != 1) {
            return false;
        }

        return true;
    }

    @Override
    public List<UiElement> getUiElements() {
        List<UiElement> elements = new ArrayList<UiElement>();
        elements.add(new UiElementImpl(0,
            Location.TIPSSCREEN, exposureTipButton, null, null));
        elements.add(new UiElementImpl(Integer.MAX_VALUE,
            Location.CENTER_BUTTON_AREA, longExposureCircle, null, null));
        return elements;
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics characteristics) {
        super.onCameraOpened(characteristics);
        Log.d(TAG, "onCameraOpened");
        initCapbility(characteristics);
        if (isAvailable(characteristics) == false) {
            return;
        }
        // Names and icons must exist before initOptionConfiguration passes them to the builders.
        initParams(characteristics);
        this.optionConfiguration = initOptionConfiguration();
    }

    // Creates the tip button (hidden) and the long-exposure ring (gone) for getUiElements, and
    // loads the MF slider end icons.
    private void initView() {
        exposureTipButton = new ProExposureTipButton(this.pluginContext);
        exposureTipButton.setImageResource(R.drawable.ic_pro_underexposure);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = AppUtil.toBaseDimension(pluginContext.getResources().getDimensionPixelSize(
            R.dimen.pro_restore_exposure_button_margin_top));
        params.setMarginStart(AppUtil.toBaseDimension(pluginContext.getResources().getDimensionPixelSize(
            R.dimen.pro_restore_exposure_button_margin_left)));
        params.addRule(RelativeLayout.ALIGN_PARENT_START);
        exposureTipButton.setLayoutParams(params);
        exposureTipButton.hide(true);
        exposureTipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same lock as the hint callback; the dialog opens only for an over- or
                // under-exposure state, so getMessageId never sees a normal state here.
                synchronized (ProFunctionExtension.this) {
                    if (currentExposureState != EXPOSURE_STATE_NORMAL) {
                        showRestoreProParameterDialog();
                    }
                }
            }
        });
        longExposureCircle = new ImageView(context);
        shutterDrawable = new ProShutterButtonCircleDrawable(context, pluginContext, dotsService, zoomService,
            longExposureCircle);
        longExposureCircle.setImageDrawable(shutterDrawable);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.CENTER_IN_PARENT);
        longExposureCircle.setLayoutParams(params2);
        longExposureCircle.setVisibility(View.GONE);

        // Drawn at the slider ends in initFocusIconsByName, which runs later from initParams.
        minDrawable = context.getDrawable(R.drawable.ic_camera_macro_adjust_normal);
        maxDrawable = context.getDrawable(R.drawable.ic_camera_vision_adjust_normal);
    }

    // Order matters: names must exist before their icon arrays, and the AF arrays must be set
    // before the AF builder reads them.
    private void initParams(SilentCameraCharacteristics characteristics) {
        initExposureTimeName();
        initIsoName();
        initMeteringName();
        initMeteringIconsByName();
        initAwbName();
        initAwbIconsByName();
        initEvName();
        initLockMap();
        initFocusIconsByName();
    }

    // Fills lockMap: EV, AF and WB toggle their lock and show a prompt, while metering, ISO and S
    // can only show that they cannot be locked.
    private void initLockMap() {
        ArrayMap<LockStatus, Runnable> ae = new ArrayMap<LockStatus, Runnable>();
        ae.put(LockStatus.LOCKED, new Runnable() {
            @Override
            public void run() {
                setAELock(true);
                showTips(R.string.lock_prompt_ae_locked);
            }
        });
        ae.put(LockStatus.LOCKABLE, new Runnable() {
            @Override
            public void run() {
                setAELock(false);
                showTips(R.string.lock_prompt_ae_unlocked);
            }
        });

        lockMap.put(LOCK_AE_MENU_KEY, ae);

        ArrayMap<LockStatus, Runnable> af = new ArrayMap<LockStatus, Runnable>();
        af.put(LockStatus.LOCKED, new Runnable() {
            @Override
            public void run() {
                setAFLock(true);
                showTips(R.string.lock_prompt_focus_locked);
            }
        });

        af.put(LockStatus.LOCKABLE, new Runnable() {
            @Override
            public void run() {
                setAFLock(false);
                showTips(R.string.lock_prompt_focus_unlocked);
            }
        });

        // UNLOCKABLE AF options (AF-S and MF) still clear the lock and show a prompt that only
        // AF-C can lock.
        af.put(LockStatus.UNLOCKABLE, new Runnable() {
            @Override
            public void run() {
                setAFLock(false);
                showTips(R.string.lock_prompt_focus_only_auto_can_lock);
            }
        });

        lockMap.put(LOCK_AF_MENU_KEY, af);

        ArrayMap<LockStatus, Runnable> wb = new ArrayMap<LockStatus, Runnable>();
        wb.put(LockStatus.LOCKED, new Runnable() {
            @Override
            public void run() {
                setAWBLock(true);
                showTips(R.string.lock_prompt_awb_locked);
            }
        });

        wb.put(LockStatus.LOCKABLE, new Runnable() {
            @Override
            public void run() {
                setAWBLock(false);
                showTips(R.string.lock_prompt_awb_unlocked);
            }
        });

        wb.put(LockStatus.UNLOCKABLE, new Runnable() {
            @Override
            public void run() {
                setAWBLock(false);
                showTips(R.string.lock_prompt_awb_only_auto_can_lock);
            }
        });

        lockMap.put(LOCK_WB_MENU_KEY, wb);

        // No LOCKED or LOCKABLE entry, so these menus never set a lock.
        ArrayMap<LockStatus, Runnable> metering = new ArrayMap<LockStatus, Runnable>();

        metering.put(LockStatus.UNLOCKABLE, new Runnable() {
            @Override
            public void run() {
                showTips(R.string.lock_prompt_only_some_pamameter_can_lock);
            }
        });

        lockMap.put(LOCK_METERING_MENU_KEY, metering);

        ArrayMap<LockStatus, Runnable> total = new ArrayMap<LockStatus, Runnable>();

        total.put(LockStatus.UNLOCKABLE, new Runnable() {
            @Override
            public void run() {
                showTips(R.string.lock_prompt_only_some_pamameter_can_lock);
            }
        });

        lockMap.put(LOCK_ISO_MENU_KEY, total);

        ArrayMap<LockStatus, Runnable> s = new ArrayMap<LockStatus, Runnable>();
        s.put(LockStatus.UNLOCKABLE, new Runnable() {
            @Override
            public void run() {
                showTips(R.string.lock_prompt_only_some_pamameter_can_lock);
            }
        });

        lockMap.put(LOCK_EXPOSURE_TIME_MENU_KEY, s);
    }

    // Builds EV labels and lock states from evRange, three steps per unit; a null range yields
    // just "0".
    private void initEvName() {
        if (evRange == null) {
            this.evNames = new String[] { "0" };
            return;
        }
        Range<Float> evRangeTemp = new Range<Float>(evRange.getLower().floatValue(),
            evRange.getUpper().floatValue());
        // Three labels per unit plus the lower end, e.g. a range of -2 to 2 gives 1 + 3 * 4 = 13
        // entries.
        int evlength = (int) (1 + 3 * (evRangeTemp.getUpper() - evRangeTemp.getLower()));
        this.evNames = new String[evlength];
        evLockStatus = new LockStatus[evlength];
        float startValue = evRangeTemp.getLower();

        for (int i = 0; i < evlength; i++) {
            evLockStatus[i] = LockStatus.LOCKABLE;
            // Exact zero is written as "0", matching the EV menu default; others use one decimal,
            // e.g. "-1.7".
            if (startValue == 0f) {
                this.evNames[i] = String.valueOf(0);
            } else {
                this.evNames[i] = String.format(Locale.US, "%.1f", startValue);
            }
            // Adding via BigDecimal of the float strings keeps the sum exact in decimal, so the
            // sequence -2.0, -1.7, -1.3, -1.0, ..., -0.3 lands on 0 exactly and not near it.
            startValue = new BigDecimal(
                Float.toString((i % 3) == 1 ? PRO_EV_STEP_0POINT4 : PRO_EV_STEP_0POINT3)
            ).add(new BigDecimal(Float.toString(startValue))).floatValue();
        }
    }

    // Filters the shutter labels by the device range; with a null range only AUTO is offered.
    private void initExposureTimeName() {
        if (exposureTimeRange == null) {
            exposureTimeNames = new String[] { EXPOSURE_AUTO_PARAM };
            return;
        }
        List<String> exposureTimeNames = new ArrayList<String>();
        exposureTimeNames.add(EXPOSURE_AUTO_PARAM);
        for (String exposureTime : exposureTimeNamesSupported) {
            int exposureTimeValue = EXPOSURE_TIME_SUPPORTED_MAP.get(exposureTime);
            // The map's microsecond values are compared directly with both bounds, inclusive at
            // each end.
            if (exposureTimeValue >= exposureTimeRange[0] && exposureTimeValue <= exposureTimeRange[1]) {
                exposureTimeNames.add(exposureTime);
            }
        }
        this.exposureTimeNames = exposureTimeNames.toArray(new String[exposureTimeNames.size()]);
    }

    // Filters the ISO ladder by the device range, e.g. a range of 100 to 1600 gives AUTO, 100,
    // 125, ..., 1600.
    private void initIsoName() {
        if (isoRange == null) {
            isoNames = new String[] { EXPOSURE_AUTO_PARAM };
            return;
        }
        List<String> isoNames = new ArrayList<String>();
        isoNames.add(EXPOSURE_AUTO_PARAM);
        for (String iso : isoNamesSupported) {
            int isoValue = Integer.parseInt(iso);
            if (isoValue >= isoRange[0] && isoValue <= isoRange[1]) {
                isoNames.add(iso);
            }
        }
        this.isoNames = isoNames.toArray(new String[isoNames.size()]);
    }

    // Sets the three metering titles once, then keeps the supported keys the device reports.
    private void initMeteringName() {
        if (meteringTitles == null) {
            if (context != null) {
                meteringTitles = new String[] { context.getString(R.string.matrix_meter),
                    context.getString(R.string.center_meter),
                    context.getString(R.string.spot_meter) };
            }
        }

        // Without a reported range the single name is the empty string.
        if (meteringRange == null) {
            meteringNames = new String[] { "" };
            return;
        }

        List<String> meteringNames = new ArrayList<String>();

        // Supported keys are kept in map order; one is added once for each time the device lists
        // it.
        for (String metering : meteringNamesSupported) {
            byte meteringValue = Byte.parseByte(metering);
            for (byte mv : meteringRange) {
                if (meteringValue == Byte.valueOf(mv)) {
                    meteringNames.add(metering);
                }
            }
        }
        this.meteringNames = meteringNames.toArray(new String[meteringNames.size()]);
    }

    // Builds four icon arrays aligned with meteringNames; every name must be a
    // METERING_SUPPORTED_MAP key.
    private void initMeteringIconsByName() {
        meteringTitleIconsNormal = new Drawable[meteringNames.length];
        meteringTitleIconsSelected = new Drawable[meteringNames.length];
        meteringProLevel2IconsNormal = new Drawable[meteringNames.length];
        meteringProLevel2IconsSelected = new Drawable[meteringNames.length];
        for (int i = 0; i < meteringNames.length; i++) {
            int[] iconsMapping = METERING_SUPPORTED_MAP.get(meteringNames[i]);
            meteringTitleIconsNormal[i] = pluginContext.getDrawable(iconsMapping[0]);
            meteringTitleIconsSelected[i] = pluginContext.getDrawable(iconsMapping[1]);
            meteringProLevel2IconsNormal[i] = pluginContext.getDrawable(iconsMapping[2]);
            meteringProLevel2IconsSelected[i] = pluginContext.getDrawable(iconsMapping[3]);
        }
    }

    // Sets the WB titles once in AWB_SUPPORTED_MAP order, then keeps the keys the device reports;
    // a null range leaves only auto.
    private void initAwbName() {
        if (awbTitles == null) {
            awbTitles = new String[] { context.getString(R.string.white_balance_settings_title),
                context.getString(R.string.camera_whitebalance_entry_cloudy),
                context.getString(R.string.camera_whitebalance_entry_fluorescent),
                context.getString(R.string.camera_whitebalance_entry_incandescent),
                context.getString(R.string.camera_whitebalance_entry_daylight),
                context.getString(R.string.dr_maunal) };
        }

        if (awbRange == null) {
            awbNames = new String[] { String.valueOf(AWB_AUTO) };
            return;
        }

        List<String> awbNames = new ArrayList<String>();

        // Same filter as metering: map order, matched against each reported mode.
        for (String awb : awbNamesSupported) {
            int awbValue = Integer.parseInt(awb);
            for (int av : awbRange) {
                if (awbValue == av) {
                    awbNames.add(awb);
                }
            }
        }
        this.awbNames = awbNames.toArray(new String[awbNames.size()]);
    }

    // Builds the manual white-balance slider once and the WB icon, lock and sub-menu arrays; the
    // early return skips both when the slider exists.
    private void initAwbIconsByName() {
        if (mwbOptionConfiguration != null) {
            return;
        }
        // Slider spans the device range in Kelvin labels in steps of 10, and defaults to the lower
        // bound.
        mwbOptionConfiguration = getBaseRangeConfigurationBuilder()
            .rank(2)
            .name(functionConfiguration.name + "_wb_mwb")
            .minusString(wbRange[0] + "K")
            .plusString(wbRange[1] + "K")
            .persistType("persist_on_awhile")
            .defaultValue(String.valueOf(wbRange[0])).seekBarMinValue(String.valueOf(wbRange[0]))
            .seekBarMaxValue(String.valueOf(wbRange[1]))
            .seekBarStepValue(String.valueOf(10)).stretchByWidth(true)
            .menuConfigurationService(menuConfigurationService)
            .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                @Override
                public void onValueChanged(String newValue) {
                    Log.d(TAG, "wb,manual value changed:" + newValue);
                    // Slider moves reach the camera only while the WB menu is on manual; the value
                    // strings are parsed as floats and truncated.
                    if ((int) Float.parseFloat(ProFunctionExtension.this.wbOptionConfiguration.getValue()) == AWB_MANUAL) {
                        setManualWbValue((int) Float.parseFloat(newValue));
                    }
                }
            }).seekBar(Location.PRO_MENU);

        // All arrays are aligned with awbNames by index.
        awbLockStatus = new LockStatus[awbNames.length];
        awbTitleIconsNormal = new Drawable[awbNames.length];
        awbTitleIconsSelected = new Drawable[awbNames.length];
        awbProLevel2IconsNormal = new Drawable[awbNames.length];
        awbProLevel2IconsSelected = new Drawable[awbNames.length];
        awbLevel3OptionConfigurations = new MenuConfiguration[awbNames.length];
        for (int i = 0; i < awbNames.length; i++) {
            awbLockStatus[i] = LockStatus.UNLOCKABLE;
            int[] iconsMapping = AWB_SUPPORTED_MAP.get(awbNames[i]);
            awbTitleIconsNormal[i] = pluginContext.getDrawable(iconsMapping[0]);
            awbTitleIconsSelected[i] = pluginContext.getDrawable(iconsMapping[1]);
            awbProLevel2IconsNormal[i] = pluginContext.getDrawable(iconsMapping[2]);
            awbProLevel2IconsSelected[i] = pluginContext.getDrawable(iconsMapping[3]);
            awbLevel3OptionConfigurations[i] = null;
            // Only the manual entry opens the temperature slider as its next level.
            if (isManualWB(awbNames[i])) {
                awbLevel3OptionConfigurations[i] = mwbOptionConfiguration;
            }
        }
        // AUTO can be locked
        awbLockStatus[0] = LockStatus.LOCKABLE;
    }

    // True only for the exact string "0".
    private boolean isManualWB(String awbName) {
        return String.valueOf(AWB_MANUAL).equals(awbName);
    }

    // Builds the manual-focus slider and the AF names, values, lock states and sub-menus once;
    // only AF-C is lockable and only MF opens the slider.
    private void initFocusIconsByName() {
        if (mfConfiguration != null) {
            return;
        }

        // Never persisted, so focus distance is not restored from a previous session.
        mfConfiguration = getBaseRangeConfigurationBuilder()
            .rank(2)
            .name(functionConfiguration.name + "_af_mf")
            .persistType("persist_never")
            .defaultValue("0")
            .seekBarMinusDrawable(minDrawable)
            .seekBarPlusDrawable(maxDrawable)
            .seekBarMinValue(String.valueOf(MF_OPTION_MENU_PROGRESS_MIN))
            .seekBarMaxValue(String.valueOf(MF_OPTION_MENU_PROGRESS_MAX))
            .seekBarStepValue(String.valueOf(MF_OPTION_MENU_PROGRESS_STEP)).stretchByWidth(true)
            .menuConfigurationService(menuConfigurationService)
            .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                @Override
                public void onValueChanged(String newValue) {
                    Log.d(TAG, "mf value: " + newValue);
                    int newProgress = (int) Float.parseFloat(newValue);
                    // Skips values equal to currentMfProgress, which covers values pushed in by
                    // onManualFocusDistanceChanged.
                    if (newProgress == currentMfProgress) {
                        return;
                    }
                    currentMfProgress = newProgress;
                    float newFocusDistance = progressToFocusDistance(newValue);
                    Log.d(TAG, "af,manual value changed:" + newFocusDistance);
                    focusService.setFocusDistance(newFocusDistance);
                }
            }).seekBar(Location.PRO_MENU);

        // Index order AF-S, AF-C, MF matches afNames; only MF has a next-level slider.
        afNextLevelConfigurations = new MenuConfiguration[] { null, null, mfConfiguration };

        afNames = new String[] { AF_S_PARAM, AF_C_PARAM, AF_MF_PARAM };
        afValues = new String[] { AF_S_PARAM, AF_C_PARAM, AF_MF_PARAM };
        afLockStatus = new LockStatus[] { LockStatus.UNLOCKABLE, LockStatus.LOCKABLE, LockStatus.UNLOCKABLE };
    }

    // Flag is stored even without a mode so the next capture still reports it.
    private void setAELock(boolean lock) {
        this.isAeLocked = lock;
        if (mode == null) {
            return;
        }
        mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AE_LOCK, lock);
        mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AE_LOCK, lock);
        // Each setter writes preview and capture flows alike so stills match preview, then issues
        // a preview capture so the change shows at once.
        mode.getPreviewFlow().capture(null);
    }

    // Applies a shutter label through two request keys, the integer microseconds and the exact
    // fraction; the label must be AUTO or a key of both maps.
    private void setExposureTime(String exposureTimeStr) {
        if (mode == null) {
            return;
        }
        // AUTO sends 0; e.g. "1/250" sends 4000 microseconds and 1/250 seconds.
        int exposureTimeValue = EXPOSURE_AUTO_PARAM.equals(exposureTimeStr) ? 0
            : EXPOSURE_TIME_SUPPORTED_MAP.get(exposureTimeStr);
        Log.d(TAG, "exposureTimeRequest value: " + exposureTimeValue);

        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_SENSOR_EXPOSURE_TIME, exposureTimeValue);
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_SENSOR_EXPOSURE_TIME, exposureTimeValue);

        Rational exposureTimeRationalValue = EXPOSURE_AUTO_PARAM.equals(exposureTimeStr) ? new Rational(0, 1)
            : EXPOSURE_TIME_SUPPORTED_RATIONAL_MAP.get(exposureTimeStr);
        Log.d(TAG, "CaptureRequestEx.HUAWEI_PROF_EXPOSURE_TIME: " + exposureTimeRationalValue);

        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_PROF_EXPOSURE_TIME, exposureTimeRationalValue);
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_PROF_EXPOSURE_TIME, exposureTimeRationalValue);

        mode.getPreviewFlow().capture(null);
    }

    // AUTO sends 0; any other value must parse as an integer, e.g. "400" sends 400.
    private void setIsoValue(String isoStr) {
        if (mode == null) {
            return;
        }
        int realIsoValue = EXPOSURE_AUTO_PARAM.equals(isoStr) ? 0 : Integer.parseInt(isoStr);
        Log.d(TAG, "isoRequest value: " + realIsoValue);

        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_SENSOR_ISO_VALUE, realIsoValue);
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_SENSOR_ISO_VALUE, realIsoValue);
        mode.getPreviewFlow().capture(null);
    }

    // The label is parsed as a float, e.g. "-1.7" sends -1.7.
    private void setEV(String evStr) {
        if (mode == null) {
            return;
        }
        float evValue = Float.parseFloat(evStr);
        Log.d(TAG, "EVRequest value: " + evValue);

        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_EXPOSURE_COMP_VALUE, evValue);
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_EXPOSURE_COMP_VALUE, evValue);
        mode.getPreviewFlow().capture(null);
    }

    // Maps the WB menu value to a camera AWB mode plus a manual temperature; the string is parsed
    // before the mode check.
    private void setAwbValue(String awbValueStr) {
        int value = (int) Float.parseFloat(awbValueStr);
        if (mode == null) {
            return;
        }
        // Manual is sent as AWB mode auto with the slider's temperature, e.g. "0" with slider at
        // 5000 sends mode 1 and temperature 5000.
        if (value == AWB_MANUAL) {
            value = AWB_AUTO;
            // manual awb use awb auto
            setManualWbValue((int) Float.parseFloat(mwbOptionConfiguration.getValue()));
        } else {
            // Any preset mode clears the manual temperature by sending 0.
            setManualWbValue(0);
        }
        Log.d(TAG, "awbRequest value: " + value);

        mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AWB_MODE, value);
        mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AWB_MODE, value);
        mode.getPreviewFlow().capture(null);
    }

    private void setAWBLock(boolean lock) {
        this.isAwbLocked = lock;
        if (mode == null) {
            return;
        }
        mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AWB_LOCK, lock);
        mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AWB_LOCK, lock);
        mode.getPreviewFlow().capture(null);
    }

    // Writes the manual temperature to both flows; 0 is used when no manual value applies.
    private void setManualWbValue(int value) {
        if (mode == null) {
            return;
        }
        Log.d(TAG, "wbRequest value: " + value);

        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_SENSOR_WB_VALUE, value);
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_SENSOR_WB_VALUE, value);
        mode.getPreviewFlow().capture(null);
    }

    // Applies a metering key to the camera and metering service and records it as
    // currentMeteringMode; the key must parse as a byte.
    private void setMeteringValue(String meteringString) {
        if (mode == null) {
            return;
        }
        this.currentMeteringMode = meteringString;
        byte realMeteringValue = Byte.parseByte(meteringString);
        Log.d(TAG, "meteringRequest realMeteringValue: " + realMeteringValue);

        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_METERING_MODE, realMeteringValue);
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_METERING_MODE, realMeteringValue);
        mode.getPreviewFlow().capture(null);
        // Value 2 sets the metering service to CENTER; every other value uses TOUCH_POINT.
        if (2 == realMeteringValue) {
            meteringService.setMeteringMode(MeteringService.MeteringMode.CENTER);
        } else {
            meteringService.setMeteringMode(MeteringService.MeteringMode.TOUCH_POINT);
        }
    }

    // Maps distance to slider position linearly: the minimum focus distance gives 0 and a distance
    // of 0 gives 1000, e.g. 2.5 of 10 gives 750.
    private int focusDistanceToProgress(float focusDistance) {
        float value = 1.0f - (focusDistance / minFocusDistance);
        return (int) (MF_OPTION_MENU_PROGRESS_MAX * value);
    }

    // Inverse of focusDistanceToProgress, e.g. progress 750 with minimum 10 gives 10 * (1 - 0.75)
    // = 2.5.
    private float progressToFocusDistance(String progressStr) {
        int progress = (int) Float.parseFloat(progressStr);
        float focusDistance = minFocusDistance * (1 - (progress / (float) MF_OPTION_MENU_PROGRESS_MAX));
        return focusDistance;
    }

    // AF lock works only in AF-C; in other modes the call returns without touching isAfLocked or
    // the focus service.
    private void setAFLock(boolean lock) {
        if (!AF_C_PARAM.equals(currentAfMode)) {
            return;
        }
        this.isAfLocked = lock;
        // Locking switches the focus service to MF at the last seen preview distance; touching or
        // capturing exits it and the exit clears the AF lock icon on the UI thread.
        if (lock) {
            focusService.setFocusMode(FocusService.FocusMode.MF, FocusService.ExitType.TOUCH_OR_CAPTURE,
                new FocusService.OnExitListener() {
                    @Override
                    public void onExit() {
                        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
                            @Override
                            public void run() {
                                setUnlockStatus();
                            }
                        });
                    }
                });
            focusService.setFocusDistance(currentFocusDistance);
        } else {
            // Unlocking returns the focus service to AF-C.
            focusService.setFocusMode(FocusService.FocusMode.AF_C, FocusService.ExitType.MANUAL_SET, null);
        }
    }

    // Formats a nanosecond exposure time as a shutter label.
    private String reducingExposureTime(int value) {
        // Above one second, whole seconds via integer division, e.g. 1500000000 gives "1".
        if (value > NANO_SECONDS_PER_SECOND) {
            return "" + value / NANO_SECONDS_PER_SECOND;
        } else {
            // Otherwise a rounded reciprocal, e.g. 10000000 ns gives 100 + 0.5, truncated to
            // "1/100".
            return "1/" + Integer.toString((int) (PRE_CALCULATE_DOUBLE_HALF
                + (float) NANO_SECONDS_PER_SECOND / value));
        }
    }

    // Shows a lock prompt toast for DIALOG_DISMISS_TIMER milliseconds; does nothing before init
    // fetched the tip service.
    private void showTips(final int id) {
        if (tipService != null) {
            tipService.show(tipToastConfiguration, context.getResources().getString(id), DIALOG_DISMISS_TIMER);
        }
    }

    // Applies an AF label: the request byte is 1 for AF-S, 2 for AF-C and 3 for MF, the focus
    // service mode is set to match and ProFunctionService listeners are informed; other labels
    // only update currentAfMode.
    private void setAfMode(String afMode) {
        if (mode == null) {
            return;
        }
        this.currentAfMode = afMode;
        if (AF_S_PARAM.equals(afMode)) {
            mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_PROFESSIONAL_FOCUS_MODE, (byte) 1);
            mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_PROFESSIONAL_FOCUS_MODE, (byte) 1);
            mode.getPreviewFlow().capture(null);
            focusService.setFocusMode(FocusService.FocusMode.AF_S, FocusService.ExitType.MANUAL_SET, null);
            onServiceFocusModeChanged(ProFunctionService.ProFocusMode.AF_S);
        } else if (AF_C_PARAM.equals(afMode)) {
            mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_PROFESSIONAL_FOCUS_MODE, (byte) 2);
            mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_PROFESSIONAL_FOCUS_MODE, (byte) 2);
            mode.getPreviewFlow().capture(null);
            focusService.setFocusMode(FocusService.FocusMode.AF_C, FocusService.ExitType.MANUAL_SET, null);
            onServiceFocusModeChanged(ProFunctionService.ProFocusMode.AF_C);
        } else if (AF_MF_PARAM.equals(afMode)) {
            mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_PROFESSIONAL_FOCUS_MODE, (byte) 3);
            mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_PROFESSIONAL_FOCUS_MODE, (byte) 3);
            mode.getPreviewFlow().capture(null);
            focusService.setFocusMode(FocusService.FocusMode.MF, FocusService.ExitType.MANUAL_SET, null);
            onServiceFocusModeChanged(ProFunctionService.ProFocusMode.MF);
        }
    }

    // Forwards the new focus mode only when the service was found in init.
    private void onServiceFocusModeChanged(ProFunctionService.ProFocusMode mode) {
        if (defaultProFunctionService != null) {
            defaultProFunctionService.onFocusModeChanged(mode);
        }
    }

    // Releases AE, AWB and AF locks and resets any lock icon shown as LOCKED.
    private void unLockAll() {
        unLockAE();
        unLockAWB();
        unLockAF();
    }

    // Since setAFLock only acts in AF-C, the icon reset runs in every mode.
    private void unLockAF() {
        setAFLock(false);
        setUnlockStatus();
    }

    // The null check covers calls before the menus were built.
    private void unLockAWB() {
        setAWBLock(false);
        if (wbOptionConfiguration != null) {
            LockStatus status = wbOptionConfiguration.getSelectedOption().getLockStatus();
            if (LockStatus.LOCKED.equals(status)) {
                OptionConfiguration.Option option = wbOptionConfiguration.getSelectedOption();
                option.setLockStatus(LockStatus.LOCKABLE);
                wbOptionConfiguration.update();
            }
        }
    }

    private void unLockAE() {
        setAELock(false);
        if (evOptionConfiguration != null) {
            LockStatus status = evOptionConfiguration.getSelectedOption().getLockStatus();
            if (LockStatus.LOCKED.equals(status)) {
                OptionConfiguration.Option option = evOptionConfiguration.getSelectedOption();
                option.setLockStatus(LockStatus.LOCKABLE);
                evOptionConfiguration.update();
            }
        }
    }

    // Only the AF menu icon is reset here; the focus mode is not changed.
    private void setUnlockStatus() {
        if (afOptionConfiguration != null) {
            LockStatus status = afOptionConfiguration.getSelectedOption().getLockStatus();
            if (LockStatus.LOCKED.equals(status)) {
                OptionConfiguration.Option option = afOptionConfiguration.getSelectedOption();
                option.setLockStatus(LockStatus.LOCKABLE);
                afOptionConfiguration.update();
            }
        }
    }

    // Builds the restore dialog for the current exposure state; confirming resets every menu to
    // its default and reapplies it, and each action is reported to the user-action service.
    private void showRestoreProParameterDialog() {
        Runnable confirmCallback = new Runnable() {
            @Override
            public void run() {
                // Resets run on the UI thread because they redraw menus and change view
                // visibility.
                ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
                    @Override
                    public void run() {
                        // Defaults are the first supported metering key, ISO AUTO, shutter AUTO,
                        // EV 0, AF-C and WB auto.
                        meteringOptionConfiguration.setValue(meteringNames[0], true);
                        meteringOptionConfiguration.updateSelection(true);
                        setMeteringValue(meteringNames[0]);

                        isoOptionConfiguration.setValue(EXPOSURE_AUTO_PARAM, true);
                        isoOptionConfiguration.updateSelection(true);
                        setIsoValue(EXPOSURE_AUTO_PARAM);

                        // exposureTime items default is AUTO, not 0
                        exposureTimeOptionConfiguration.setValue(EXPOSURE_AUTO_PARAM, true);
                        exposureTimeOptionConfiguration.updateSelection(true);
                        setExposureTime(EXPOSURE_AUTO_PARAM);
                        evOptionConfiguration.setValue("0", true);
                        evOptionConfiguration.setRemark(evOptionConfiguration.getValue());
                        evOptionConfiguration.updateSelection(true);
                        setEV("0");

                        // The slider's view is hidden explicitly, as AF-C has no next-level menu.
                        afOptionConfiguration.setValue(AF_C_PARAM, true);
                        afOptionConfiguration.setRemark(afOptionConfiguration.getValue());
                        afOptionConfiguration.updateSelection(true);

                        // mf area is gone
                        View mfview = mfConfiguration.getView();
                        if (mfview != null) {
                            mfview.setContentDescription(afOptionConfiguration.getValue());
                        }
                        if (mfview != null && mfview.getVisibility() == View.VISIBLE) {
                            mfview.setVisibility(View.GONE);
                        }
                        setAfMode(AF_C_PARAM);

                        // The manual WB slider is hidden, reset to the lower range bound and the
                        // manual temperature cleared, since WB returns to auto.
                        wbOptionConfiguration.setValue(String.valueOf(AWB_AUTO), true);
                        wbOptionConfiguration.updateSelection(true);
                        // mwb area is gone
                        View mwbview = mwbOptionConfiguration.getView();
                        if (mwbview != null) {
                            mwbview.setContentDescription(afOptionConfiguration.getValue());
                        }
                        if (mwbview != null && mwbview.getVisibility() == View.VISIBLE) {
                            mwbview.setVisibility(View.GONE);
                        }
                        setAwbValue(String.valueOf(AWB_AUTO));
                        mwbOptionConfiguration.setValue(String.valueOf(wbRange[0]), true);
                        mwbOptionConfiguration.updateSelection(true);
                        setManualWbValue(0);
                    }
                });
                // Reported right after posting the reset, so it may arrive before the reset runs.
                userActionCallback.onAction(UserActionService.UserAction.ACTION_RESTORE_EXPOSURE_PARAMS_DIALOG,
                    UserActionService.DialogAction.CONFIRM);
            }
        };
        // Used for both cancel callbacks passed to initDialog.
        Runnable cancelCallback = new Runnable() {
            @Override
            public void run() {
                userActionCallback.onAction(UserActionService.UserAction.ACTION_RESTORE_EXPOSURE_PARAMS_DIALOG,
                    UserActionService.DialogAction.CANCEL);
            }
        };
        // Message comes from the exposure state, e.g. an over-exposed state shows the
        // over-exposure hint.
        restoreDialog = DialogUtil.initDialog(context, getMessageId(), 0, confirmCallback, cancelCallback,
            cancelCallback,
            null);
        // The dialog is handed to the rotation helper and turned to the current screen orientation
        // before showing.
        mDialogRotate.setDialog(restoreDialog);
        int orientation = mDialogRotate.getScreenOrientation();
        mDialogRotate.setOrientation(orientation, true);

        userActionCallback
            .onAction(UserActionService.UserAction.ACTION_RESTORE_EXPOSURE_PARAMS_DIALOG,
                UserActionService.DialogAction.SHOW);
    }

    // Over and under states return their hint strings; the normal state returns 0.
    private int getMessageId() {
        switch (currentExposureState) {
            case EXPOSURE_STATE_OVER:
                return R.string.hint_over_exposure;
            case EXPOSURE_STATE_UNDER:
                return R.string.hint_under_exposure;
            default:
                return 0;
        }
    }

    // Event-bus handler registered in attach; rotates the restore dialog and tips view when
    // rotation is supported.
    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged event) {
        if (!CustomConfigurationUtil.isSupportRotation()) {
            return;
        }
        // An orientation of -1 is ignored; the null checks cover a helper dropped in detach and
        // normal mode, which has no tips view.
        if (event != null && event.orientationChanged != -1) {
            int orientation = event.orientationChanged;
            if (mDialogRotate != null) {
                mDialogRotate.setOrientation(orientation, true);
            }
            if (this.tipsView != null) {
                this.tipsView.setOrientation(orientation, true);
            }
        }
    }
}
