/*
 * Offers a color mode choice for the camera and writes the chosen value into both capture and
 * preview requests. When the camera opens, the supported color modes are read from the camera
 * characteristics as bytes and turned into string values and localized labels. These feed either a
 * tab-bar popup button group with icons or a single-choice settings menu entry, depending on
 * CustomConfigurationUtil.isDMSupported(). Picking an option, or attaching to a mode with a
 * persisted value, calls setColorMode. A mode switch callback, added in init(CameraEnvironment)
 * and removed in destroy, hides the option when switching to burst mode from the white-black mode.
 */
package com.huawei.camera2.function.colormode;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.OptionConfigurationBuilder;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.service.ModeSwitchService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.constant.UiRankConstant;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * the entry of color mode
 *
 */
public class ColorModeExtension extends FunctionBase
{
    private static final String TAG = "ColorModeExtension";
    /**
     * Localized labels kept parallel to colorModeValues by index; stays null until the
     * characteristics report supported modes.
     */
    private String[] colorModeNames;
    /**
     * Starts empty so that the length checks in initOptionConfiguration, isAvailable,
     * onCameraOpened and preAttach work before any camera opens; an empty array means no option is
     * built.
     */
    private String[] colorModeValues = new String[0];
    /**
     * Icons are appended in the order normal, vivid, smooth on each call to the private init, and
     * the popup button group reads them by the same index as colorModeValues.
     */
    private List<Drawable> drawableList = new ArrayList<>();
    /**
     * Maps a reported mode byte to its title string by index: byte 0 gives normal, 1 bright and 2
     * soft.
     */
    private int[] supportedColorModeNames = new int[]{R.string.colormode_title_normal,
                                                      R.string.colormode_title_bright,
                                                      R.string.colormode_title_soft};
    private ModeSwitchService modeSwitchService = null;
    private ModeSwitchService.ModeSwitchCallback modeSwitchCallback;
    /**
     * Set by the mode switch callback; while it is true, preAttach does not apply the persisted
     * color mode.
     */
    private boolean disableColorMode = false;

    public ColorModeExtension(BundleContext context, FunctionConfiguration configuration)
    {
        super(context, configuration);
        // Create the mode change callback
        modeSwitchCallback = new ModeSwitchService.ModeSwitchCallback() {
            @Override
            public void onSwitchModeBegin(String previousMode, String currentMode) {
                // Only entering burst mode from the white-black mode disables the option, and
                // every other switch re-enables it, so the flag does not carry over past the next
                // switch.
                if ("com.huawei.camera2.mode.burst.BurstMode".equalsIgnoreCase(currentMode)
                        && "com.huawei.camera2.mode.whiteblack.WhiteBlackMode".equalsIgnoreCase(previousMode)) {
                    disableColorMode = true;
                } else {
                    disableColorMode = false;
                }
                // The option may not exist yet if no camera has opened, so its visibility is only
                // changed once it does.
                if (optionConfiguration != null) {
                    optionConfiguration.setVisible(!disableColorMode);
                    optionConfiguration.update();
                }
            }

            @Override
            public void onSwitchModeEnd() {}
        };
    }

    /**
     * Fills the parallel value and label arrays from the characteristic. For example, a reported
     * array {0, 2} gives the values "0" and "2" with the labels for normal and soft. A
     * characteristic without the array resets the values to empty, while a missing key throws
     * IllegalArgumentException, which is logged and leaves the earlier arrays as they were.
     */
    private void init(SilentCameraCharacteristics silentCameraCharacteristics)
    {
        if (silentCameraCharacteristics != null)
        {
            try
            {
                byte[] supportModes = silentCameraCharacteristics.get(CameraCharacteristicsEx.ANDROID_HW_SUPPORTED_COLOR_MODES);
                if (supportModes != null)
                {
                    colorModeValues = new String[supportModes.length];
                    colorModeNames = new String[supportModes.length];
                    for (int i = 0; i < supportModes.length; i++)
                    {
                        colorModeValues[i] = String.valueOf(supportModes[i]);
                        colorModeNames[i] = pluginContext.getString(supportedColorModeNames[supportModes[i]]);
                    }
                }
                else
                {
                    colorModeValues = new String[0];
                }
            }
            catch(IllegalArgumentException ex)
            {
                Log.e(TAG, "Exception ex:ANDROID_HW_SUPPORTED_COLOR_MODES:is not exist");
            }
        }
        // The three icons are added whether or not characteristics were supplied.
        drawableList.add(pluginContext.getResources().getDrawable(R.drawable.btn_color_mode_dr, null));
        drawableList.add(pluginContext.getResources().getDrawable(R.drawable.btn_color_mode_vivid_dr, null));
        drawableList.add(pluginContext.getResources().getDrawable(R.drawable.btn_color_mode_smooth_dr, null));
    }

    /**
     * Parses the option string back to a byte (for example "1" becomes 1) and sets it on both the
     * capture and preview flows so still shots and preview agree. It then issues a preview capture
     * so the new value shows in the preview. A string that is not a valid byte makes parseByte
     * throw NumberFormatException.
     */
    private void setColorMode(String value)
    {
        byte key = Byte.parseByte(value);
        mode.getCaptureFlow().setParameter(CaptureRequestEx.ANDROID_HW_COLOR_MODE, key);
        mode.getPreviewFlow().setParameter(CaptureRequestEx.ANDROID_HW_COLOR_MODE, key);
        mode.getPreviewFlow().capture(null);
    }

    @Override
    public void destroy()
    {
        super.destroy();
        if (modeSwitchService != null)
        {
            Log.d(TAG, " removeModeSwitchCallback !");
            modeSwitchService.removeModeSwitchCallback(modeSwitchCallback);
        }
    }

    @Override
    public void detach()
    {
        super.detach();
    }

    @Override
    public void init(CameraEnvironment cameraEnvironment)
    {
        super.init(cameraEnvironment);
        // The callback is added only when the platform provides the service, and destroy removes
        // it through the same reference.
        modeSwitchService = platformService.getService(ModeSwitchService.class);
        if (modeSwitchService != null)
        {
            Log.d(TAG, " getModeChangedService !");
            modeSwitchService.addModeSwitchCallback(modeSwitchCallback);
        }
    }

    @Override
    protected OptionConfiguration initOptionConfiguration()
    {
        // Without reported color modes no option is built; optionConfiguration then stays null, so
        // onCameraOpened and preAttach skip their work.
        if (colorModeValues.length <= 0)
        {
            return null;
        }

        if (CustomConfigurationUtil.isDMSupported())
        {
            // In the tab-bar form each value is paired with the icon at the same index and its
            // label, and the first reported mode is the default.
            OptionConfigurationBuilder builder = getBaseOptionConfigurationBuilder()
                    .rank(18)
                    .defaultValue(colorModeValues[0]);
            int index = 0;
            for (String item : colorModeNames) {
                builder.option(colorModeValues[index], colorModeValues[index], drawableList.get(index), item);
                index++;
            }
            builder.optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                @Override
                public void onValueChanged(String value) {
                    setColorMode(value);
                }
            });
            return builder.popupButtonGroup(Location.TAB_BAR);
        }
        else
        {
            // Otherwise the option is a single-choice settings menu entry, ranked by the position
            // of COLOR_MODE in the settings menu order and listing labels and values without
            // icons.
            return getBaseOptionConfigurationBuilder()
                    .rank(UiRankConstant.SettingsMenu.COLOR_MODE.ordinal())
                    .icon(pluginContext.getDrawable(R.drawable.ic_btn_setting_film_effect))
                    .title(pluginContext.getString(R.string.colormode_menu_title))
                    .defaultValue(colorModeValues[0])
                    .options(colorModeNames, colorModeValues)
                    .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                        @Override
                        public void onValueChanged(String value) {
                            setColorMode(value);
                        }
                    })
                    .singleChoice(Location.SETTINGS_MENU);
        }
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics silentCameraCharacteristics)
    {
        // The result depends on values filled in by onCameraOpened, so it is false before any
        // camera opens; the passed characteristics are not read here.
        return CustomConfigurationUtil.isDMSupported() && (colorModeValues != null) && (colorModeValues.length > 0);
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics silentCameraCharacteristics)
    {
        super.onCameraOpened(silentCameraCharacteristics);
        init(silentCameraCharacteristics);
        // The option is built only once; later camera opens only refresh the choices in the
        // settings-menu form.
        if (optionConfiguration == null)
        {
            optionConfiguration = initOptionConfiguration();
        }

        // In the settings-menu form the choices are replaced with the newly read labels and
        // values, with the first value as the default.
        if (colorModeValues.length > 0 && optionConfiguration != null && !CustomConfigurationUtil.isDMSupported())
        {
            optionConfiguration.updateOptions(colorModeNames,
                    colorModeValues,
                    colorModeValues[0]);

        }
    }

    @Override
    public void preAttach(Mode mode)
    {
        super.preAttach(mode);
        // Applies the stored choice when attaching to a mode, unless the last mode switch disabled
        // the option.
        if (colorModeValues.length > 0 && optionConfiguration != null && !disableColorMode)
        {
            String persistedValue = optionConfiguration.getPersistedValue();
            Log.d(TAG, "preattach persisted color mode value = " + persistedValue);
            setColorMode(persistedValue);
        }
    }
}
