/*
 * Drives a manual focus slider and the hardware focus keys for cameras that support manual focus.
 * onCameraOpened reads the lens's minimum focus distance, in diopters where 0 is infinity, and
 * builds a hidden horizontal bar whose value runs opposite to the distance. attach then wires the
 * bar, key events, preview results and pro-mode menus to the focus service, and detach unhooks
 * most of them. Each preview result stores the lens's current distance, which seeds key-driven
 * adjustment. Slider input, and key input in pro MF mode, switch the focus service to MF and push
 * a new distance, while menu changes, pro focus mode changes, captures and recording stops hide
 * the bar.
 */
package com.huawei.camera2.function.focus;

import android.app.Activity;
import android.graphics.Point;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.VideoFlow;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.platform.service.ProFunctionService;
import com.huawei.camera2.api.platform.service.ProMenuService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.event.CameraKeyEvent;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.modebase.RecordStateCallback;
import com.huawei.camera2.ui.element.SeekBarController;
import com.huawei.camera2.ui.element.WaveHorizontalBar;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;
import com.squareup.otto.Subscribe;

import org.osgi.framework.BundleContext;

public class ManualFocusExtension extends FunctionBase implements MenuConfigurationService.MenuConfigurationListener {
    private static final String TAG = ("osgi NCAM_" + ManualFocusExtension.class.getSimpleName());
    /**
     * Last focus distance reported by a preview capture result, in diopters; a new burst of key
     * events starts from it.
     */
    private float deviceDistance;
    private DelayHandler handler;
    private FocusService.FocusStateCallback mFocusStateCallBack;
    /**
     * Lens minimum focus distance in diopters, set in onCameraOpened; it is both the slider
     * maximum and the upper clamp for every distance, and stays 0 when manual focus is
     * unsupported.
     */
    private float mMinNumFocusDistance = 0.0f;
    /**
     * Divisor for the key step: the range is split into this many parts and each key event moves
     * two of them.
     */
    private int mFocusBarLength = 100;
    private int mGeneralFocusBarLength = 50;
    /**
     * Target distance in diopters sent to the focus service; during a quick adjustment it
     * accumulates key steps.
     */
    private float mFocusDistance = 0.0f;
    public ProFunctionService.ProFocusMode proFocusMode;
    private ProFunctionService profunctionService;
    private ProFunctionService.StateCallback focusModeStateCallback;
    private ProMenuService proMenuService;
    private ProMenuService.MenuChangedCallback menuChangedCallback;
    private Mode.CaptureFlow.PreCaptureHandler preCaptureHandler;
    private RecordStateCallback recordStateCallback;
    /**
     * Distance change per key event, 2 * mMinNumFocusDistance / mFocusBarLength; a minimum of 10
     * gives 0.2.
     */
    private float mFocusStepValue = 0.0f;
    /**
     * True from the first key-down that starts a bar animation until the key-up that stops it, so
     * setOneActionStart runs once per press.
     */
    private boolean hasZoomEventStarted;
    /**
     * Set whenever this class puts the focus service into MF; cleared when focus leaves MF or a
     * listened volume-key setting other than "focus" changes.
     */
    private boolean isInManualFocus;
    /**
     * True while key events arrive less than 100 ms apart; while set, steps add to mFocusDistance
     * instead of restarting from deviceDistance.
     */
    private boolean isInQuickAdjust;
    private FocusService focusService;

    /**
     * Ends a quick adjustment: message 0 fires 100 ms after the last focus key event and snaps
     * mFocusDistance back to the latest device distance.
     */
    private class DelayHandler extends Handler {
        public DelayHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    ManualFocusExtension.this.mFocusDistance = ManualFocusExtension.this.deviceDistance;
                    ManualFocusExtension.this.isInQuickAdjust = false;
                default:
            }
        }
    }

    public ManualFocusExtension(BundleContext bundleContext, FunctionConfiguration configuration) {
        super(bundleContext, configuration);

        this.handler = new DelayHandler(Looper.getMainLooper());
        // A pro focus mode change hides the bar, then records the mode that onFocusEvent checks.
        this.focusModeStateCallback = new ProFunctionService.StateCallback() {
            @Override
            public void onFocusModeChanged(ProFunctionService.ProFocusMode mode) {
                ManualFocusExtension.this.changeRangeConfigurationVisibility(false);
                ManualFocusExtension.this.proFocusMode = mode;
            }
        };
        this.mFocusStateCallBack = new FocusService.FocusStateCallback() {
            @Override
            public void onEnterMeteringSeparate(boolean update) {
            }

            @Override
            public void onStart(Point point, boolean fromTap) {
            }

            @Override
            public void onUnLocked() {
            }

            @Override
            public boolean onFocused(boolean success, boolean trigger) {
                return false;
            }

            @Override
            public void onManualFocusDistanceChanged(float distance) {
            }

            // Only leaving MF matters here: it clears isInManualFocus so onConfigurationChanged
            // does not call exitCurrentFocusMode afterwards.
            @Override
            public void onFocusModeChanged(FocusService.FocusMode mode) {
                if (mode != FocusService.FocusMode.MF) {
                    ManualFocusExtension.this.isInManualFocus = false;
                }
            }
        };
        this.menuChangedCallback = new ProMenuService.MenuChangedCallback() {
            public void onLevel1Clicked(boolean opened) {
                ManualFocusExtension.this.changeRangeConfigurationVisibility(false);
            }
        };
        // Runs at rank 2 in the capture flow and hides the bar on the UI thread; promise.done is
        // called straight away, without waiting for the hide to run.
        this.preCaptureHandler = new Mode.CaptureFlow.PreCaptureHandler() {
            @Override
            public int getRank() {
                return 2;
            }

            @Override
            public void handle(CaptureParameter parameter, Promise promise) {
                ActivityUtil.runOnUiThread((Activity) ManualFocusExtension.this.context, new Runnable() {
                    @Override
                    public void run() {
                        // The bar exists only once onCameraOpened has found manual focus support.
                        if (ManualFocusExtension.this.rangeConfiguration == null) {
                            return;
                        }
                        ((WaveHorizontalBar) ManualFocusExtension.this.rangeConfiguration.getView()).hide();
                    }
                });
                promise.done();
            }
        };
        // Only registered for video flows: stopping a recording or taking a still while recording
        // hides the bar.
        this.recordStateCallback = new RecordStateCallback() {
            public void onStopped() {
                ManualFocusExtension.this.hideSeekBar();
            }

            public void onCaptureWhenRecording() {
                ManualFocusExtension.this.hideSeekBar();
            }

            public void onResumed() {
            }

            public void onPaused() {
            }
        };
    }

    protected RangeConfiguration initRangeConfiguration() {
        // Must run after mMinNumFocusDistance and mFocusStepValue are set, because both are built
        // in as strings: the slider spans 0 to the minimum focus distance, starts at 0 and moves
        // in key-step increments.
        return getBaseRangeConfigurationBuilder().rank(0).name("manualFocusBar").defaultValue(String.valueOf(0)).seekBarMinValue(String.valueOf(0)).seekBarMidValue(String.valueOf(0)).seekBarMaxValue(String.valueOf(this.mMinNumFocusDistance)).minusDescription(this.context.getString(R.string.accessibility_focus_out)).plusDescription(this.context.getString(R.string.accessibility_focus_in)).valueDescription(this.context.getString(R.string.accessibility_focus)).valueDescriptionType(2).seekBarMinMaxUiType(1).seekBarStepValue(String.valueOf(this.mFocusStepValue)).seekBarDiffValue(String.valueOf(1)).seekBarProgressDrawable(this.context.getDrawable(R.drawable.bar_beauty)).seekBarMinusDrawable(this.context.getDrawable(R.drawable.ic_camera_macro_adjust_normal)).seekBarPlusDrawable(this.context.getDrawable(R.drawable.ic_camera_vision_adjust_normal)).optionChangeListener(new MenuConfiguration.ValueChangedListener() {
            public void onValueChanged(String value) {
                Log.d(ManualFocusExtension.TAG, "Focus Distance onChange to:" + value);
                // Slider value maps inversely to distance: with a minimum of 10, value "3" gives
                // distance 7. MF mode is requested before the distance is sent.
                ManualFocusExtension.this.mFocusDistance = ManualFocusExtension.this.valueToDistance(value);
                ManualFocusExtension.this.focusService.setFocusMode(FocusService.FocusMode.MF, FocusService.ExitType.TOUCH_OR_VIDEO_END, null);
                ManualFocusExtension.this.focusService.setFocusDistance(ManualFocusExtension.this.mFocusDistance);
                ManualFocusExtension.this.isInManualFocus = true;
            }
        }).horizontalSeekBar(Location.EFFECT_BAR, RangeConfiguration.Type.HORIZONTAL_SEEK_BAR_ITEM);
    }

    /**
     * Inverse of valueToDistance: value = minimum - distance, clamped to [0, minimum]; distance 0
     * (infinity) gives the slider maximum and a distance equal to the minimum gives 0.
     */
    private float distanceToValue(float distance) {
        return Util.clamp(this.mMinNumFocusDistance - distance, 0.0f, this.mMinNumFocusDistance);
    }

    /**
     * Float.valueOf throws NumberFormatException on a non-numeric value.
     */
    private float valueToDistance(String value) {
        return Util.clamp(this.mMinNumFocusDistance - Float.valueOf(value).floatValue(), 0.0f, this.mMinNumFocusDistance);
    }

    @Subscribe
    public void onFocusEvent(CameraKeyEvent.FocusEvent event) {
        if (this.rangeConfiguration == null) {
            return;
        }
        // Every event restarts the 100 ms timer, so the quick adjustment lasts as long as events
        // keep coming.
        this.handler.removeMessages(0);
        this.handler.sendEmptyMessageDelayed(0, 100);
        // The first event after a pause starts from the lens's reported distance rather than from
        // the last target.
        if (!this.isInQuickAdjust) {
            this.mFocusDistance = this.deviceDistance;
            this.isInQuickAdjust = true;
        }
        // Up lowers the diopter value and down raises it, both clamped to [0, minimum]. Example:
        // minimum 10, step 0.2 and device distance 5 give 4.8 on the first up event, which shows
        // on the bar as 5.2.
        if (event.isFocusUp) {
            this.mFocusDistance = Util.clamp(this.mFocusDistance - this.mFocusStepValue, 0.0f, this.mMinNumFocusDistance);
        } else {
            this.mFocusDistance = Util.clamp(this.mFocusDistance + this.mFocusStepValue, 0.0f, this.mMinNumFocusDistance);
        }
        Log.d(TAG, "distance to:" + this.mFocusDistance);
        // Keys drive the lens directly only while the pro MF level-2 menu is open under the "AF"
        // level-1 option; otherwise they only animate the bar, with key-down moving it and key-up
        // ending the animation.
        if (this.proFocusMode == ProFunctionService.ProFocusMode.MF && this.proMenuService != null && this.proMenuService.isLevel2Showing() && "AF".equals(this.proMenuService.getLevel1OptionTitle())) {
            this.focusService.setFocusMode(FocusService.FocusMode.MF, FocusService.ExitType.TOUCH_OR_VIDEO_END, null);
            this.focusService.setFocusDistance(this.mFocusDistance);
            this.isInManualFocus = true;
        } else if (event.onKeyDown) {
            if (!this.hasZoomEventStarted) {
                this.hasZoomEventStarted = true;
                ((WaveHorizontalBar) this.rangeConfiguration.getView()).setOneActionStart();
            }
            ((WaveHorizontalBar) this.rangeConfiguration.getView()).setValueTo(distanceToValue(this.mFocusDistance));
        } else {
            ((WaveHorizontalBar) this.rangeConfiguration.getView()).setOneActionStop();
            this.hasZoomEventStarted = false;
        }
    }

    public void init(CameraEnvironment env) {
        super.init(env);
        this.focusService = this.platformService.getService(FocusService.class);
        this.profunctionService = this.platformService.getService(ProFunctionService.class);
        this.proMenuService = this.platformService.getService(ProMenuService.class);
    }

    /**
     * Dereferences rangeConfiguration without a check, so onCameraOpened must have built it, with
     * manual focus supported, before attach.
     */
    public void attach(Mode mode) {
        Log.d(TAG, getClass().getSimpleName() + " attach.");
        this.rangeConfiguration.refreshValue();
        this.mode = mode;
        this.bus.register(this);
        // Reads the current pro focus mode before registering for changes, so onFocusEvent has a
        // value from the start.
        this.proFocusMode = this.profunctionService.getFocusMode();
        this.profunctionService.addStateCallback(this.focusModeStateCallback);
        this.proMenuService.addMenuChangedCallback(this.menuChangedCallback);
        this.focusService.addStateCallback(this.mFocusStateCallBack);
        // Only the photo and video volume-key settings are listened to; see
        // onConfigurationChanged.
        this.menuConfigurationService.addMenuConfigurationListener(this, new String[]{"photo_volume_key_extension", "video_volume_key_extension"});
        mode.getCaptureFlow().addPreCaptureHandler(this.preCaptureHandler);
        mode.getPreviewFlow().addCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                // Keeps deviceDistance current from each preview result that reports a lens
                // distance; results without one leave it unchanged.
                Float distance = (Float) result.get(CaptureResult.LENS_FOCUS_DISTANCE);
                if (distance != null) {
                    ManualFocusExtension.this.deviceDistance = distance.floatValue();
                }
            }
        });
        if (mode.getCaptureFlow() instanceof VideoFlow) {
            ((VideoFlow) mode.getCaptureFlow()).addRecordStateCallback(this.recordStateCallback);
        }
    }

    /**
     * Unregisters the bus, service, menu and pre-capture listeners and hides the bar before the
     * base detach.
     */
    public void detach() {
        this.bus.unregister(this);
        this.profunctionService.removeStateCallback(this.focusModeStateCallback);
        this.proMenuService.removeMenuChangedCallback(this.menuChangedCallback);
        this.focusService.removeStateCallback(this.mFocusStateCallBack);
        this.menuConfigurationService.removeMenuConfigurationListener(this, new String[]{"photo_volume_key_extension", "video_volume_key_extension"});
        this.mode.getCaptureFlow().removePreCaptureHandler(this.preCaptureHandler);
        changeRangeConfigurationVisibility(false);
        super.detach();
    }

    public void onConfigurationChanged(int scope, String changedKey, String changedValue) {
        // Any change to a listened key other than "focus" while this class holds MF exits the
        // focus mode.
        if (!changedKey.equals("focus") && this.isInManualFocus) {
            this.focusService.exitCurrentFocusMode();
            this.isInManualFocus = false;
        }
    }

    public boolean isAvailable(SilentCameraCharacteristics parameters) {
        return CameraUtil.isManualFocusSupported(parameters);
    }

    public void onCameraOpened(SilentCameraCharacteristics info) {
        super.onCameraOpened(info);
        if (isAvailable(info)) {
            // LENS_INFO_MINIMUM_FOCUS_DISTANCE is in diopters; a value of 0 gives a zero-width
            // slider and a zero step.
            this.mMinNumFocusDistance = ((Float) info.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)).floatValue();
            // Example: minimum 10 and bar length 100 give a step of 0.2, so 50 key steps cross the
            // whole range.
            this.mFocusStepValue = ((float) (2 * (this.mMinNumFocusDistance / ((float) this.mFocusBarLength))));
            this.rangeConfiguration = initRangeConfiguration();
            // The bar starts hidden; every visibility change made in this class also hides it.
            this.rangeConfiguration.setVisible(false);
        }
    }

    /**
     * Skips when no bar was built; update follows setVisible to apply the change.
     */
    private void changeRangeConfigurationVisibility(boolean doVisible) {
        if (this.rangeConfiguration == null) {
            return;
        }
        this.rangeConfiguration.setVisible(doVisible);
        this.rangeConfiguration.update();
    }

    private void hideSeekBar() {
        if (this.rangeConfiguration == null) {
            return;
        }
        // Stops a running key animation before hiding, so hasZoomEventStarted is reset and the
        // next key-down starts a fresh one.
        ActivityUtil.runOnUiThread((Activity) this.context, new Runnable() {
            @Override
            public void run() {
                if (ManualFocusExtension.this.hasZoomEventStarted) {
                    ((SeekBarController) ManualFocusExtension.this.rangeConfiguration.getView()).setOneActionStop();
                    ManualFocusExtension.this.hasZoomEventStarted = false;
                }
                ((SeekBarController) ManualFocusExtension.this.rangeConfiguration.getView()).hide();
            }
        });
    }

    public void destroy() {
        super.destroy();
    }
}
