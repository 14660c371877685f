/*
 * Offers a camera makeup effect: the byte codes that the camera reports as supported filter a
 * fixed catalog into a selectable menu, and the chosen code is written to both the preview and
 * capture requests and stored in preferences. init must run before attach, because it looks up the
 * tip and focus services, inflates the indicator button and the effect menu, and wires the
 * button's click handling. attach restores the stored choice and registers the menu on the bus,
 * plus listeners that hide the menu on preview taps, on touch focus and during captures. A preview
 * callback shows a tip when the reported abnormal state changes. detach removes the bus
 * registration and the focus, touch and capture-process listeners before handing off to the base
 * class.
 */
package com.huawei.camera2.function.makeup;

import android.graphics.Point;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;
import com.huawei.camera2ex.CaptureResultEx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osgi.framework.BundleContext;

public class MakeUpExtension extends FunctionBase {
    private static final String TAG = MakeUpExtension.class.getSimpleName();

    /**
     * Container inflated in init that holds the menu button; it is placed on the indicator bar.
     */
    private View lytShowEffectMenu;
    private MakeUpEffectMenu lytEffectMenu;
    private ImageView btnShowEffectMenu;

    /**
     * Set only in attach, from the stored preference; menu changes after that go straight to
     * setEffectMode and persistEffectMode.
     */
    private byte currentEffectMode;
    private TipsPlatformService tipService;
    private FocusService focusService;

    /**
     * Each entry pairs a drawable and a label with the byte code sent to the camera. The list
     * order becomes the menu order, and only codes that the camera reports survive the filter in
     * attach. Code 0 is the none entry, which setEffectMode shows with the off icon.
     */
    private static final List<MakeUpEffectMenu.MakeupEffect> MAKEUP_EFFECT_SUPPORT_ARRAYS = Arrays.asList(
            new MakeUpEffectMenu.MakeupEffect(
                    R.drawable.makeup_effects_none, R.string.makeup_effects_none, (byte) 0),
            new MakeUpEffectMenu.MakeupEffect(
                    R.drawable.makeup_effects_hanshiluozhuang, R.string.makeup_effects_hanshiluozhuang, (byte) 1),
            new MakeUpEffectMenu.MakeupEffect(
                    R.drawable.makeup_effects_keaibabi, R.string.makeup_effects_keaibabi, (byte) 2),
            new MakeUpEffectMenu.MakeupEffect(
                    R.drawable.makeup_effects_qingxinziran, R.string.makeup_effects_qingxinziran, (byte) 3),
            new MakeUpEffectMenu.MakeupEffect(
                    R.drawable.makeup_effects_tianmeishaonv, R.string.makeup_effects_tianmeishaonv, (byte) 4),
            new MakeUpEffectMenu.MakeupEffect(
                    R.drawable.makeup_effects_fennentaohua, R.string.makeup_effects_fennentaohua, (byte) 5),
            new MakeUpEffectMenu.MakeupEffect(
                    R.drawable.makeup_effects_menghuanyanxun, R.string.makeup_effects_menghuanyanxun, (byte) 6),
            new MakeUpEffectMenu.MakeupEffect(
                    R.drawable.makeup_effects_jiaripaidui, R.string.makeup_effects_jiaripaidui, (byte) 7),
            new MakeUpEffectMenu.MakeupEffect(
                    R.drawable.makeup_effects_youyamingyuan, R.string.makeup_effects_youyamingyuan, (byte) 8)
    );

    public MakeUpExtension(BundleContext context, FunctionConfiguration functionConfiguration) {
        super(context, functionConfiguration);
    }

    /**
     * Stores the code as a decimal string under the key "makeup_effect", scoped by the
     * configuration's persist type, camera and entry type; readEffectMode reads back the same key.
     */
    private void persistEffectMode(byte value) {
        PreferencesUtil.writeString(
                functionConfiguration.persistType,
                "makeup_effect",
                functionConfiguration.supportedCamera,
                functionConfiguration.supportedEntryType,
                String.valueOf(value));
    }

    /**
     * When nothing is stored, the default is turned into a string and parsed back, so 0 comes back
     * as 0. Byte.valueOf throws NumberFormatException for a stored string that is not a number
     * from -128 to 127.
     */
    private byte readEffectMode(byte defaultValue) {
        return Byte.valueOf(PreferencesUtil.readString(
                functionConfiguration.persistType,
                "makeup_effect",
                functionConfiguration.supportedCamera,
                functionConfiguration.supportedEntryType,
                String.valueOf(defaultValue)));
    }

    /**
     * Does nothing until a mode is attached. Otherwise it updates the icon, writes the same code
     * to the preview and capture flows so that stills use the effect shown in preview, and only
     * then asks the preview flow for a capture with no callback.
     */
    private void setEffectMode(byte value) {
        if (mode == null) {
            return;
        }

        // Any nonzero code shows the on icon; only the none entry (0) shows the off icon.
        if(value != 0){
            btnShowEffectMenu.setImageResource(R.drawable.btn_camera_makeup_on);
        }else{
            btnShowEffectMenu.setImageResource(R.drawable.btn_camera_makeup_off);
        }

        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_MAKEUP_EFFECT, value);
        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_MAKEUP_EFFECT, value);
        mode.getPreviewFlow().capture(null);
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);

        List<MakeUpEffectMenu.MakeupEffect> effects = new ArrayList<>();
        // The characteristic is returned as a primitive array; boxing each element into a
        // List<Byte> lets contains match each catalog value by equality.
        byte[] supportedMakeupModes = cameraService.getCameraCharacteristics().get(CameraCharacteristicsEx.HUAWEI_SUPPORTED_MAKEUP_MODES);
        List<Byte> supportedMakeupModeList = new ArrayList<>();
        if (null != supportedMakeupModes) {
            for (Byte item : supportedMakeupModes) {
                supportedMakeupModeList.add(item);
            }
        }
        // Example: if the camera reports {0, 3, 5}, the menu gets the none entry, then entries 3
        // and 5, in catalog order. If the key is missing, the list stays empty and the menu gets
        // no entries.
        for (MakeUpEffectMenu.MakeupEffect item : MAKEUP_EFFECT_SUPPORT_ARRAYS) {
            if (supportedMakeupModeList.contains(item.value)) {
                effects.add(item);
            }
        }

        // Must follow super.attach, because setEffectMode returns early while mode is still null.
        currentEffectMode = readEffectMode((byte) 0);
        setEffectMode(currentEffectMode);
        // Each user change is applied to the requests first and then persisted.
        lytEffectMenu.init(effects, currentEffectMode, new MakeUpEffectMenu.OnValueChangeListener() {
            @Override
            public void onValueChanged(byte value) {
                setEffectMode(value);
                persistEffectMode(value);
            }
        });

        // Paired with the unregister call at the start of detach.
        bus.register(lytEffectMenu);

        // Four hooks are registered here; the last three are the ones that detach removes.
        mode.getPreviewFlow().addCaptureCallback(showAbnormalToastCallback);
        focusService.addStateCallback(hideMakeupMenuWhenTouchFocus);
        uiController.addPreviewTouchListener(hideMakeupMenuOnSingleTapUp);
        mode.getCaptureFlow().addCaptureProcessCallback(hideMakeupMenuDuringCapturing);
    }

    @Override
    public void detach() {
        // Unregisters in the same pairs as attach, then calls the base detach last.
        bus.unregister(lytEffectMenu);

        focusService.removeStateCallback(hideMakeupMenuWhenTouchFocus);
        uiController.removePreviewTouchListener(hideMakeupMenuOnSingleTapUp);
        mode.getCaptureFlow().removeCaptureProcessCallback(hideMakeupMenuDuringCapturing);

        super.detach();
    }

    @Override
    public List<UiElement> getUiElements() {
        // Both views are created in init, so init has to run before this method is called.
        return Arrays.asList(
                (UiElement) new UiElementImpl(0, Location.INDICATOR_BAR, lytShowEffectMenu, null, null),
                new UiElementImpl(0, Location.EFFECT_BAR, lytEffectMenu, null, null));
    }

    /**
     * Passes every preview touch to the gesture detector. It returns false so that the touch is
     * not consumed and other preview listeners still receive it; only a completed single tap calls
     * hideListView with true.
     */
    private View.OnTouchListener hideMakeupMenuOnSingleTapUp = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            gestureDetector.onTouchEvent(motionEvent);
            return false;
        }

        private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                lytEffectMenu.hideListView(true);
                return super.onSingleTapUp(e);
            }
        };

        // Field initializers run in textual order, so gestureListener is already set when the
        // detector is built; reversing them would pass null.
        private GestureDetector gestureDetector = new GestureDetector(context, gestureListener);
    };

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        // Both services are used later by callbacks that attach registers, so they must be looked
        // up before attach.
        tipService = platformService.getService(TipsPlatformService.class);
        focusService = platformService.getService(FocusService.class);
        tipConfiguration = initTipConfiguration();

        lytEffectMenu = (MakeUpEffectMenu) LayoutInflater.from(context).inflate(R.layout.layout_makeup_effect_menu, null);
        lytShowEffectMenu = LayoutInflater.from(context).inflate(R.layout.layout_show_effect_menu, null);
        btnShowEffectMenu = (ImageView) lytShowEffectMenu.findViewById(R.id.btn_show_effect_menu);
        btnShowEffectMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A hidden menu is forced visible first; the list is then shown rather than toggled off
                boolean isListViewAutoHidden = lytEffectMenu.getVisibility() != View.VISIBLE;
                // Traced cases: menu hidden and list shown means it is forced visible and the list
                // stays shown; menu hidden and list not shown means forced visible and then
                // showListView; menu visible and list shown means it hides; menu visible and list
                // not shown means it shows.
                if (isListViewAutoHidden) {
                    lytEffectMenu.forceShown();
                }
                if (lytEffectMenu.isListShown()) {
                    if (!isListViewAutoHidden) {
                        lytEffectMenu.hideListView(true);
                    }
                } else {
                    lytEffectMenu.showListView();
                }
            }
        });
    }

    /**
     * Tips from this function are always shown, as toasts.
     */
    protected TipConfiguration initTipConfiguration() {
        return getBaseTipConfigurationBuilder()
                .tipShowType("tip_show_always")
                .tipToast();
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics characteristics) {
        // The function is offered only when the camera reports at least one makeup code; a missing
        // or empty array rules it out.
        byte[] supportedMakeupModes = characteristics.get(CameraCharacteristicsEx.HUAWEI_SUPPORTED_MAKEUP_MODES);
        return null != supportedMakeupModes && supportedMakeupModes.length>0;
    }

    private CameraCaptureSession.CaptureCallback showAbnormalToastCallback = new CameraCaptureSession.CaptureCallback() {

        // Holds the state from the previous result, so a tip fires only when the state changes.
        // For the sequence 1, 1, null, 1, the first and last results show the side-face tip; the
        // second is skipped, and the null clears the memory.
        public Byte lastAbnormalState = null;

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            Byte abnormalState;
            try {
                // A result that cannot supply this key is treated as if no state was reported.
                abnormalState = result.get(CaptureResultEx.HUAWEI_MAKE_UP_ABNORMAL_INFO);
            } catch (IllegalArgumentException e) {
                abnormalState = null;
            }
            if (abnormalState != null && !abnormalState.equals(lastAbnormalState)) {
                Log.d(TAG, "abnormalState " + lastAbnormalState + " -> " + abnormalState);
                // 1: side face, 2: dark light (only reported while ISO is automatic)
                if (abnormalState.byteValue() == 1) {
                    tipService.show(tipConfiguration, context.getResources().getString(R.string.makeup_side_face_Toast), 2000);
                } else if (abnormalState.byteValue() == 2) {
                    // The dark-light tip is suppressed unless the preview request's ISO is unset
                    // or 0.
                    Byte iso = mode.getPreviewFlow().getRequestBuilder().get(CaptureRequestEx.HUAWEI_ISO);
                    if (iso == null || iso.equals((byte) 0)) {
                        tipService.show(tipConfiguration, context.getResources().getString(R.string.makeup_dark_light_Toast), 2000);
                    }
                }
                lastAbnormalState = abnormalState;
            } else {
                // Storing here too means a null result clears the memory and an equal value leaves
                // it unchanged.
                lastAbnormalState = abnormalState;
            }
        }

    };

    private FocusService.FocusStateCallback hideMakeupMenuWhenTouchFocus = new FocusService.FocusStateCallback() {
        @Override
        public void onStart(Point point, boolean cancelPendingTriggerTask) {
            // Only a focus start with cancelPendingTriggerTask set hides the list; the other focus
            // events are ignored, and onFocused always returns false.
            if (cancelPendingTriggerTask) {
                lytEffectMenu.hideListView(true);
            }
        }

        @Override
        public void onEnterMeteringSeparate(boolean isShow) {
            
        }

        @Override
        public void onUnLocked() {
            
        }

        @Override
        public void onFocusModeChanged(FocusService.FocusMode focusMode) {
            
        }

        @Override
        public boolean onFocused(boolean focused, boolean success) {
            return false;
        }

        @Override
        public void onManualFocusDistanceChanged(float distance) {

        }
    };

    private Mode.CaptureFlow.CaptureProcessCallback hideMakeupMenuDuringCapturing = new CameraCaptureProcessCallback() {
        // Records whether hideListView returned true during prepare. This lets the list be
        // restored only when this capture is the one that hid it, so a list that was already
        // closed stays closed.
        public boolean isHideSuccess = false;

        @Override
        public void onCaptureProcessPrepare() {
            super.onCaptureProcessPrepare();
            isHideSuccess = lytEffectMenu.hideListView(false);
        }

        @Override
        public void onCaptureProcessCompleted(CaptureParameter parameter, TotalCaptureResult result) {
            super.onCaptureProcessCompleted(parameter, result);
            if (isHideSuccess) {
                // Completion, failure and cancellation each restore the list under the same
                // condition, so every way a capture can end brings it back.
                lytEffectMenu.showListView();
            }
        }

        @Override
        public void onCaptureProcessFailed(CaptureFailure failure) {
            super.onCaptureProcessFailed(failure);
            if (isHideSuccess) {
                lytEffectMenu.showListView();
            }
        }

        @Override
        public void onCaptureProcessCanceled() {
            super.onCaptureProcessCanceled();
            if (isHideSuccess) {
                lytEffectMenu.showListView();
            }
        }
    };
}
