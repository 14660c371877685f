/*
 * Provides an image adjustment item in the settings menu whose second-level panel holds one slider
 * per supported setting among exposure compensation, saturation, contrast and brightness. Each
 * camera open reads the supported values from the characteristics, sets availability flags and
 * rebuilds the panel from sliders that are created on first need and then reused. Moving a slider
 * stores the value through PreferencesUtil, sets the matching request key on the mode's capture
 * and preview flows and triggers a preview capture. init must precede onCameraOpened, which fills
 * the container made in initViews, and preAttach reloads stored values into the sliders.
 */
package com.huawei.camera2.function.imageadjust;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;
import android.util.Range;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.ui.menu.item.SeekBarMenuItem;
import com.huawei.camera2.ui.menu.item.SingleLineMenuItem;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2.utils.constant.UiRankConstant;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.BundleContext;

public class ImageAdjustExtension extends FunctionBase {
    private static final String TAG = "osgi NCAM_" + ImageAdjustExtension.class.getSimpleName();

    /**
     * Set on each camera open from whether the matching supported list is non-null and non-empty;
     * they decide which sliders the panel shows and which ones updateValues refreshes.
     */
    private boolean isContrastAvailable;
    private boolean isSaturationAvailable;
    private boolean isBrightnessAvailable;
    private boolean isCompensationAvailable;

    /**
     * Supported values of the last opened camera. For the three byte arrays only the length is
     * used, to size the slider; compensation uses its first and last entries as the slider bounds.
     */
    private byte[] availableContrast = null;
    private byte[] availableSaturation = null;
    private byte[] availableBrightness = null;
    private Float[] availableCompensation = null;

    /**
     * secondLevelMenu is the container handed out by getUiElements and stays the same object;
     * secondLevelMenuLayout is the inflated panel inside it and is replaced on every camera open.
     */
    private LinearLayout secondLevelMenu;
    private LinearLayout secondLevelMenuLayout;
    private SingleLineMenuItem mainMenuItem;

    /**
     * Each slider is built once, the first time its setting is available, and kept afterwards, so
     * its minimum, maximum and listener come from the supported values seen at that moment.
     */
    private SeekBarMenuItem seekBarContrast;
    private SeekBarMenuItem seekBarSaturation;
    private SeekBarMenuItem seekBarBrightness;
    private SeekBarMenuItem seekBarCompensation;


    /**
     * Init constructor.
     *
     * @param context a BundleContext from OSGi.
     * @param functionConfiguration a FunctionConfiguration.
     */
    public ImageAdjustExtension(BundleContext context, FunctionConfiguration functionConfiguration) {
        super(context, functionConfiguration);
    }

    /**
     * Byte-valued slider. With n supported values the range is min = -((n-1)/2) to max = n-1+min:
     * n = 5 gives -2..2 and n = 4 gives -1..2, so even counts lean one step positive. An empty
     * array leaves the returned item uninitialised.
     */
    private SeekBarMenuItem createImageAdjustItem(String name, final byte[] supported,
                                                   final CaptureRequest.Key<Byte> key,
                                                   final String persistKey) {
        SeekBarMenuItem seekBarMenuItem = new SeekBarMenuItem(context);
        if (supported.length > 0) {
            // Centre the slider around zero; the request value is the index into the supported range.
            final int min = -((supported.length - 1) / 2);
            final int max = (supported.length - 1) + min;
            // Stored values are parsed as float and truncated to int, and a missing entry starts
            // the slider at 0.
            int saveValue = Float.valueOf(readValue(persistKey, "0")).intValue();
            seekBarMenuItem.init(name, min, max, 1, saveValue, new SeekBarMenuItem.OnValueChangeListener() {
                @Override
                public void onValueChanged(float value, boolean needPersist) {
                    // Every change is written to storage as the slider value, not the request
                    // index, whether or not needPersist is set.
                    writeValue(persistKey, String.valueOf((byte) value));
                    // Shifts back to an index counted from 0: with min = -2, slider value 1
                    // becomes 3.
                    byte roundedValue = (byte) (value - min);
                    ImageAdjustExtension.this.setImageAdjustValue(key, roundedValue);
                    // The reported value adds min back to the index, so it equals the stored
                    // slider value (3 + -2 = 1).
                    if (needPersist) {
                        ((MenuConfigurationService.MenuConfigurationListener) menuConfigurationService)
                                .onConfigurationChanged(1, persistKey, String.valueOf((byte) roundedValue + min));
                    }
                }
            });
        }
        return seekBarMenuItem;
    }

    /**
     * Float-valued slider used for exposure compensation. The bounds are the first and last
     * supported entries truncated to int, and the caller's step sets the slider granularity; the
     * slider value goes to the request key as is, with no index shift.
     */
    private SeekBarMenuItem createImageAdjustItem(String name, final Float[] supported, final float step,
                                                  final CaptureRequest.Key key, final String persistKey) {
        Log.d(TAG, "create item: " + name);
        SeekBarMenuItem seekBarMenuItem = new SeekBarMenuItem(context);
        if (supported.length > 0) {
            final int min = supported[0].intValue();
            final int max = supported[supported.length - 1].intValue();
            // Read as a float without truncation, so fractional stored values are kept; a missing
            // entry defaults to 0.
            float saveValue = Float.valueOf(readValue(persistKey, "0"));
            seekBarMenuItem.init(name, min, max, step, saveValue, new SeekBarMenuItem.OnValueChangeListener() {
                @Override
                public void onValueChanged(float value, boolean needPersist) {
                    writeValue(persistKey, String.valueOf(value));
                    ImageAdjustExtension.this.setImageAdjustValue(key, value);
                    if (needPersist) {
                        ((MenuConfigurationService.MenuConfigurationListener) menuConfigurationService)
                                .onConfigurationChanged(1, persistKey, String.valueOf(value));
                    }
                }
            });
        }
        return seekBarMenuItem;
    }

    /**
     * Returns an empty array, which hides the compensation slider, when the camera lists both
     * continuous-picture and auto focus modes. Otherwise it expands the AE compensation range into
     * one Float per integer step, e.g. lower -4 and upper 4 give nine values -4 through 4. A
     * missing range gives null, which onCameraOpened and isAvailable also treat as unavailable.
     */
    private Float[] getAvailableCompensation(SilentCameraCharacteristics silentCameraCharacteristics) {
        if (isFocusAvailable(silentCameraCharacteristics)) {
            return new Float[0];
        }
        Range<Integer> hwAERange = silentCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (hwAERange != null) {
            int upper = hwAERange.getUpper();
            int lower = hwAERange.getLower();
            Float[] availableCompensation = new Float[upper - lower + 1];
            for (int i = lower, index = 0; i <= upper; i++, index++) {
                availableCompensation[index] = Float.valueOf(i);
            }
            return availableCompensation;
        }
        return null;
    }

    /**
     * Builds the fixed main menu item, hiding its value text view when present, and creates the
     * empty container that updateSecondLevelMenu later fills.
     */
    private void initViews() {
        mainMenuItem = new SingleLineMenuItem(context);
        mainMenuItem.setIcon(pluginContext.getDrawable(R.drawable.ic_camera_setting_justice));
        mainMenuItem.setTitle(pluginContext.getString(R.string.image_adjustment_559));
        TextView valueView = (TextView) mainMenuItem.findViewById(R.id.tv_menu_item_value);
        if (valueView != null) {
            valueView.setVisibility(View.INVISIBLE);
        }
        secondLevelMenu = new LinearLayout(context);
    }

    /**
     * True only when the camera's available AF modes include both continuous-picture and auto;
     * either one alone gives false.
     */
    private boolean isFocusAvailable(SilentCameraCharacteristics silentCameraCharacteristics) {
        int[] afAvailableModes = silentCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        List<Integer> afAvailableModeList = new ArrayList<>();
        for (int afAvailableMode : afAvailableModes) {
            afAvailableModeList.add(Integer.valueOf(afAvailableMode));
        }
        return (afAvailableModeList.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                && afAvailableModeList.contains(CaptureRequest.CONTROL_AF_MODE_AUTO));
    }

    /**
     * Does nothing while no mode is set. Otherwise the same key and value go to both the capture
     * and preview flows, and then a capture is issued on the preview flow.
     */
    private void setImageAdjustValue(CaptureRequest.Key key, Object value) {
        if (mode == null) {
            return;
        }
        mode.getCaptureFlow().setParameter(key, value);
        mode.getPreviewFlow().setParameter(key, value);
        mode.getPreviewFlow().capture(null);
    }

    private void updateSecondLevelMenu() {
        // The layout is rebuilt on each camera open, so that it holds a bar for every setting the
        // opened camera supports. Existing bars are detached from the previous layout first.
        if (this.secondLevelMenuLayout != null) {
            this.secondLevelMenuLayout.removeAllViews();
        }
        // Inflated without a parent; it is attached to secondLevelMenu at the end of this method.
        this.secondLevelMenuLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.menu_image_adjust,
                null);
        TextView titleView = (TextView) this.secondLevelMenuLayout.findViewById(R.id.tv_menu_title);
        if (CustomConfigurationUtil.isDMSupported()) {
            Util.setLKTypeFace(context, titleView);
        }
        // Sliders are added in a fixed order: compensation, saturation, contrast, brightness.
        // Compensation uses a 0.1 step between its integer bounds.
        if (isCompensationAvailable) {
            if (seekBarCompensation == null) {
                seekBarCompensation = createImageAdjustItem(pluginContext.getString(R.string.image_adjustment_compensation),
                        availableCompensation, 0.1f, CaptureRequestEx.HUAWEI_EXPOSURE_COMP_VALUE,
                        "image_adjust_compensation");
            }
            secondLevelMenuLayout.addView(seekBarCompensation);
        }
        if (isSaturationAvailable) {
            if (seekBarSaturation == null) {
                seekBarSaturation = createImageAdjustItem(pluginContext.getString(R.string.image_adjustment_saturation),
                        availableSaturation, CaptureRequestEx.HUAWEI_SATURATION_VALUE,
                        "image_adjust_saturation");
            }
            secondLevelMenuLayout.addView(seekBarSaturation);
        }
        if (isContrastAvailable) {
            if (seekBarContrast == null) {
                seekBarContrast = createImageAdjustItem(pluginContext.getString(R.string.image_adjustment_contrast),
                        availableContrast, CaptureRequestEx.HUAWEI_CONTRAST_VALUE,
                        "image_adjust_contrast");
            }
            secondLevelMenuLayout.addView(seekBarContrast);
        }
        if (isBrightnessAvailable) {
            if (seekBarBrightness == null) {
                seekBarBrightness = createImageAdjustItem(pluginContext.getString(R.string.image_adjustment_brightness),
                        availableBrightness, CaptureRequestEx.HUAWEI_BRIGHTNESS_VALUE,
                        "image_adjust_brightness");
            }
            secondLevelMenuLayout.addView(seekBarBrightness);
        }
        // Only the contents change, so the UiElement built from secondLevelMenu keeps showing the
        // current panel.
        secondLevelMenu.removeAllViews();
        secondLevelMenu.addView(secondLevelMenuLayout);
    }

    /**
     * Loads the stored values into the sliders of the available settings. A true flag implies the
     * slider exists, because updateSecondLevelMenu creates it under the same flag, so this needs
     * onCameraOpened to have run first.
     */
    private void updateValues() {
        if (isContrastAvailable) {
            seekBarContrast.setCurrentValue(Float.valueOf(readValue("image_adjust_contrast", "0")));
        }
        if (isSaturationAvailable) {
            seekBarSaturation.setCurrentValue(Float.valueOf(readValue("image_adjust_saturation", "0")));
        }
        if (isBrightnessAvailable) {
            seekBarBrightness.setCurrentValue(Float.valueOf(readValue("image_adjust_brightness", "0")));
        }
        if (isCompensationAvailable) {
            seekBarCompensation.setCurrentValue(Float.valueOf(readValue("image_adjust_compensation", "0")));
        }
    }

    @Override
    public List<UiElement> getUiElements() {
        // One settings-menu element ranked by the IMAGE_ADJUST ordinal; mainMenuItem and
        // secondLevelMenu are null until init has called initViews.
        return Collections.singletonList(new UiElementImpl(UiRankConstant.SettingsMenu.IMAGE_ADJUST.ordinal(),
                Location.SETTINGS_MENU, mainMenuItem, null, secondLevelMenu));
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        // initViews runs after super.init and uses context and pluginContext to build the menu
        // views.
        initViews();
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics silentCameraCharacteristics) {
        // Reads the same four sources as onCameraOpened but into locals, so the fields stay
        // unchanged; the result is true when any one of them has at least one value.
        byte[] availableContrast = silentCameraCharacteristics.get(CameraCharacteristicsEx.HUAWEI_AVAILABLE_CONTRAST);
        byte[] availableSaturation = silentCameraCharacteristics
                .get(CameraCharacteristicsEx.HUAWEI_AVAILABLE_SATURATION);
        byte[] availableBrightness = silentCameraCharacteristics
                .get(CameraCharacteristicsEx.HUAWEI_AVAILABLE_BRIGHTNESS);
        Float[] availableCompensation = getAvailableCompensation(silentCameraCharacteristics);
        return (availableContrast != null && availableContrast.length > 0) || (availableSaturation != null && availableSaturation.length > 0) || (availableBrightness != null && availableBrightness.length > 0)|| (availableCompensation != null && availableCompensation.length > 0);
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics silentCameraCharacteristics) {
        super.onCameraOpened(silentCameraCharacteristics);
        // Fields and flags are refreshed before the panel rebuild, which reads them.
        availableContrast = silentCameraCharacteristics.get(CameraCharacteristicsEx.HUAWEI_AVAILABLE_CONTRAST);
        availableSaturation = silentCameraCharacteristics.get(CameraCharacteristicsEx.HUAWEI_AVAILABLE_SATURATION);
        availableBrightness = silentCameraCharacteristics.get(CameraCharacteristicsEx.HUAWEI_AVAILABLE_BRIGHTNESS);
        availableCompensation = getAvailableCompensation(silentCameraCharacteristics);
        isContrastAvailable = availableContrast != null && availableContrast.length > 0;
        isSaturationAvailable = availableSaturation != null && availableSaturation.length > 0;
        isBrightnessAvailable = availableBrightness != null && availableBrightness.length > 0;
        isCompensationAvailable = availableCompensation != null && availableCompensation.length > 0;
        updateSecondLevelMenu();
    }

    @Override
    public void preAttach(Mode currentMode) {
        super.preAttach(currentMode);
        // Pushes stored values into the sliders each time the function is about to attach to a
        // mode.
        updateValues();
    }

    /**
     * Read persistence parameters.
     * @param parameter state name
     * @param defaultValue default value when fail to read
     * @return the state value
     */
    public String readValue(String parameter, String defaultValue) {
        // Passes the persist type, camera and entry type of this instance's configuration along
        // with the parameter name and the fallback value.
        return PreferencesUtil.readString(this.functionConfiguration.persistType, parameter,
                this.functionConfiguration.supportedCamera,
                this.functionConfiguration.supportedEntryType,
                defaultValue);
    }

    /**
     * Write persistence parameters.
     * @param parameter state name
     * @param value value of state
     */
    public void writeValue(String parameter, String value) {
        // Uses the same configuration arguments as readValue, so a value written under a name is
        // read back with identical arguments.
        PreferencesUtil.writeString(this.functionConfiguration.persistType, parameter,
                this.functionConfiguration.supportedCamera,
                this.functionConfiguration.supportedEntryType,
                value);
    }
}
