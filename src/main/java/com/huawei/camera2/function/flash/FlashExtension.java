/*
 * Base for flash functions: maps each flash mode to a Camera2 request on both the preview and
 * capture flows, and exposes the choice as a tab-bar popup option. Subclasses only choose the
 * supported modes, and the first one is the default. init builds the option and a
 * low-battery/low-temperature executor, preAttach normalises the persisted value and applies it,
 * attach hooks full-screen pages, the zoom menu and the bus, and detach undoes those hooks.
 * currentMode holds the user's choice while setFlashMode only drives the hardware, so temporary
 * overrides (full-screen pages, the executor, super zoom) can reapply currentMode once they end.
 */
package com.huawei.camera2.function.flash;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.ArrayMap;
import android.util.Log;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.OptionConfigurationBuilder;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.service.FullScreenPageService;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.executor.LowBatteryLowTempExecutor;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.CustomConfigurationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.BundleContext;

public abstract class FlashExtension extends FunctionBase {
    /**
     * Resource ids per mode for accessibility descriptions; iconMap and valueMap hold the icons
     * and labels. All three maps cover all four modes, so a lookup by any FlashMode returns an id.
     */
    private static final ArrayMap<FlashMode, Integer> descMap;
    private static final ArrayMap<FlashMode, Integer> iconMap = new ArrayMap<>(4);
    private static final ArrayMap<FlashMode, Integer> valueMap;
    private Mode.Request flashAutoRequest;
    /**
     * The mode the user chose. The hardware may run off instead while a full-screen page or the
     * executor forces it.
     */
    protected FlashMode currentMode = FlashMode.off;
    private Mode.Request flashOffRequest;
    private Mode.Request flashOnRequest;
    /**
     * Mode saved on entering super zoom and restored on leaving it. A user pick clears it, so that
     * pick survives leaving zoom.
     */
    private FlashMode flashModeExitSuperZoom;
    private Mode.Request flashTorchRequest;
    /**
     * Holds a request for every FlashMode, filled in the constructor, so setFlashMode never gets
     * null from it.
     */
    private ArrayMap<FlashMode, Mode.Request> functions = new ArrayMap<>();
    /**
     * Set when a pro function found auto persisted and replaced it. detach puts auto back.
     */
    private boolean isNeedResetPersistToAuto = false;
    private boolean isProFunction = false;
    private LowBatteryLowTempExecutor lowBatteryLowTempExecutor;
    private FullScreenPageService.FullScreenPageCallBack fullScreenPageCallBack;
    private MenuConfigurationService.MenuConfigurationListener superZoomListener;
    /**
     * Order matters: index 0 is the default option, the fallback for on_ values, the value a pro
     * function uses in place of auto, and the default passed with reduced option lists.
     */
    protected List<FlashMode> supportedModes;

    public enum FlashMode {
        off,
        on,
        auto,
        torch
    }

    /**
     * Called from this class's constructor before subclass fields are set; the shown
     * implementations return fixed lists.
     */
    protected abstract List<FlashMode> getSupportedFlashModes();

    private FullScreenPageService fullScreenPageService = null;

    static {
        iconMap.put(FlashMode.off, Integer.valueOf((int) R.drawable.ic_camera_flash_off));
        iconMap.put(FlashMode.auto, Integer.valueOf((int) R.drawable.ic_camera_flash_auto));
        iconMap.put(FlashMode.on, Integer.valueOf((int) R.drawable.ic_camera_flash_on));
        iconMap.put(FlashMode.torch, Integer.valueOf((int) R.drawable.ic_camera_flash_always_on));
        descMap = new ArrayMap<>(4);
        valueMap = new ArrayMap<>(4);
        descMap.put(FlashMode.off, Integer.valueOf((int) R.string.accessibility_falsh_mode_off));
        descMap.put(FlashMode.auto, Integer.valueOf((int) R.string.accessibility_falsh_mode_auto));
        descMap.put(FlashMode.on, Integer.valueOf((int) R.string.accessibility_falsh_mode_on));
        descMap.put(FlashMode.torch, Integer.valueOf((int) R.string.accessibility_falsh_mode_torch));
        valueMap.put(FlashMode.off, Integer.valueOf((int) R.string.pop_item_off));
        valueMap.put(FlashMode.on, Integer.valueOf((int) R.string.pop_item_on));
        valueMap.put(FlashMode.auto, Integer.valueOf((int) R.string.pop_item_auto));
        valueMap.put(FlashMode.torch, Integer.valueOf((int) R.string.pop_item_always_on));
    }

    public FlashExtension(BundleContext bundleContext, FunctionConfiguration functionConfiguration, boolean isProFunction) {
        super(bundleContext, functionConfiguration);
        this.fullScreenPageCallBack = new FullScreenPageService.FullScreenPageCallBack() {
            @Override
            public void onShow(FullScreenView fullScreenView) {
                // Switches the hardware to off without touching currentMode, so onHide can bring
                // the user's mode back.
                if (fullScreenView != null && fullScreenView.isNeedDisableFlash()) {
                    FlashExtension.this.setFlashMode(FlashMode.off);
                }
            }

            @Override
            public void onHide() {
                // Reapplies the user's mode unless the executor keeps flash disabled.
                // lowBatteryLowTempExecutor is created in init, so this callback relies on init
                // running before attach registers it.
                if (!FlashExtension.this.lowBatteryLowTempExecutor.isFlashDisabled()) {
                    FlashExtension.this.setFlashMode(FlashExtension.this.currentMode);
                }
            }
        };
        this.superZoomListener = new MenuConfigurationService.MenuConfigurationListener() {
            // Records whether super zoom was entered while flash was enabled, so the restore on
            // leaving happens only after an actual entry.
            public boolean isEntered;

            // Super zoom only offers off and torch; the previous mode is restored when it is left.
            @Override
            public void onConfigurationChanged(int id, String key, String value) {
                if ("zoom_extension".equals(key)) {
                    if (FlashExtension.this.lowBatteryLowTempExecutor.isFlashDisabled()) {
                        return;
                    }
                    if ("on".equals(value)) {
                        this.isEntered = true;
                        FlashExtension.this.flashModeExitSuperZoom = FlashExtension.this.currentMode;
                        // Only torch survives entry; on and auto become off. For example, with
                        // auto current, auto is saved, off is applied, and the option shows only
                        // off and torch.
                        FlashExtension.this.currentMode = FlashExtension.this.currentMode.equals(FlashMode.torch) ? FlashMode.torch : FlashMode.off;
                        FlashExtension.this.updateShownOptions(FlashExtension.this.getSuperZoomSupportedFlashModes(), FlashExtension.this.currentMode);
                    } else if (this.isEntered) {
                        this.isEntered = false;
                        // Null when the user picked a mode during zoom, in which case that pick
                        // stays current and the full list is shown with it.
                        if (FlashExtension.this.flashModeExitSuperZoom != null) {
                            FlashExtension.this.currentMode = FlashExtension.this.flashModeExitSuperZoom;
                        }
                        FlashExtension.this.updateShownOptions(FlashExtension.this.supportedModes, FlashExtension.this.currentMode);
                    }
                }
            }
        };
        this.isProFunction = false;
        this.flashOffRequest = new Mode.Request() {
            @Override
            public void apply(Mode mode) {
                // CONTROL_AE_MODE 1 is AE on without flash control, and FLASH_MODE 0 is off. The
                // same pair is set on the capture and preview flows, and capture(null) on the
                // preview flow pushes the change to the running preview.
                mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AE_MODE, 1);
                mode.getCaptureFlow().setParameter(CaptureRequest.FLASH_MODE, 0);
                mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AE_MODE, 1);
                mode.getPreviewFlow().setParameter(CaptureRequest.FLASH_MODE, 0);
                mode.getPreviewFlow().capture(null);
            }
        };
        this.flashOnRequest = new Mode.Request() {
            @Override
            public void apply(Mode mode) {
                // AE 3 (ON_ALWAYS_FLASH) with FLASH_MODE 1 (SINGLE) fires the flash for each still
                // capture.
                mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AE_MODE, 3);
                mode.getCaptureFlow().setParameter(CaptureRequest.FLASH_MODE, 1);
                mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AE_MODE, 3);
                mode.getPreviewFlow().setParameter(CaptureRequest.FLASH_MODE, 1);
                mode.getPreviewFlow().capture(null);
            }
        };
        this.flashAutoRequest = new Mode.Request() {
            @Override
            public void apply(Mode mode) {
                // AE 2 (ON_AUTO_FLASH) lets auto-exposure decide when to fire, so FLASH_MODE stays
                // 0.
                mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AE_MODE, 2);
                mode.getCaptureFlow().setParameter(CaptureRequest.FLASH_MODE, 0);
                mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AE_MODE, 2);
                mode.getPreviewFlow().setParameter(CaptureRequest.FLASH_MODE, 0);
                mode.getPreviewFlow().capture(null);
            }
        };
        this.flashTorchRequest = new Mode.Request() {
            @Override
            public void apply(Mode mode) {
                // AE 1 with FLASH_MODE 2 (TORCH) keeps the flash lit continuously.
                mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AE_MODE, 1);
                mode.getCaptureFlow().setParameter(CaptureRequest.FLASH_MODE, 2);
                mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AE_MODE, 1);
                mode.getPreviewFlow().setParameter(CaptureRequest.FLASH_MODE, 2);
                mode.getPreviewFlow().capture(null);
            }
        };
        // Set here because initOptionConfiguration, called later from init, reads supportedModes.
        this.supportedModes = getSupportedFlashModes();
        this.functions.put(FlashMode.auto, this.flashAutoRequest);
        this.functions.put(FlashMode.on, this.flashOnRequest);
        this.functions.put(FlashMode.off, this.flashOffRequest);
        this.functions.put(FlashMode.torch, this.flashTorchRequest);
        this.isProFunction = isProFunction;
    }

    class FlashOptionChangeListener implements MenuConfiguration.ValueChangedListener {
        FlashOptionChangeListener() {
        }

        @Override
        public void onValueChanged(String value) {
            Log.d("FlashExtension", "onOptionChanged " + value);
            // A user pick cancels both the pending reset to auto and the super-zoom restore.
            // valueOf throws IllegalArgumentException if value is not a FlashMode name. While the
            // executor keeps flash disabled, the mode is only stored, and enableFlash later
            // applies it through updateFlashOption.
            FlashExtension.this.isNeedResetPersistToAuto = false;
            FlashExtension.this.currentMode = FlashMode.valueOf(value);
            FlashExtension.this.flashModeExitSuperZoom = null;
            if (!FlashExtension.this.lowBatteryLowTempExecutor.isFlashDisabled()) {
                FlashExtension.this.updateFlashOption();
            }
        }
    }

    @Override
    public void init(CameraEnvironment cameraEnvironment) {
        super.init(cameraEnvironment);
        // Built after super.init; it reads context resources and supportedModes.
        this.optionConfiguration = initOptionConfiguration();
        // May be null, and every use of this field checks for that.
        this.fullScreenPageService = this.platformService.getService(FullScreenPageService.class);
        // Disabling applies off and greys out the option; enabling reapplies currentMode through
        // updateFlashOption.
        this.lowBatteryLowTempExecutor = new LowBatteryLowTempExecutor(this.context, this.platformService, new LowBatteryLowTempExecutor.FlashExecutor() {
            @Override
            public void disableFlash() {
                FlashExtension.this.disableFlashOption();
            }

            @Override
            public void enableFlash() {
                FlashExtension.this.updateFlashOption();
            }
        });
    }

    @Override
    public void preAttach(Mode mode) {
        super.preAttach(mode);
        this.optionConfiguration.refreshValue();
        String value = this.optionConfiguration.getValue();
        // Maps an on_ prefixed value to on or, if on is unsupported, to the first supported mode.
        // For example, with off and torch supported, an on_ value becomes off.
        if (value.startsWith("on_")) {
            if (this.supportedModes.contains(FlashMode.on)) {
                this.optionConfiguration.setValue(FlashMode.on.toString(), false);
            } else {
                this.optionConfiguration.setValue(this.supportedModes.get(0).toString(), false);
            }
        }
        // Tests the value read before that mapping. A pro function replaces a persisted auto with
        // the first supported mode and flags it so detach restores auto.
        if (this.isProFunction && value.equals(FlashMode.auto.name())) {
            this.isNeedResetPersistToAuto = true;
            this.optionConfiguration.setValue(this.supportedModes.get(0).toString(), false);
            this.optionConfiguration.updateSelection(true);
        } else {
            this.isNeedResetPersistToAuto = false;
        }
        // Throws if the stored value is not a FlashMode name.
        this.currentMode = FlashMode.valueOf(this.optionConfiguration.getValue());
        // The executor's disabled state overrides the stored mode, but currentMode is kept for
        // when flash is enabled again.
        if (this.lowBatteryLowTempExecutor.isFlashDisabled()) {
            setFlashMode(FlashMode.off);
        } else {
            setFlashMode(this.currentMode);
        }
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        this.lowBatteryLowTempExecutor.onAttach(mode);
        // Registers this object so the bus handlers declared in subclasses receive orientation
        // events.
        this.bus.register(this);
        FullScreenPageService fullScreenPageService = this.fullScreenPageService;
        if (fullScreenPageService != null) {
            fullScreenPageService.addFullScreenPageCallBack(this.fullScreenPageCallBack);
        }
        // With one supported mode there is nothing to choose, so the option is disabled and off is
        // applied.
        if (this.supportedModes.size() == 1) {
            disableFlashOption();
        }
        if (this.menuConfigurationService != null) {
            this.menuConfigurationService.addMenuConfigurationListener(this.superZoomListener, "zoom_extension");
        }
    }

    @Override
    public void detach() {
        // Undoes each registration made in attach.
        this.lowBatteryLowTempExecutor.onDetach();
        this.bus.unregister(this);
        FullScreenPageService fullScreenPageService = this.fullScreenPageService;
        if (fullScreenPageService != null) {
            fullScreenPageService.removeFullScreenPageCallBack(this.fullScreenPageCallBack);
        }
        if (this.menuConfigurationService != null) {
            this.menuConfigurationService.removeMenuConfigurationListener(this.superZoomListener, "zoom_extension");
        }
        // Puts auto back as the option value, undoing the replacement made in preAttach.
        if (this.isNeedResetPersistToAuto) {
            this.optionConfiguration.setValue(FlashMode.auto.name(), true);
        }
        super.detach();
    }

    @Override
    public List<UiElement> getUiElements() {
        return null;
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        OptionConfigurationBuilder rank = getBaseOptionConfigurationBuilder().rank(5);
        rank.defaultValue(this.supportedModes.get(0).toString());
        rank.optionChangeListener(new FlashOptionChangeListener());
        // Each supported mode becomes one entry, with its enum name as both key and value, and
        // icon, label and description taken from the static maps.
        for (FlashMode flashMode : this.supportedModes) {
            rank.option(flashMode.name(), flashMode.name(), this.context.getResources().getDrawable(iconMap.get(flashMode).intValue(), null), this.context.getResources().getString(valueMap.get(flashMode).intValue()), this.context.getResources().getString(descMap.get(flashMode).intValue()));
        }
        return rank.popupButtonGroup(Location.TAB_BAR);
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics silentCameraCharacteristics) {
        // Unboxes FLASH_INFO_AVAILABLE, so a camera without a flash unit reports this function as
        // unavailable.
        return silentCameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE).booleanValue();
    }

    public void orientationChanged(GlobalChangeEvent.OrientationChanged orientationChanged) {
        // Returns when the configuration does not support rotation, the event is null, or it
        // reports -1. The executor exists only after init, hence the null check.
        if (!CustomConfigurationUtil.isSupportRotation() || orientationChanged == null || orientationChanged.orientationChanged == -1) {
            return;
        }
        if (this.lowBatteryLowTempExecutor != null) {
            this.lowBatteryLowTempExecutor.setOrientation(orientationChanged.orientationChanged, true);
        }
    }

    protected void setFlashMode(FlashMode flashMode) {
        FullScreenView fullScreenView;
        // Without an attached mode there is nothing to apply to, so the call does nothing.
        if (this.mode == null) {
            return;
        }
        FullScreenPageService fullScreenPageService = this.fullScreenPageService;
        if (fullScreenPageService != null) {
            fullScreenView = this.fullScreenPageService.getShownFullScreenView();
        } else {
            fullScreenView = null;
        }
        // Applies the request unless a visible full-screen view asks for flash off. An ignored
        // call leaves currentMode as it is, so onHide can reapply it.
        if (fullScreenView == null || !fullScreenView.isNeedDisableFlash() || !fullScreenView.getView().isShown()) {
            Log.d("FlashExtension", "setFlashMode " + flashMode);
            this.functions.get(flashMode).apply(this.mode);
            return;
        }
        Log.d("FlashExtension", "Flash is disabled by full screen view, setFlashMode is ignored.");
    }

    protected void disableFlashOption() {
        Log.d("FlashExtension", "disableFlashOption");
        // currentMode is left untouched, so updateFlashOption can later restore the user's mode.
        setFlashMode(FlashMode.off);
        if (this.optionConfiguration != null) {
            this.optionConfiguration.setEnable(false, true);
            this.optionConfiguration.setValue(FlashMode.off.name(), false);
            this.optionConfiguration.update();
        }
    }

    /**
     * Reapplies currentMode to the hardware, then re-enables and reselects the option. Used by the
     * executor's enableFlash and by user picks.
     */
    private void updateFlashOption() {
        Log.d("FlashExtension", "updateFlashOption");
        setFlashMode(this.currentMode);
        if (this.optionConfiguration != null) {
            this.optionConfiguration.setEnable(true, false);
            this.optionConfiguration.setValue(this.currentMode.name(), false);
            this.optionConfiguration.update();
        }
    }

    private List<FlashMode> getSuperZoomSupportedFlashModes() {
        return Arrays.asList(FlashMode.off, FlashMode.torch);
    }

    /**
     * Builds four lists aligned by index: names, labels, descriptions and icons. Names serve as
     * both keys and values, so the same list is passed twice. The default stays the first entry of
     * the full supportedModes even when a shorter list is shown. Finally selects flashMode and
     * applies it to the hardware.
     */
    private void updateShownOptions(List<FlashMode> list, FlashMode flashMode) {
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        ArrayList arrayList3 = new ArrayList();
        ArrayList arrayList4 = new ArrayList();
        Iterator<FlashMode> it = list.iterator();
        while (it.hasNext()) {
            FlashMode next = it.next();
            arrayList.add(next.name());
            arrayList4.add(this.context.getResources().getDrawable(iconMap.get(next).intValue(), null));
            arrayList3.add(this.context.getResources().getString(descMap.get(next).intValue()));
            arrayList2.add(this.context.getResources().getString(valueMap.get(next).intValue()));
        }
        this.optionConfiguration.setValue(flashMode.name(), true);
        this.optionConfiguration.updateOptions(arrayList, arrayList, arrayList4, arrayList2, arrayList3, this.supportedModes.get(0).name());
        setFlashMode(flashMode);
    }
}
