/*
 * Routes preview touches and calls from other components to a focus operator and a metering
 * operator, and decides when to reset the camera to continuous auto-focus. It is wired up in a
 * fixed order: init(CameraEnvironment) builds the indicators on the UI thread, preAttach creates
 * the operators around them and registers on the event bus, and attach installs the touch and
 * gesture listeners and passes in the camera characteristics. Three inputs, the coordinate
 * calculator, camera-service availability and preview-layout events, set shared flags under this
 * object's lock, and each then calls enterCAF to check whether the reset may run. Calls from
 * outside arrive through RealFocusExecutor, and focus state callbacks go out to the platform focus
 * service.
 */
package com.huawei.camera2.function.focus;

import android.app.Activity;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.MeteringRectangle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.CaptureFlowImpl;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.service.FocusExecutor;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.event.CameraEvent;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.function.focus.operation.ManualOperation;
import com.huawei.camera2.function.focus.operation.ParameterSetter;
import com.huawei.camera2.function.focus.operation.focus.FocusOperatorImpl;
import com.huawei.camera2.function.focus.operation.metering.MeteringOperatorImpl;
import com.huawei.camera2.function.focus.ui.FocusIndicator;
import com.huawei.camera2.function.focus.ui.MeteringIndicator;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Coordinate;
import com.huawei.camera2.utils.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;

public class FocusExtension extends FunctionBase {
    private static final String TAG = "osgi NCAM_FocusExtension";

    private TipsPlatformService tipService;
    private final AssistGenerator assistGenerator;
    private GestureDetector gestureDetector;
    private FocusIndicator focusIndicator;
    private MeteringIndicator meteringIndicator;
    private Coordinate coordinateCalculator;
    private FocusOperatorImpl focusOperator;
    private MeteringOperatorImpl meteringOperator;
    private OperatorControllerImpl operatorController;
    /**
     * Set when the coordinate calculator reports a new driver-to-UI matrix; it only matters once
     * CAF has been entered, and only the second branch of enterCAF clears it.
     */
    private boolean isDriverUiMatrixChanged;
    private boolean isDriverUiMatrixPrepared;
    private boolean isPreviewLayoutChanged;
    private boolean isCameraServiceAvailable;
    /**
     * Latches after the first CAF entry so that entry runs once per attach; detach clears it.
     */
    private boolean hasEnterCAF;
    private boolean hasTouchFocused;
    private final boolean supportMeteringSeparate;
    /**
     * Screen y limit for taps, taken from the last layout event. It stays 0 until that event
     * arrives, so any tap with rawY of 0 or more is ignored until then.
     */
    private int validTouchAreaMarginTop;

    /**
     * Runs in attach, after preAttach has created the operators, so all three operators receive
     * the characteristics.
     */
    private void init(final SilentCameraCharacteristics characteristics) {
        focusOperator.setCharacteristics(characteristics);
        meteringOperator.setCharacteristics(characteristics);
        ((ParameterSetter) assistGenerator.getOperator()).setCharacteristics(characteristics);
    }

    private void initOperators() {
        // The metering operator is built first because the focus operator takes it as a
        // constructor argument; both wrap indicators created in init, so init must have run before
        // this.
        meteringOperator = new MeteringOperatorImpl(meteringIndicator);
        focusOperator = new FocusOperatorImpl(focusIndicator, meteringOperator, operatorController);
        // The focus operator becomes the controller's master; the assist operator is attached to
        // or removed from the same controller in touchFocus and meteringFocus.
        operatorController.setMaster(focusOperator);
        focusOperator.setMode(mode);
        meteringOperator.setMode(mode);
        ((ParameterSetter) assistGenerator.getOperator()).setMode(mode);
        uiController.addPreviewTouchListener(meteringIndicator);
        uiController.addPreviewTouchListener(focusIndicator);
        uiController.addPreviewTouchListener(assistGenerator.getIndicator());
        // Forwards every focus state event to the platform focus service obtained in attach. Each
        // call checks for null because that service is only fetched in attach, and onFocused
        // returns false when the service is absent.
        focusOperator.setStateCallback(new FocusService.FocusStateCallback() {
            @Override
            public void onStart(Point point, boolean discrete) {
                if (defaultFocusService != null) {
                    defaultFocusService.onStart(point, discrete);
                }
            }

            @Override
            public void onEnterMeteringSeparate(boolean enable) {
                if (defaultFocusService != null) {
                    defaultFocusService.onEnterMeteringSeparate(enable);
                }
            }

            @Override
            public boolean onFocused(boolean needLockAF, boolean success) {
                if (defaultFocusService != null) {
                    return defaultFocusService.onFocused(needLockAF, success);
                }
                return false;
            }

            @Override
            public void onFocusModeChanged(FocusService.FocusMode mode) {
                if (defaultFocusService != null) {
                    defaultFocusService.onFocusModeChanged(mode);
                }
            }

            @Override
            public void onManualFocusDistanceChanged(float distance) {
                if (defaultFocusService != null) {
                    defaultFocusService.onManualFocusDistanceChanged(distance);
                }
            }

            @Override
            public void onUnLocked() {
                if (defaultFocusService != null) {
                    defaultFocusService.onUnLocked();
                }
            }
        });
    }

    public FocusExtension(BundleContext context, FunctionConfiguration configuration, AssistGenerator assistGenerator,
                          boolean supportMeteringSeparate) {
        super(context, configuration);
        this.assistGenerator = assistGenerator;
        this.supportMeteringSeparate = supportMeteringSeparate;
        // The controller is created here rather than in preAttach because init hands it to the
        // assist generator and the indicators before the operators exist.
        operatorController = new OperatorControllerImpl();
    }

    /**
     * Both callbacks lock the outer instance, the same monitor used by the bus handlers, so the
     * flags read in enterCAF are not changed halfway through a check.
     */
    private final Coordinate.StateChangeListener onCoordinateStateChangeListener = new Coordinate.StateChangeListener() {
        @Override
        public void onInitialized() {
            synchronized (FocusExtension.this) {
                isDriverUiMatrixPrepared = true;
                enterCAF();
            }
        }

        @Override
        public void onDriverUiMatrixChanged() {
            synchronized (FocusExtension.this) {
                isDriverUiMatrixChanged = true;
                enterCAF();
            }
        }
    };

    /**
     * Must be called while holding this object's lock; all three callers do so. First entry needs
     * the matrix prepared, the camera service available and a layout change. Example: camera
     * available first, then layout changed, then matrix initialized; only the third event finds
     * all three flags true and resets focus. Re-entry needs a matrix change plus either a touch
     * focus or a new layout change, and it clears all three of those flags so that one matrix
     * change triggers one reset.
     */
    private void enterCAF() {
        // Enter CAF mode after the following conditions are satisfied.
        if (isDriverUiMatrixPrepared && isCameraServiceAvailable && !hasEnterCAF && isPreviewLayoutChanged) {
            hasEnterCAF = true;
            isPreviewLayoutChanged = false;
            focusOperator.resetFocus();
            // Also unlocks the assist operator at its default region with a zero duration, so the
            // assist state goes back to default together with the focus reset.
            assistGenerator.getOperator().unlock(ManualOperation.FocusRegion.DefaultRegion, null, 0L);
        } else if (hasEnterCAF && isDriverUiMatrixChanged && (hasTouchFocused || isPreviewLayoutChanged)){
            // Re-enter CAF when the driver-UI matrix changed after a touch focus or a preview layout change
            isDriverUiMatrixChanged = false;
            isPreviewLayoutChanged = false;
            hasTouchFocused = false;
            focusOperator.resetFocus();
            assistGenerator.getOperator().unlock(ManualOperation.FocusRegion.DefaultRegion, null, 0L);
        }
    }

    @Override
    public void preAttach(Mode mode) {
        super.preAttach(mode);
        initOperators();
        // Registers on the bus only after initOperators, because the subscribers call into
        // focusOperator.
        bus.register(this);
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        coordinateCalculator.addStateListener(onCoordinateStateChangeListener);
        // RegionCalculator holds the coordinate calculator in a static field, so the instance
        // attached last is the one used.
        RegionCalculator.setCoordinateCalculator(coordinateCalculator);
        gestureDetector = new GestureDetector(context, gestureListener);
        uiController.addPreviewTouchListener(touchListener);
        init(cameraService.getCameraCharacteristics());
        // Starts each attach in auto focus mode before the executor is bound, so outside callers
        // never see a leftover mode.
        focusExecutor.setFocusMode(FocusService.FocusMode.Auto, FocusService.ExitType.MANUAL_SET, null);
        defaultFocusService = (FocusService.FocusStateCallback) platformService.getService(FocusService.class);
        platformService.bindExecutor(FocusService.class, focusExecutor);
    }

    @Override
    public void detach() {
        // Unregisters from the bus first so no event can call enterCAF while the flags are being
        // cleared and the operators destroyed.
        bus.unregister(this);
        if (focusIndicator != null) {
            focusIndicator.detach();
        }
        // Clearing every flag makes the next attach go through the first enterCAF branch again.
        isDriverUiMatrixPrepared = false;
        isDriverUiMatrixChanged = false;
        hasTouchFocused = false;
        synchronized (this) {
            isCameraServiceAvailable = false;
            isPreviewLayoutChanged = false;
        }
        hasEnterCAF = false;
        coordinateCalculator.removeStateListener(onCoordinateStateChangeListener);
        // The touch listener is removed before gestureDetector is set to null, so onTouch cannot
        // reach a null detector after detach.
        uiController.removePreviewTouchListener(touchListener);
        uiController.removePreviewTouchListener(meteringIndicator);
        uiController.removePreviewTouchListener(focusIndicator);
        uiController.removePreviewTouchListener(assistGenerator.getIndicator());
        gestureDetector = null;
        focusOperator.destroy();
        meteringOperator.destroy();
        assistGenerator.getOperator().destroy();
        super.detach();
    }

    @Override
    public List<UiElement> getUiElements() {
        // Puts all three indicators in the preview area at position 0, in the order focus,
        // metering, assist.
        List<UiElement> defaults = new ArrayList<UiElement>();
        defaults.add(new UiElementImpl(0,
                Location.PREVIEW_AREA, focusIndicator, null, null));
        defaults.add(new UiElementImpl(0,
                Location.PREVIEW_AREA, meteringIndicator, null, null));
        defaults.add(new UiElementImpl(0,
                Location.PREVIEW_AREA, (View) assistGenerator.getIndicator(), null, null));
        return defaults;
    }

    @Override
    public void init(final CameraEnvironment environment) {
        super.init(environment);
        coordinateCalculator = environment.get(Coordinate.class);
        // The indicators are Android views, so they are built on the UI thread; the assist
        // generator is given the controller and bus in the same runnable.
        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
            @Override
            public void run() {

                assistGenerator.init(pluginContext, operatorController, platformService, bus);
                focusIndicator = new FocusIndicator(context, pluginContext, operatorController, uiController, bus);
                meteringIndicator = new MeteringIndicator(context, operatorController, uiController);
            }
        });

        tipConfiguration = initTipConfiguration();
        if (platformService != null) {
            tipService = platformService.getService(TipsPlatformService.class);
        }
    }

    protected TipConfiguration initTipConfiguration() {
        // A toast tip that is always shown; meteringFocus passes it to the tip service.
        return getBaseTipConfigurationBuilder().tipShowType("tip_show_always").tipToast();
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics cc) {
        // The feature is available only when the camera lists both continuous-picture and auto AF
        // modes. Example: modes {0, 1, 4} contain AUTO (1) and CONTINUOUS_PICTURE (4), so the
        // result is true, while {0, 1} returns false.
        int[] afModes = cc.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        List<Integer> list = new ArrayList<Integer>();
        for (int am : afModes) {
            list.add(am);
        }
        if (list.contains(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE) &&
                list.contains(CameraCharacteristics.CONTROL_AF_MODE_AUTO)) {
            return true;
        }
        return false;
    }

    @Subscribe
    public void onCameraAvailable(CameraEvent.CameraServiceAvailable event) {
        synchronized (this) {
            // Stores the reported availability, which may be false, then checks again whether CAF
            // can be entered.
            isCameraServiceAvailable = event.isAvailable;
            enterCAF();
        }
    }

    @Subscribe
    public void onPreviewLayoutSizeChanged(GlobalChangeEvent.PreviewLayoutSizeChanged event) {
        if (null == event) {
            return;
        }
        // The margin and the region size are updated before the flag is set and enterCAF runs.
        validTouchAreaMarginTop = event.validTouchAreaMarginTop;
        RegionCalculator.setPreviewLayoutSize(event.size.getWidth(), event.size.getHeight());
        synchronized (this) {
            isPreviewLayoutChanged = true;
            enterCAF();
        }
    }

    @Subscribe
    public void onPreviewSizeChanged(CameraEvent.PreviewSizeChanged event) {
        if (null == event) {
            return;
        }
        focusOperator.onPreviewSizeChanged();
    }

    private FocusService.FocusStateCallback defaultFocusService = null;

    private FocusExecutor focusExecutor = new RealFocusExecutor();

    /**
     * The platform focus service is bound to this executor in attach. Most methods return false
     * while mode is null; setFocusMode, exitCurrentFocusMode and showCafIndicator skip that check
     * and always call the focus operator.
     */
    private class RealFocusExecutor implements FocusExecutor {

        @Override
        public boolean setFocusMode(final FocusService.FocusMode focusMode, final FocusService.ExitType exitType,
                                    final FocusService.OnExitListener exitListener) {
            return focusOperator.setFocusMode(focusMode, exitType, exitListener);
        }

        @Override
        public boolean setFocusDistance(float distance) {
            if (mode == null) {
                return false;
            }
            return focusOperator.setFocusDistance(distance);
        }

        @Override
        public boolean setTafRegion(final MeteringRectangle tafRegion) {
            if (mode == null) {
                return false;
            }
            // The boolean passed to onDetectingChanged marks the region as a touch region (true)
            // or a continuous region (false).
            return focusOperator.onDetectingChanged(true, tafRegion);
        }

        @Override
        public boolean setCafRegion(final MeteringRectangle cafRegion) {
            if (mode == null) {
                return false;
            }
            return focusOperator.onDetectingChanged(false, cafRegion);
        }

        @Override
        public boolean autoFocus(final Point point, final FocusService.FocusStateCallback disposableCallback) {
            if (mode == null) {
                return false;
            }
            // Goes through touchFocus, so an outside autoFocus also counts as a touch focus for
            // CAF re-entry, and it removes the assist when a callback is given.
            return touchFocus(point, disposableCallback);
        }

        @Override
        public boolean lockFocus() {
            if (mode == null) {
                return false;
            }
            return focusOperator.lockFocus();
        }

        @Override
        public boolean unlockFocus(long duration) {
            if (mode == null) {
                return false;
            }
            // unlockFocus and unlockFocusAsTaf differ only in the region handed to the operator:
            // an all-zero rectangle here, null in unlockFocusAsTaf.
            focusOperator.unlockFocus(new MeteringRectangle(0, 0, 0, 0, 0), duration);
            return true;
        }

        @Override
        public boolean unlockFocusAsTaf(long duration) {
            if (mode == null) {
                return false;
            }
            focusOperator.unlockFocus(null, duration);
            return true;
        }

        @Override
        public boolean exitCurrentFocusMode() {
            return focusOperator.exitCurrentFocusMode();
        }

        @Override
        public boolean showIndicatorAt(Point point, boolean showLock) {
            if (mode == null) {
                return false;
            }
            focusOperator.showIndicatorAt(point, showLock);
            return true;
        }

        @Override
        public boolean hideIndicator() {
            if (mode == null) {
                return false;
            }
            focusOperator.hideIndicator();
            return true;
        }

        @Override
        public boolean enableDetectingWhenNotUnlockable(boolean enable) {
            if (mode == null) {
                return false;
            }
            focusOperator.enableDetectingWhenNotUnlockable(enable);
            return true;
        }

        @Override
        public boolean setUnlockable(boolean unlockable) {
            if (mode == null) {
                return false;
            }
            focusOperator.setUnlockable(unlockable);
            return true;
        }

        @Override
        public boolean enableUnlockAfterTouchFocus(boolean enable) {
            if (mode == null) {
                return false;
            }
            focusOperator.enableUnlockAfterTouchFocus(enable);
            return true;
        }

        @Override
        public boolean showCafIndicator(boolean show) {
            return focusOperator.showCafIndicator(show);
        }
    }

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            // The tap position on screen is checked against the margin, but focus uses the
            // view-relative x and y.
            int rawY = (int) e.getRawY();
            Log.d(TAG, "onSingleTapUp " + e.getX() + ", " + e.getY() + " rawY=" + rawY);
            // Ignore taps at or below the top of the valid touch area
            if (rawY >= validTouchAreaMarginTop) {
                Log.d(TAG, "onSingleTapUp ignored, rawY=" + rawY + ",validTouchAreaMarginTop=" + validTouchAreaMarginTop);
                return false;
            }
            return touchFocus(new Point((int) e.getX(), (int) e.getY()), null);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.d(TAG, "onLongPress " + e.getX() + "," + e.getY());
            // A null detector means detach has run, so late long presses are dropped.
            if (null == gestureDetector) {
                return;
            }
            // Separating metering from focus is refused while a capture is being processed, but
            // only when the capture flow is a CaptureFlowImpl.
            if ((mode.getCaptureFlow() instanceof CaptureFlowImpl)) {
                if (((CaptureFlowImpl) mode.getCaptureFlow()).isInCaptureProcessing()) {
                    Log.i(TAG, "isInCaptureProcessing is true, and return directly");
                    return;
                }
            }
            if (isInFocusableArea(e)) {
                // A long press in the focusable area does nothing unless metering separation is
                // supported.
                if (supportMeteringSeparate) {
                    meteringFocus(new Point((int) e.getX(), (int) e.getY()));
                }

            } else {
                Log.d(TAG, "onLongPress ignored, not in focus area");
            }
        }
    };

    /**
     * Asks the UI controller for the nearest point at which a focus rectangle half its length wide
     * still fits, and counts the touch as inside only when that point equals the touch point.
     * Example: a touch at (10.7, 200.2) is compared as (10, 200), so any shift of the returned
     * point means the touch is too close to an edge.
     */
    private boolean isInFocusableArea(MotionEvent ev) {
        Point pos =
                uiController.getReachablePos(ev, FocusIndicator.FOCUS_RECT_LENGTH / 2);
        if (pos.x == (int) ev.getX() && pos.y == (int) ev.getY()) {
            return true;
        } else {
            Log.d(TAG, "Touch point: " + (int) ev.getX() + "," + (int) ev.getY() + " reachable point: "
                    + pos.x + "," + pos.y);
            return false;
        }
    }

    private void meteringFocus(Point point) {
        // The vibration, the tip and removing the assist happen only when the operator reports
        // that separation happened; the tip is shown with 2000 as its duration.
        if (focusOperator.meteringSeparate(point)) {
            ActivityUtil.vibrate((Activity) context, 100L);
            // Hint that metering and focus are now separated
            if (tipService != null) {
                tipService.show(tipConfiguration,
                        context.getResources().getString(R.string.metering_focus_apart_hint_Toast), 2000);
            }

            operatorController.hideAssist(false);
            operatorController.setAssist(null);
        }
    }

    private boolean touchFocus(Point point, FocusService.FocusStateCallback disposableCallback) {
        // Recording the touch lets a later driver-to-UI matrix change re-enter CAF.
        hasTouchFocused = true;
        // Taps from the gesture listener pass a null callback and get the assist operator; calls
        // from outside pass a callback and run without the assist.
        if (disposableCallback == null) {
            operatorController.setAssist(assistGenerator.getOperator());
        } else {
            operatorController.setAssist(null);
        }
        return focusOperator.touchFocus(point, disposableCallback);
    }

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent ev) {
            // On wide-screen tablets, touches sent from a RelativeLayout are not passed to the
            // gesture detector and are reported as not consumed.
            if (AppUtil.isTabletProduct() && AppUtil.isWideScreenTablet()
                    && view instanceof RelativeLayout) {
                return false;
            }
            return gestureDetector.onTouchEvent(ev);
        }
    };
}
