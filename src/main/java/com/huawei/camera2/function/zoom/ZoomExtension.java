/*
 * Drives camera zoom for a mode. When the camera opens it reads the sensor's zoom limits and
 * builds a hidden seek bar whose value is the zoom ratio; while a session is available, changes to
 * that value become a centered SCALER_CROP_REGION applied to preview and capture. Pinch gestures,
 * single-finger drags on a vertical bar and volume-key zoom events all move the seek bar, and its
 * change listener then calls zoom. The order of calls matters: onCameraOpened sets the limits and
 * the range configuration, preAttach computes the active array and restores or resets the ratio,
 * and detach undoes the listeners and pending messages. Raw-photo and 20M settings lock zoom at
 * 1x, and ratios above 2 switch a super-zoom menu state.
 */
package com.huawei.camera2.function.zoom;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.BurstFlowImpl;
import com.huawei.camera2.api.internal.CaptureFlowImpl;
import com.huawei.camera2.api.internal.RangeConfigurationBuilder;
import com.huawei.camera2.api.internal.VideoFlow;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.event.CameraKeyEvent;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.modebase.RecordStateCallback;
import com.huawei.camera2.ui.element.SeekBarController;
import com.huawei.camera2.ui.element.ZoomVerticalBar;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.Arrays;

import org.osgi.framework.BundleContext;

/**
 * Function zoom
 */
public class ZoomExtension extends FunctionBase implements ScaleGestureDetector.OnScaleGestureListener {
    private static final String TAG = ZoomExtension.class.getSimpleName();

    /**
     * Set in init only when platformService is present; every tip call checks it for null first.
     */
    private TipsPlatformService tipService;

    /**
     * Upper seek-bar bound. It comes from the aperture threshold, the extended optical maximum or
     * the platform's max digital zoom, and it also scales zoomStep and pinch deltas.
     */
    private float cameraMaxZoom;
    /**
     * Null unless the zoom type is ApertureLossless or LossyAndLossless and the key is present; it
     * becomes the seek bar's mid value.
     */
    private Byte cameraOpticalZoom;
    /**
     * The default is replaced in onCameraOpened by (max - 1) times a dimension value: a max of 10
     * and a dimension of 0.02 give 9 * 0.02 = 0.18 per step.
     */
    private float zoomStep = 0.06F;

    /**
     * Decided in onCameraOpened: false for UnSupported, or for ApertureLossless on a camera
     * without big-aperture zoom.
     */
    private boolean isZoomSupported;
    private final ZoomType supportedZoomType;

    /**
     * Created in init with this class as listener; zoomListener feeds it touch events.
     */
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * True when the optical zoom threshold key exists; it chooses the vertical curve bar over the
     * horizontal effect bar.
     */
    private boolean isUseVerticalBar;

    /**
     * Base rectangle for every crop region; preAttach computes it before the first zoom call.
     */
    private Rect cameraActiveArray;

    private FocusService focusService;
    /**
     * Common unless the seven-argument constructor passes HwExtend, which makes onCameraOpened try
     * the extended optical max zoom key first.
     */
    private LossyThresholdType lossyThresholdType = LossyThresholdType.Common;

    enum LossyThresholdType{
        Common,
        HwExtend
    }

    private float currentZoomRatio = 1.0f;
    /**
     * Null until the first zoom and again after detach; zoomChangedRequest and produceZoomRatio
     * both read it.
     */
    private Rect currentCropRegion = null;
    private Integer cameraCropSupportType;

    private final int MSG_SHOW_CAF_INDICATOR = 1;

    /**
     * Source label of the current zoom ("bar", "twoFinger", "volumeKey"). It is sent with
     * ZoomRatioChanged and cleared after each post.
     */
    private String triggerType = null;
    /**
     * Bound to the main looper so the delayed CAF indicator is shown on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_CAF_INDICATOR: {
                    focusService.showCafIndicator(true);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Shown only when it is positive and the caller asks for a hint.
     */
    private final int unSupportToastRes;

    private final ZoomRatioPersister persister;
    private final SuperZoomToastManager superZoomToastManager;
    /**
     * When the bar becomes visible, re-check support with a hint so the user gets the unsupported
     * toast.
     */
    SeekBarController.VisibleListener visibleListener = new SeekBarController.VisibleListener() {
        @Override
        public void onVisible(boolean visible) {
            if (visible) {
                checkZoomSupported(true);
            }
        }
    };

    /**
     * Tracks whether the ratio is above 2, so the menu is told only when the ratio crosses the
     * threshold. A ratio of exactly 2.0 leaves the state as it is.
     */
    private boolean enterSuperZoom = false;

    private boolean isRawOpened;
    private boolean is20MSuperResolution;
    private boolean hasZoomEventStarted;

    /**
     * Rank 2 handler: hides the seek bar before a capture, then resolves the promise so the
     * capture goes on.
     */
    private Mode.CaptureFlow.PreCaptureHandler preCaptureHandler = new Mode.CaptureFlow.PreCaptureHandler() {
        @Override
        public int getRank() {
            return 2;
        }

        @Override
        public void handle(CaptureParameter parameter, Promise promise) {
            hideSeekBar();
            promise.done();
        }
    };

    /**
     * In video flows, hides the bar when recording stops or a still is taken during recording.
     */
    private RecordStateCallback recordStateCallback = new RecordStateCallback() {
        @Override
        public void onResumed() {

        }

        @Override
        public void onPaused() {

        }

        @Override
        public void onStopped() {
            hideSeekBar();
        }

        @Override
        public void onCaptureWhenRecording() {
            hideSeekBar();
        }
    };

    /**
     * Watches the raw and 20M settings. The 20M setting counts only when the secondary sensor is
     * not the only one in use. If either is on, the bar is reset to 1, disabled and the zoom goes
     * back to 1x.
     */
    private MenuConfigurationService.MenuConfigurationListener conflictListener = new MenuConfigurationService.MenuConfigurationListener() {
        @Override
        public void onConfigurationChanged(int type, String key, String value) {
            if ("rawphoto_extension".equals(key)) {
                isRawOpened = "on".equals(value);
            } else if ("config_20m".equals(key)) {
                is20MSuperResolution = "on".equals(value) && !Util.isUsingSecondarySensorOnly();
            }
            // The range configuration exists only after onCameraOpened, so changes that arrive
            // earlier update only the flags.
            if (rangeConfiguration == null || rangeConfiguration.getView() == null) {
                return;
            }
            if (isRawOpened || is20MSuperResolution) {
                rangeConfiguration.setValue(String.valueOf(1), true);
                ((SeekBarController) rangeConfiguration.getView()).setEnable(false);
                rangeConfiguration.update();
                zoom(1.0f);
                return;
            }
            // Raw and 20M were handled above, so this call only tests isZoomSupported and passes
            // no hint, so no unsupported toast is shown.
            if (checkZoomSupported(false)) {
                ((SeekBarController) rangeConfiguration.getView()).setEnable(true);
            } else {
                ((SeekBarController) rangeConfiguration.getView()).setEnable(false);
            }
        }
    };

    private View.OnTouchListener zoomListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A single pointer goes first to a vertical bar. If the bar consumes the event, it
            // stops here; otherwise the detector still sees it, but false is returned so other
            // preview listeners get it. Two or more pointers go only to the scale detector.
            if (event.getPointerCount() < 2) {
                if (rangeConfiguration == null) {
                    return false;
                }
                if (rangeConfiguration.getView() instanceof  ZoomVerticalBar) {
                    ((SeekBarController) rangeConfiguration.getView()).setVisibleListener(visibleListener);
                    if (((ZoomVerticalBar) rangeConfiguration.getView()).setEvent(v, event)) {
                        return true;
                    }
                    scaleGestureDetector.onTouchEvent(event);
                    return false;
                }
                return false;
            } else {
                return scaleGestureDetector.onTouchEvent(event);
            }
        }
    };

    /**
     * Sets the same crop region on the preview and capture flows, then resends the preview request
     * so the new crop takes effect. A null mode is ignored.
     */
    private Mode.Request zoomChangedRequest = new Mode.Request() {
        @Override
        public void apply(Mode mode) {
            if (mode == null) {
                return;
            }
            mode.getPreviewFlow().setParameter(CaptureRequest.SCALER_CROP_REGION, currentCropRegion);

            mode.getCaptureFlow().setParameter(CaptureRequest.SCALER_CROP_REGION, currentCropRegion);

            mode.getPreviewFlow().capture(null);
        }
    };

    /**
     * Constructor.
     *
     * @param context           the BundleContext.
     * @param capability        identify the capability and activities of the function.
     * @param supportedZoomType supported zoom type.
     * @param unSupportToastRes string resource shown when zoom is not supported.
     * @param persister         persist info before and after configuration changed.
     */
    public ZoomExtension(BundleContext context, FunctionConfiguration capability, ZoomType supportedZoomType,
                         int unSupportToastRes, ZoomRatioPersister persister, SuperZoomToastManager superZoomToastManager) {
        super(context, capability);
        this.supportedZoomType = supportedZoomType;
        this.unSupportToastRes = unSupportToastRes;
        this.persister = persister;
        this.superZoomToastManager = superZoomToastManager;
    }

    public ZoomExtension(BundleContext context, FunctionConfiguration capability, ZoomType supportedZoomType,
                         int unSupportToastRes, ZoomRatioPersister persister, SuperZoomToastManager superZoomToastManager, LossyThresholdType lossyThresholdType) {
        this(context, capability,supportedZoomType,unSupportToastRes,persister,superZoomToastManager);
        this.lossyThresholdType = lossyThresholdType;
    }


    @Override
    public void init(CameraEnvironment env) {
        super.init(env);
        // The detector needs the context created by super.init, so it is built after that call.
        scaleGestureDetector = new ScaleGestureDetector(context, this);
        persister.init(context, env.get(PlatformService.class));

        if (platformService != null) {
            focusService = platformService.getService(FocusService.class);
            tipConfiguration = initTipConfiguration();
            tipService = platformService.getService(TipsPlatformService.class);
        }
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        if (menuConfigurationService != null) {
            menuConfigurationService.addMenuConfigurationListener(conflictListener, new String[]{
                    "rawphoto_extension", "config_20m" });
        }
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics silentCameraCharacteristics) {
        // With no characteristics, the range configuration is not built, which is why other paths
        // check it for null.
        if (silentCameraCharacteristics == null) {
            return;
        }
        cameraCropSupportType = silentCameraCharacteristics.get(CameraCharacteristics.SCALER_CROPPING_TYPE);
        isUseVerticalBar = isUseVerticalBar(silentCameraCharacteristics.get(CameraCharacteristicsEx.HUAWEI_OPTICAL_ZOOM_THRESHOLD));

        if (supportedZoomType == ZoomType.ApertureLossless) {
            this.cameraOpticalZoom = silentCameraCharacteristics.get(CameraCharacteristicsEx.HUAWEI_BIG_APERTURE_ZOOM_THRESHOLD);
        } else if(supportedZoomType == ZoomType.LossyAndLossless){
            this.cameraOpticalZoom = silentCameraCharacteristics.get(CameraCharacteristicsEx.HUAWEI_OPTICAL_ZOOM_THRESHOLD);
        }

        // The Byte threshold widens to float, so an aperture threshold of 4 gives a max zoom of
        // 4.0. LossyOnly and LossyAndLossless with Common thresholds both use the max digital
        // zoom.
        if (supportedZoomType == ZoomType.ApertureLossless && cameraOpticalZoom != null) {
            this.cameraMaxZoom = cameraOpticalZoom.byteValue();
        } else if (lossyThresholdType == LossyThresholdType.HwExtend) {
            Byte hwOpticalMaxZoomValue = silentCameraCharacteristics.get(CameraCharacteristicsEx.HUAWEI_OPTICAL_MAX_ZOOM_VALUE);
            if (hwOpticalMaxZoomValue != null) {
                this.cameraMaxZoom = hwOpticalMaxZoomValue.byteValue();
            } else {
                this.cameraMaxZoom = (Float) silentCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            }
        } else {
            this.cameraMaxZoom = (Float) silentCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        }

        this.zoomStep = (cameraMaxZoom - 1) * AppUtil.getFloatValue(R.dimen.zoom_seek_bar_step_value);

        // Built hidden; it uses cameraOpticalZoom, cameraMaxZoom and zoomStep, so it must come
        // after they are set.
        rangeConfiguration = initRangeConfiguration();
        rangeConfiguration.setVisible(false);
        if (supportedZoomType == ZoomType.UnSupported) {
            isZoomSupported = false;
        } else if (supportedZoomType == ZoomType.ApertureLossless && !CameraUtil.isBigApertureZoomSupported(silentCameraCharacteristics)) {
            isZoomSupported = false;
        } else {
            isZoomSupported = true;
        }
    }

    /**
     * Only whether the value is present matters; the threshold itself is not read here.
     */
    public boolean isUseVerticalBar(Byte opticalZoom) {
        if (null != opticalZoom) {
            return true;
        }
        return false;
    }

    /**
     * Bar runs from 1 to cameraMaxZoom, with default 1, the optical threshold as its mid point and
     * zoomStep per step. The listener turns each value into a zoom call.
     */
    protected RangeConfiguration initRangeConfiguration() {
        RangeConfigurationBuilder rangeConfigurationBuilder =
                getBaseRangeConfigurationBuilder().rank(0)
                        .name("zoomSeekBar")
                        .defaultValue(String.valueOf(1))
                        .seekBarMinValue(String.valueOf(1))
                        .seekBarMidValue(cameraOpticalZoom == null ? null : String.valueOf(cameraOpticalZoom))
                        .seekBarMaxValue(String.valueOf(cameraMaxZoom))
                        .minusDescription(context.getString(R.string.accessibility_zoom_out))
                        .plusDescription(context.getString(R.string.accessibility_zoom_in))
                        .valueDescription(context.getString(R.string.accessibility_zoom_level))
                        .valueDescriptionType(3)
                        .seekBarMinMaxUiType(1)
                        .seekBarStepValue(String.valueOf(zoomStep))
                        .seekBarDiffValue(String.valueOf(1))
                        .seekBarProgressDrawable(context.getDrawable(R.drawable.bar_beauty))
                        .seekBarMinusDrawable(context.getDrawable(R.drawable.ic_camera_zoom_decrease))
                        .seekBarPlusDrawable(context.getDrawable(R.drawable.ic_camera_zoom_add))
                        .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                            @Override
                            public void onValueChanged(String newValue) {
                                Log.d(TAG, "Zoom value onChange to:" + newValue);
                                // hide the CAF indicator while zooming and show it again one second after the last change
                                focusService.showCafIndicator(false);
                                // Removing the earlier message makes only the last change count.
                                // Changes at 0 s and 0.5 s bring the indicator back at 1.5 s.
                                handler.removeMessages(MSG_SHOW_CAF_INDICATOR);
                                handler.sendEmptyMessageDelayed(MSG_SHOW_CAF_INDICATOR, 1000);

                                // Without a session the value is kept in the bar only; no crop
                                // region is sent.
                                if (sessionAvailable) {
                                    // Gesture and key paths set their label before moving the bar,
                                    // so this fills in "bar" only when nothing else did.
                                    if (triggerType == null) {
                                        triggerType = "bar";
                                    }
                                    zoom(Float.valueOf(newValue));
                                }
                            }
                        });
        // Vertical bars sit at CURVE_BAR, and horizontal ones at EFFECT_BAR as a horizontal
        // seek-bar item.
        if (isUseVerticalBar) {
            return rangeConfigurationBuilder
                    .verticalSeekBar(Location.CURVE_BAR);
        }
        return rangeConfigurationBuilder
                .horizontalSeekBar(Location.EFFECT_BAR, RangeConfiguration.Type.HORIZONTAL_SEEK_BAR_ITEM);
    }

    private void changeRangeConfigurationVisibility(boolean isVisible) {
        if (rangeConfiguration == null) {
            return;
        }
        rangeConfiguration.setVisible(isVisible);
        rangeConfiguration.update();
    }

    /**
     * Get the crop region for normal zoom
     *
     * @param sensorSize Sensor size rect
     * @param zoomRatio  The zoom ratio need to get crop region
     * @return The crop region for normal zoom
     */
    static Rect getCenterZoomRect(Rect sensorSize, float zoomRatio) {
        // Keeps the center and divides width and height by the ratio, truncating to int. A
        // 4000x3000 array at ratio 2 gives Rect(1000, 750, 3000, 2250).
        int centerX = sensorSize.centerX();
        int centerY = sensorSize.centerY();

        int halfWidth = (int) (sensorSize.width() / zoomRatio / 2);
        int halfHeight = (int) (sensorSize.height() / zoomRatio / 2);

        return new Rect(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
    }

    private void calcCropRegion() {
        SilentCameraCharacteristics silentCameraCharacteristics = this.cameraService.getCameraCharacteristics();
        // Cleared first so an array from a previously opened camera is not reused.
        cameraActiveArray = null;
        if (Util.isUsingSecondarySensorOnly()) {
            int[] pixelArraySize = silentCameraCharacteristics.get(CameraCharacteristicsEx.HUAWEI_SENCONDARY_SENSOR_PIXEL_ARRAY_SIZE);
            Log.d(TAG, "Get " + CameraCharacteristicsEx.HUAWEI_SENCONDARY_SENSOR_PIXEL_ARRAY_SIZE.getName() + " : " + Arrays.toString(pixelArraySize));
            // The secondary array is used only when it has exactly four values; otherwise the
            // standard active array size is used.
            if (null != pixelArraySize && pixelArraySize.length == 4) {
                // The array contains 4 numbers in order as left, top, right, bottom
                // set cropRegion as Rect(int left, int top, int right, int bottom)
                cameraActiveArray = new Rect(pixelArraySize[0], pixelArraySize[1], pixelArraySize[2], pixelArraySize[3]);
            } else {
                Log.w(TAG, "Error translating " + CameraCharacteristicsEx.HUAWEI_SENCONDARY_SENSOR_PIXEL_ARRAY_SIZE.getName() + " : " + Arrays.toString(pixelArraySize));
            }
        }
        if (cameraActiveArray == null) {
            cameraActiveArray = silentCameraCharacteristics
                    .get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        }
    }

    private void zoom(float ratio) {
        // With raw on, only a reset to 1.0 gets through.
        if (isRawOpened && ratio != 1.0f) {
            return;
        }
        this.currentZoomRatio = ratio;
        this.currentCropRegion = getCenterZoomRect(cameraActiveArray, currentZoomRatio);

        Log.d(TAG, "ratio: " + currentZoomRatio + " region: " + currentCropRegion);
        // The request is applied before the event is posted, so subscribers learn of a region
        // already sent to the flows.
        applyZoomChanged();
        if (bus != null) {
            bus.post(new GlobalChangeEvent.ZoomRatioChanged(currentCropRegion, triggerType));
            // Cleared so the next change starts with no source and the bar listener can label it.
            triggerType = null;
        }
        // Crossing above 2 sets the menu entry named after this function to "on" through the
        // configuration service's listener interface. The start tip appears once, through
        // superZoomToastManager, and only in CaptureFlowImpl flows; its string id is looked up by
        // name at runtime.
        if (ratio > 2.0f && !enterSuperZoom) {
            ((MenuConfigurationService.MenuConfigurationListener) menuConfigurationService).onConfigurationChanged(
                    3,
                    functionConfiguration.getName(), "on");
            enterSuperZoom = true;
            if (!superZoomToastManager.hasShown() && mode.getCaptureFlow() instanceof CaptureFlowImpl) {
                int id = pluginContext.getResources()
                        .getIdentifier("super_zoom_start_Toast",
                                "string",
                                "com.huawei.camera");
                if (tipService != null) {
                    tipService.show(tipConfiguration, pluginContext.getString(id), 2000);
                }
                superZoomToastManager.setShown();
            }
        } else if (ratio < 2.0f && enterSuperZoom) {
            ((MenuConfigurationService.MenuConfigurationListener) menuConfigurationService).onConfigurationChanged(
                    3,
                    functionConfiguration.getName(), "off");
            enterSuperZoom = false;
        }
    }

    private void showToast(String content) {
        if (tipService != null) {
            tipService.show(tipConfiguration, content, 2000);
        }
    }

    /**
     * Posts to the UI thread through ActivityUtil so the view calls run there. It ends any pending
     * key action before hiding the bar.
     */
    private void hideSeekBar() {
        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
            @Override
            public void run() {
                if (hasZoomEventStarted) {
                    ((SeekBarController) rangeConfiguration.getView()).setOneActionStop();
                    hasZoomEventStarted = false;
                }
                ((SeekBarController) rangeConfiguration.getView()).hide();
            }
        });
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Returning true even when zoom is blocked makes the detector treat this step as handled,
        // so the next span delta starts from here.
        if (!checkZoomSupported(true)) {
            return true;
        }
        triggerType = "twoFinger";
        // The span change in pixels is scaled so a full screen width covers the whole zoom range:
        // +108 px with max 10 on a 1080 px screen adds 1.0.
        float delta = (detector.getCurrentSpan() - detector.getPreviousSpan());
        // [0,Max] mapping  [0,width]
        delta = delta * cameraMaxZoom / AppUtil.getScreenWidth();
        ((SeekBarController) rangeConfiguration.getView()).setValueBy(delta);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        ((SeekBarController) rangeConfiguration.getView()).setOneActionStart();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        ((SeekBarController) rangeConfiguration.getView()).setOneActionStop();
    }

    protected TipConfiguration initTipConfiguration() {
        return getBaseTipConfigurationBuilder()
                .tipShowType("tip_show_always")
                .tipToast();
    }

    private void applyZoomChanged() {
        zoomChangedRequest.apply(mode);
    }

    /**
     * Checks run in order: unsupported, raw, then 20M. The unsupported toast needs hint and a
     * positive resource, while the raw and 20M toasts are shown whatever hint is.
     */
    private boolean checkZoomSupported(boolean hint) {
        if (!isZoomSupported) {
            if (unSupportToastRes > 0 && hint) {
                showToast(pluginContext.getString(unSupportToastRes));
            }
            return false;
        }
        if (isRawOpened) {
            showToast(pluginContext.getString(R.string.raw_image_zoom_disable_Toast));
            return false;
        }
        if (is20MSuperResolution) {
            showToast(pluginContext.getString(R.string.tip_cannot_zoom_in_20m));
            return false;
        }
        return true;
    }

    /**
     * Each key-down moves the bar by one zoomStep; the first down of a press opens an action, and
     * key-up closes it.
     */
    @Subscribe
    public void onZoomEvent(CameraKeyEvent.ZoomEvent event) {
        if (!checkZoomSupported(true)) {
            return;
        }
        triggerType = "volumeKey";
        if (event.onKeyDown) {
            if (!hasZoomEventStarted) {
                hasZoomEventStarted = true;
                ((SeekBarController) rangeConfiguration.getView()).setOneActionStart();
            }
            if (event.isZoomUp) {
                ((SeekBarController) rangeConfiguration.getView()).setValueBy(zoomStep);
            } else {
                ((SeekBarController) rangeConfiguration.getView()).setValueBy(-zoomStep);
            }
        } else {
            ((SeekBarController) rangeConfiguration.getView()).setOneActionStop();
            hasZoomEventStarted = false;
        }
    }

    @Override
    public void preAttach(Mode mode) {
        super.preAttach(mode);
        // Must run before zoom below, because zoom builds the crop from cameraActiveArray.
        calcCropRegion();
        uiController.addPreviewTouchListener(zoomListener);
        boolean needPersist = persister.acquireIsNeedPersist(mode);
        // When the persister asks for it, the bar's current value is reapplied. Burst flows return
        // here, so bus registration and the pre-capture handlers below are not added for them.
        if (needPersist && isZoomSupported) {
            if (mode.getCaptureFlow() instanceof BurstFlowImpl) {
                return;
            }
            currentZoomRatio = Float.parseFloat(rangeConfiguration.getValue());
            zoom(currentZoomRatio);
            rangeConfiguration.setValue(String.valueOf(currentZoomRatio), false);
            rangeConfiguration.update();
        } else {
            zoom(1.0f);
            rangeConfiguration.setValue(String.valueOf(1), true);
            rangeConfiguration.update();
        }
        // Registering makes produceZoomRatio give new subscribers the current region at once.
        bus.register(this);

        mode.getCaptureFlow().addPreCaptureHandler(preCaptureHandler);

        if (mode.getCaptureFlow() instanceof VideoFlow) {
            ((VideoFlow) mode.getCaptureFlow()).addRecordStateCallback(recordStateCallback);
        }

        // reset zoom switch states
        this.is20MSuperResolution = false;

        // Rank 63 handler for CaptureFlowImpl: while in super zoom it shows a hold-steady tip, and
        // it always resolves the promise so the capture goes on.
        if (mode.getCaptureFlow() instanceof CaptureFlowImpl) {
            mode.getCaptureFlow().addPreCaptureHandler(new Mode.CaptureFlow.PreCaptureHandler() {
                @Override
                public int getRank() {
                    return 63;
                }

                @Override
                public void handle(CaptureParameter config, Promise promise) {
                    if (enterSuperZoom) {
                        int id = pluginContext.getResources().getIdentifier("super_zoom_keep_phone_stable_hint_Toast",
                                "string",
                                "com.huawei.camera");
                        if (tipService != null) {
                            tipService.show(tipConfiguration, pluginContext.getString(id),
                                    2000);
                        }
                    }
                    promise.done();
                }
            });
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Lets the persister release what it set up in init.
        persister.destroy();
    }

    @Override
    public void detach() {
        // Turns the super-zoom menu state off so it does not stay on after the mode leaves.
        if (enterSuperZoom) {
            ((MenuConfigurationService.MenuConfigurationListener) menuConfigurationService).onConfigurationChanged(
                    3,
                    functionConfiguration.getName(), "off");
            enterSuperZoom = false;
        }
        // Drops a pending CAF message so it does not fire after detach.
        handler.removeMessages(MSG_SHOW_CAF_INDICATOR);
        uiController.removePreviewTouchListener(zoomListener);
        // Cleared so the producer reports a null region until the next preAttach zooms again.
        currentCropRegion = null;
        bus.unregister(this);

        // Closes a key action whose key-up never arrived before detach.
        if (hasZoomEventStarted) {
            ((SeekBarController) rangeConfiguration.getView()).setOneActionStop();
            hasZoomEventStarted = false;
        }
        changeRangeConfigurationVisibility(false);

        mode.getCaptureFlow().removePreCaptureHandler(preCaptureHandler);

        if (menuConfigurationService != null) {
            menuConfigurationService.removeMenuConfigurationListener(conflictListener, new String[]{
                    "rawphoto_extension", "config_20m" });
        }

        super.detach();
    }

    @Produce
    public GlobalChangeEvent.ZoomRatioChanged produceZoomRatio() {
        return new GlobalChangeEvent.ZoomRatioChanged(currentCropRegion, triggerType);
    }

    /**
     * Chosen by the caller and read in onCameraOpened; LossyOnly has no branch of its own, so it
     * takes no optical threshold and uses the max digital zoom.
     */
    enum ZoomType {
        LossyAndLossless,
        ApertureLossless,
        LossyOnly,
        UnSupported,
    }

}
