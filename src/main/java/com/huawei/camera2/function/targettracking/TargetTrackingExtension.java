/*
 * Tracks a subject the user taps in the camera preview: a native tracker finds the target in each
 * preview frame, an icon is drawn over it, and the continuous-autofocus region follows it once it
 * settles. attach registers focus, pro-mode and menu listeners, then starts or stops tracking from
 * the saved option value. startTracking sets the tracking request key to 1 and installs a
 * preview-frame handler and a capture handler. Each preview frame goes through syncNativeProcess
 * to nativeProcessFrame, and processResult maps the returned rectangle to the screen and may set a
 * focus region. The point, focus and native-state fields are shared by frame handlers, focus
 * callbacks and UI-thread runnables, and are guarded by the instance monitor.
 */
package com.huawei.camera2.function.targettracking;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.ConfigurationBuilder;
import com.huawei.camera2.api.internal.VideoPreviewFlowImpl;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.platform.service.ProFunctionService;
import com.huawei.camera2.api.platform.service.ResolutionService;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.Coordinate;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2.utils.constant.UiRankConstant;
import com.huawei.camera2ex.CaptureRequestEx;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Base class of target tracing extension feature
 */
public abstract class TargetTrackingExtension extends FunctionBase {
    protected static final String TAG = "osgi NCAM_" + TargetTrackingExtension.class.getSimpleName();

    /**
     * Set to false when loading the native library throws, including an UnsatisfiedLinkError.
     * isAvailable returns this flag for back cameras, so the feature is not offered when the
     * library is absent.
     */
    private static boolean isLibExist = true;
    static {
        try {
            System.loadLibrary("TargetTracking");
        } catch (Error error) {
            isLibExist = false;
            Log.e(TAG, "load library target tracking error:" + error.getMessage());
        }
    }

    /**
     * Top-left corners of recent target rectangles that moved far, newest first. isNeedAutoFocus
     * keeps at most four and clears the list once Util.isPointsStable accepts them.
     */
    private LinkedList<Point> points = new LinkedList<>();
    /**
     * Filled in init from the minimum size of the tracking drawable. Used to centre both the drawn
     * icon and the focus rectangle on the target centre.
     */
    private int targetIndicatorHeight;
    private int targetIndicatorWidth;
    // touch point coordinate in picture coordinates
    private Point startPoint;
    // current tracking point coordinate in preview View
    private Point currentPoint;

    private boolean isStartingTrack;
    /**
     * Mirrors the option value being "on". It gates tap-to-select in onStart and whether onFocused
     * unlocks focus.
     */
    private boolean isSettingTracking;
    /**
     * Written by onFocused only for a user, non-auto focus. processResult shows the indicator and
     * refocuses only while this is true.
     */
    private boolean isFocused = false;
    /**
     * Recorded in onStart so that onFocused can tell whether the focus that just finished began
     * with the user.
     */
    private boolean isFoucsFromUser = false;
    // flag means focusing the target
    private boolean isFocusingTarget;

    /**
     * Last reported pro focus mode, reset to AF_C on attach. Tap selection and the
     * video-resolution rule both require AF_C.
     */
    private ProFunctionService.ProFocusMode currentProFocusMode = ProFunctionService.ProFocusMode.AF_C;

    private FocusService focusService;
    private ResolutionService mResolutionService = null;
    /**
     * After a resolution change, clears the tracked point and focus region, provided a mode is
     * attached.
     */
    private ResolutionService.ResolutionCallback mResolutionCallback = new ResolutionService.ResolutionCallback() {
        @Override
        public void onRestartFirstPreviewArrived(boolean isRestart) {
        }

        @Override
        public void onPreChangeResolution(String size, boolean isRestart) {
        }

        @Override
        public void onPostChangeResolution(String size, boolean isRestart) {
            Log.i(TAG,"Current Resolution = " + size);
            if (mode == null) {
                return;
            }
            resetTracking();
        }
    };
    private ProFunctionService proFunctionService;
    // last rectangle the focus was moved to
    private RectF focusRectF = new RectF();
    private Coordinate coordinateCalculator;
    private boolean isNativeProcessing;

    private TargetTrackingIndicator targetTrackingIndicator;
    /**
     * Passed to the native calls as frame height and width. previewWidth also scales the refocus
     * distance threshold.
     */
    protected int previewWidth;
    protected int previewMarginTop;
    protected int previewHeight;
    protected int previewLayoutHeight;
    protected int previewLayoutWidth;
    /**
     * Main-looper handler. startTracking uses it to re-enable the option 100 ms after disabling
     * it.
     */
    Handler handler;
    Runnable setItemEnableRunnable;

    public TargetTrackingExtension(BundleContext bundleContext, FunctionConfiguration uiConfiguration) {
        super(bundleContext, uiConfiguration);
        handler = new Handler(Looper.getMainLooper());
        setItemEnableRunnable = new Runnable() {

            @Override
            public void run() {
                setItemEnable(true);
            }
        };
    }

    /**
     * Native calls follow a fixed order: nativeInit in attach, then nativeProcessFrame per preview
     * frame, then nativeStop when stopping after a frame was processed, then nativeDestroy in
     * detach.
     */
    public native void nativeInit();

    /**
     * Takes the frame's Y-plane buffer, the current point in preview coordinates, and the frame
     * height before the width. It returns the target's x, y, width and height.
     */
    public native TargetInfo nativeProcessFrame(ByteBuffer yBuffer, int pointX, int pointY, int height, int width);

    public native void nativeStop(int height, int width);

    public native void nativeDestroy();

    /**
     * Installed on the preview flow while tracking is on. For each frame it runs the tracker on
     * the image, then completes the promise when one is given.
     */
    Mode.CaptureFlow.PostCaptureHandler postPreviewCaptureHandler = new Mode.CaptureFlow.PostCaptureHandler() {
        @Override
        public int getRank() {
            return 10;
        }

        @Override
        public void handle(CaptureData data, Promise promise) {
            // sync native process
            syncNativeProcess(data.getImage());
            if (promise != null) {
                promise.done();
            }
        }
    };

    /**
     * Installed on the capture flow. After a capture it clears the target, so a new tap is needed
     * to track again.
     */
    Mode.CaptureFlow.PostCaptureHandler postCaptureHandler = new Mode.CaptureFlow.PostCaptureHandler() {
        @Override
        public int getRank() {
            return 50;
        }

        @Override
        public void handle(CaptureData data, Promise promise) {
            resetTracking();
            if (promise != null) {
                promise.done();
            }
        }
    };

    private FocusService.FocusStateCallback focusStateCallback = new FocusService.FocusStateCallback() {

        @Override
        public void onStart(Point point, boolean isFocusFromUser) {
            TargetTrackingExtension.this.isFoucsFromUser = isFocusFromUser;
            // only a user focus in AF_C mode selects a new target
            if (targetTrackingIndicator != null && isSettingTracking && isFocusFromUser
                    && currentProFocusMode.equals(ProFunctionService.ProFocusMode.AF_C)) {
                // The tap point arrives in picture coordinates and is converted once to the
                // preview coordinates that nativeProcessFrame expects. A null point clears
                // currentPoint, so syncNativeProcess skips frames until the next tap.
                synchronized (TargetTrackingExtension.this) {
                    isFocused = false;
                    startPoint = point;
                    if (startPoint != null) {
                        currentPoint = coordinateCalculator.pictureToPreview(startPoint);
                    } else {
                        currentPoint = null;
                    }
                }
            }
        }

        @Override
        public boolean onFocused(boolean isFocused, boolean isAutoFocus) {
            synchronized (TargetTrackingExtension.this) {
                if (isFoucsFromUser && !isAutoFocus) {
                    TargetTrackingExtension.this.isFocused = isFocused;
                    if (isSettingTracking) {
                        focusService.unlockFocus(0);
                        return true;
                    }
                }
                return false;
            }
        }

        @Override
        public void onFocusModeChanged(FocusService.FocusMode focusMode) {

        }

        @Override
        public void onEnterMeteringSeparate(boolean isCrossedSeparate) {
            resetTracking();
        }

        @Override
        public void onUnLocked() {

        }

        @Override
        public void onManualFocusDistanceChanged(float fNewDistance) {

        }
    };

    private ProFunctionService.StateCallback proStateCallback = new ProFunctionService.StateCallback() {
        @Override
        public void onFocusModeChanged(ProFunctionService.ProFocusMode fm) {
            if (fm == null) {
                return;
            }
            if (fm.equals(ProFunctionService.ProFocusMode.AF_C) && !is60FpsVideo() && !is4KVideo()) {
                // pro focus mode changed to auto focus and detail differently adapt to
                // target track status
                if (optionConfiguration.getValue().equals("on")) {
                    startTracking();
                }
                optionConfiguration.setVisible(true);
            } else {
                if (optionConfiguration.getValue().equals("on")) {
                    stopTracking();
                }
                optionConfiguration.setVisible(false);
            }
            optionConfiguration.update();
            currentProFocusMode = fm;
        }
    };

    private boolean is60FpsVideo() {
        // Returns false for any preview flow that is not a video flow. is4KVideo below does the
        // same check.
        if (mode.getPreviewFlow() instanceof VideoPreviewFlowImpl) {
            return ((VideoPreviewFlowImpl)mode.getPreviewFlow()).is60FpsVideo();
        }
        return false;
    }

    private boolean is4KVideo() {
        if (mode.getPreviewFlow() instanceof VideoPreviewFlowImpl) {
            return ((VideoPreviewFlowImpl)mode.getPreviewFlow()).is4KVideo();
        }
        return false;
    }

    /**
     * When true, this instance takes part only in conflict handling. It skips native init, focus
     * callbacks and tracking, and getConfiguration exposes only functionConfiguration.
     */
    public abstract boolean isForConflict();

    private MenuConfigurationService.MenuConfigurationListener conflictListener =
            new MenuConfigurationService.MenuConfigurationListener() {
        // Two rules apply. First, turning on touch or smile capture switches this option off while
        // it is on. Second, for the video variant, a resolution value ending in "_60" such as
        // "1920x1080_60", the value "3840x2160", or a non-AF_C focus mode hides the option and
        // stops tracking. Any other resolution re-reads the option value and follows it.
        @Override
        public void onConfigurationChanged(int event, String key, String value) {
            // if the capture buttons are opened, the capture button action is given priority
            if (("touch_capture_extension".equals(key) || "smile_capture_extension".equals(key))
                    && "on".equals(value)
                    && "on".equals(TargetTrackingExtension.this.optionConfiguration.getValue())) {
                TargetTrackingExtension.this.optionConfiguration.setValue("off", true);
                optionConfiguration.update();
                if (!isForConflict()) {
                    setTracking(false);
                }
            }
            if ("target_tracking_extension_video".equals(functionConfiguration.name)
                    && "video_resolution_extension".equals(key)) {
                if (value == null) {
                    return;
                }
                boolean is60Fps = value.endsWith("_60");
                boolean isAfcMode = ProFunctionService.ProFocusMode.AF_C.equals(currentProFocusMode);
                boolean is4KResulution = "3840x2160".equals(value);

                if (is60Fps || !isAfcMode || is4KResulution) {
                    optionConfiguration.setValue("off", false);
                    optionConfiguration.setVisible(false);
                    isSettingTracking = false;
                    setTracking(false);
                } else {
                    optionConfiguration.refreshValue();
                    isSettingTracking = optionConfiguration.getValue().equals("on");
                    optionConfiguration.setVisible(true);
                    setTracking(isSettingTracking);
                }
                optionConfiguration.update();
            }
        }
    };

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        if (!isForConflict()) {
            isSettingTracking = "on".equals(optionConfiguration.getValue());

            nativeInit();

            focusService = platformService.getService(FocusService.class);
            proFunctionService = platformService.getService(ProFunctionService.class);
            if (focusService != null) {
                focusService.addStateCallback(focusStateCallback);
            }
            if (proFunctionService != null) {
                proFunctionService.addStateCallback(proStateCallback);
            }

            currentProFocusMode = ProFunctionService.ProFocusMode.AF_C;

            if (isStartingTrack) {
                setItemEnable(false);
                isStartingTrack = false;
            }
            synchronized (this) {
                isNativeProcessing = false;
            }
            setTracking(isSettingTracking);
        } else {
            isSettingTracking = false;
            setTracking(false);
        }
        if (menuConfigurationService != null) {
            menuConfigurationService.addMenuConfigurationListener(conflictListener,
                    new String[] {"touch_capture_extension","smile_capture_extension","video_resolution_extension"});
            if (menuConfigurationService instanceof MenuConfigurationService.MenuConfigurationListener) {
                 ((MenuConfigurationService.MenuConfigurationListener)menuConfigurationService).onConfigurationChanged(
                         3, functionConfiguration.getName(), optionConfiguration.getValue());
            }
        }
    }

    @Override
    public void detach() {
        if (menuConfigurationService != null) {
            menuConfigurationService.removeMenuConfigurationListener(conflictListener,
                    new String[] {"touch_capture_extension","smile_capture_extension","video_resolution_extension"});
        }
        if (!isForConflict()) {
            focusService.removeStateCallback(focusStateCallback);
            proFunctionService.removeStateCallback(proStateCallback);
            optionConfiguration.setVisible(true);
            mResolutionService.removeResolutionCallback(mResolutionCallback);
            stopTracking();
            syncNativeDestroy();
        }
        handler.removeCallbacks(setItemEnableRunnable);
        setItemEnable(true);

        super.detach();
    }

    @Override
    public void preAttach(Mode mode) {
        super.preAttach(mode);
        mResolutionService = platformService.getService(ResolutionService.class);
        mResolutionService.addResolutionCallback(mResolutionCallback);
    }

    // clear the tracked point, hide the indicator and release the focus region
    private void resetTracking() {
        synchronized (TargetTrackingExtension.this) {
            currentPoint = null;
            startPoint = null;
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    targetTrackingIndicator.hide(true);
                }
            });
            resetFocus();
        }
    }

    /**
     * Returns early while the option is disabled. Because the option is also disabled for 100 ms
     * below, a second start within that window does nothing.
     */
    private void startTracking() {
        if (!optionConfiguration.isEnabled()) {
            return;
        }
        Log.begin(TAG, "startTracking");
        Log.d(TAG, "previewWidth : " + previewWidth);
        Log.d(TAG, "previewHeight : " + previewHeight);
        // disable extension option
        setItemEnable(false);
        handler.postDelayed(setItemEnableRunnable, 100);

        // set target tracking focus mode
        setTargetTrackingFocusMode((byte)1);

        // Both handlers are removed again in stopTracking.
        mode.getPreviewFlow().addPostCaptureHandler(postPreviewCaptureHandler);
        mode.getCaptureFlow().addPostCaptureHandler(postCaptureHandler);
        Log.end(TAG, "startTracking");
    }

    /**
     * Changes the enabled state without an immediate refresh and posts the menu update to the UI
     * thread.
     */
    private void setItemEnable(boolean isEnable) {
        if (this.optionConfiguration == null) {
            return;
        }
        this.optionConfiguration.setEnable(isEnable, false);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                optionConfiguration.update();
            }
        });
    }

    // set target tracking focus mode
    private void setTargetTrackingFocusMode(byte value) {
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_TARGET_TRACKING_MODE, value);
        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_TARGET_TRACKING_MODE, value);
        mode.getPreviewFlow().capture(null);
    }

    /**
     * Runs under the same monitor as syncNativeProcess, so no frame reaches the tracker mid-stop.
     * nativeStop is called only if a frame was processed since the last stop.
     */
    private void stopTracking() {
        Log.begin(TAG, "stopTracking");

        synchronized (TargetTrackingExtension.this) {
            resetTracking();
            if (isNativeProcessing) {
                isNativeProcessing = false;
                syncNativeStop();
            }

            // turn off the tracking focus mode and remove the frame handlers
            setTargetTrackingFocusMode((byte)0);

            mode.getPreviewFlow().removePostCaptureHandler(postPreviewCaptureHandler);
            mode.getCaptureFlow().removePostCaptureHandler(postCaptureHandler);
        }
        Log.end(TAG, "stopTracking");
    }

    private void syncNativeStop() {
        synchronized (this) {
            nativeStop(previewHeight, previewWidth);
        }
    }

    /**
     * Passes a preview frame and the current point to the native tracker
     * and handles the returned target rectangle.
     */
    private void syncNativeProcess(Image image) {
        Rect rect;
        synchronized (this) {
            if (currentPoint == null || null == image) {
                return;
            }
            ByteBuffer yBuffer = CameraUtil.getBufferFromImage(image);
            if (coordinateCalculator == null) {
                return;
            }
            Log.i(TAG, "transformToPreviewCoordinate x: " + currentPoint.x + " y: " + currentPoint.y);
            TargetInfo targetInfoResult = nativeProcessFrame(yBuffer, currentPoint.x, currentPoint.y, previewHeight, previewWidth);

            // Records that the tracker has state to stop, which stopTracking checks.
            isNativeProcessing = true;

            rect = new Rect();
            rect.left = targetInfoResult.getTargetX();
            rect.top = targetInfoResult.getTargetY();
            rect.right = rect.left + targetInfoResult.getTargetWidth();
            rect.bottom = rect.top + targetInfoResult.getTargetHeight();

            Log.i(TAG, String.format("rect left=(%d), top=(%d), right=(%d), bottom=(%d)", rect.left, rect.top, rect.right, rect.bottom));
        }
        processResult(rect);
    }

    private void processResult(Rect rect) {
        // rect is empty or target selected
        if (rect == null || rect.isEmpty() || rect.left <= 0 || rect.top <= 0 || rect.height() >= 10000 || rect.width() >= 10000) {
            Log.d(TAG, "no target");
            ((Activity)targetTrackingIndicator.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    targetTrackingIndicator.hide(true);
                }
            });
            resetFocus();
            focusRectF = null;
            return;
        }

        if (coordinateCalculator == null) {
            return;
        }
        // The target centre is mapped to the screen, and an indicator-sized box is centred on it.
        // For example, a screen centre of (500, 300) with an 80x80 icon gives (460, 260, 540,
        // 340).
        Point point = coordinateCalculator.pictureToScreen(new Point(rect.centerX(), rect.centerY()));
        Log.i(TAG, "transformToScreenCoordinate x: " + point.x + " y: " + point.y);
        RectF rectF = new RectF(point.x - targetIndicatorWidth / 2, point.y - targetIndicatorHeight / 2,
                point.x + targetIndicatorWidth / 2, point.y + targetIndicatorHeight / 2);

        // The indicator point moves every frame, but it is made visible only while a target is set
        // and the tap focus succeeded.
        targetTrackingIndicator.onTargetDetection(point);

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (TargetTrackingExtension.this) {
                    if (currentPoint != null && isFocused) {
                        targetTrackingIndicator.show(true);
                    }
                }
            }
        });

        // Refocus needs both a successful tap focus and a box that isNeedAutoFocus considers new
        // and settled.
        if (!isNeedAutoFocus(focusRectF, rectF) || !isFocused) {
            return;
        }
        // target selected and target changed
        focusRectF = rectF;

        // ready to autofocus
        rect = new Rect();
        Util.rectFToRect(rectF, rect);
        // The screen box is converted to driver coordinates for the metering rectangle.
        Rect rcDriver = coordinateCalculator.uiToDriver(rect);
        Log.i(TAG, "screen rect: " + rect + " => focus region: " + rcDriver);

        // keep the region's origin and size non-negative
        if (rcDriver.left < 0) {
            rcDriver.left = 0;
        }
        if (rcDriver.top < 0) {
            rcDriver.top = 0;
        }
        if (rcDriver.width() < 0) {
            rcDriver.right = rcDriver.left;
        }
        if (rcDriver.height() < 0) {
            rcDriver.bottom = rcDriver.top;
        }
        MeteringRectangle rectRegion = new MeteringRectangle(rcDriver.left, rcDriver.top, rcDriver.width(), rcDriver.height(),
                MeteringRectangle.METERING_WEIGHT_MAX);
        autoFocusAndLock(rectRegion);
    }

    // auto focus the target and lock focus
    private void autoFocusAndLock(final MeteringRectangle region) {
        if (region == null || focusService == null) {
            return;
        }
        // set caf region to focus on target
        focusService.setCafRegion(region);
        // Records that a region was set, so resetFocus knows to clear it.
        isFocusingTarget = true;
    }

    // The tarcking rectangle changed need to refocus on it
    private boolean isNeedAutoFocus(RectF oldRect, RectF newRect) {
        // A missing box, or one with left 0, never refocuses. If there is no previous box, the new
        // one refocuses at once. Otherwise the box must move more than previewWidth/15, as
        // measured by Util.distance (96 px when previewWidth is 1440), and the last up to four
        // such far moves must pass Util.isPointsStable. Small moves leave the list untouched.
        if (newRect == null || newRect.left == 0) {
            return false;
        }
        if (oldRect == null || oldRect.left == 0) {
            return true;
        }

        // distance between the old and the new rectangle
        float distance = Util.distance(oldRect, newRect);
        if (distance > 1.0f / 15f * previewWidth) {
            points.addFirst(new Point((int)newRect.left, (int)newRect.top));
            if (points.size() > 4) {
                points.removeLast();
            }
            if (Util.isPointsStable(points)) {
                points.clear();
                return true;
            }
        }

        return false;
    }

    private void resetFocus() {
        // Clears the region only after autoFocusAndLock set one, so repeated resets do not repeat
        // the call to the focus service.
        if (isFocusingTarget) {
            // clear the caf region
            if (focusService != null) {
                focusService.setCafRegion(null);
            }
            isFocusingTarget = false;
        }
    }

    /**
     * Routes the option value to startTracking or stopTracking.
     */
    private void setTracking(boolean isTracking) {
        if (isTracking) {
            startTracking();
        } else {
            stopTracking();
        }
    }

    private void syncNativeDestroy() {
        synchronized (this) {
            nativeDestroy();
        }
    }

    @Override
    public List<UiElement> getUiElements() {
        return Collections.singletonList((UiElement) new UiElementImpl(
                0,
                Location.PREVIEW_AREA,
                targetTrackingIndicator,
                null,
                null
                ));
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        Log.d(TAG, "TargetTrackingExtension init");
        coordinateCalculator = environment.get(Coordinate.class);

        Drawable indicatorDrawable = context.getDrawable(R.drawable.ic_tracking);
        targetIndicatorWidth = indicatorDrawable.getMinimumWidth();
        targetIndicatorHeight = indicatorDrawable.getMinimumHeight();
        targetTrackingIndicator = new TargetTrackingIndicator(context, targetIndicatorWidth, targetIndicatorHeight);
        optionConfiguration = initOptionConfiguration();
    }

    protected void updateCurrentPointer() {
        // Recomputes the preview point from the stored tap point in picture coordinates, for
        // callers whose coordinate mapping may have changed. It does nothing when no target has
        // been tapped.
        synchronized (this) {
            if (startPoint != null) {
                currentPoint = coordinateCalculator.pictureToPreview(startPoint);
                Log.i(TAG, "updateCurrentPointer,currentTouchX=" + currentPoint.x + ",currentTouchY=" + currentPoint.y);
            }
        }
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        return getBaseOptionConfigurationBuilder()
                .rank(UiRankConstant.SettingsMenu.TARGET_TRACKING.ordinal())
                .icon(pluginContext.getDrawable(R.drawable.ic_camera_setting_object_tracking))
                .title(pluginContext.getString(R.string.pref_target_tracking_title_379))
                .remark(pluginContext.getString(R.string.Other_Settings_ObjectTrackTips))
                .defaultValue("off")
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                    @Override
                    public void onValueChanged(String value) {
                        isSettingTracking = "on".equals(value);
                        setTracking(isSettingTracking);
                    }
                })
                .describedToggle(Location.SETTINGS_MENU);
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics characteristics) {
        if ((int) characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
            return isLibExist;
        }

        return false;
    }

    @Override
    public Configuration getConfiguration() {
        if (isForConflict()) {
            return ConfigurationBuilder.of(new ConfigurationItem[] {functionConfiguration});
        }
        return super.getConfiguration();
    }

}
