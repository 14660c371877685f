/*
 * Offers a white balance setting menu and applies the chosen mode to both the capture and preview
 * flows. When a camera opens, the device's available AWB modes are filtered down to the five named
 * ones and ordered by menuOrder. They become parallel label and value arrays that feed the option
 * configuration. A menu change, attaching to a mode and a new session all go through
 * updateWhiteBalanceValue. It stores the value in currentWhiteBalanceValue and runs the request
 * held under "wb_mode", which turns the string back into an enum ordinal sent as CONTROL_AWB_MODE.
 */
package com.huawei.camera2.function.whitebalance;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.ArrayMap;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.constant.UiRankConstant;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * The class for white balance mode extension dynamic change.
 */
public class WhiteBalanceBaseExtension extends FunctionBase {
    private static final String TAG = "WhiteBalanceBaseExtension";

    private static final String WB_MODE = "wb_mode";

    /**
     * Maps an enum ordinal to its stored option value. Only these five modes are ever offered, so
     * its keys also act as the filter for the device's reported modes.
     */
    private static ArrayMap<Integer, String> indexNameMap = new ArrayMap<Integer, String>();

    /**
     * Reverse of indexNameMap, used to turn a stored value back into the ordinal sent to the
     * camera. Both maps must list the same five entries.
     */
    private static ArrayMap<String, Integer> nameIndexMap = new ArrayMap<String, Integer>();

    static {
        indexNameMap.put(WhiteBalanceValues.AUTO.ordinal(), "auto");
        indexNameMap.put(WhiteBalanceValues.INCANDESCENT.ordinal(), "incandescent");
        indexNameMap.put(WhiteBalanceValues.DAYLIGHT.ordinal(), "daylight");
        indexNameMap.put(WhiteBalanceValues.FLUORESCENT.ordinal(), "fluorescent");
        indexNameMap.put(WhiteBalanceValues.CLOUDY_DAYLIGHT.ordinal(), "cloudy-daylight");

        nameIndexMap.put("auto", WhiteBalanceValues.AUTO.ordinal());
        nameIndexMap.put("incandescent", WhiteBalanceValues.INCANDESCENT.ordinal());
        nameIndexMap.put("daylight", WhiteBalanceValues.DAYLIGHT.ordinal());
        nameIndexMap.put("fluorescent", WhiteBalanceValues.FLUORESCENT.ordinal());
        nameIndexMap.put("cloudy-daylight", WhiteBalanceValues.CLOUDY_DAYLIGHT.ordinal());
    }

    /**
     * Parallel to supportWhiteBalanceValueArray: entry i is the localized label for value i. Both
     * stay null until init finds at least one supported mode.
     */
    String[] supportWhiteBalanceNameArray = null;

    String[] supportWhiteBalanceValueArray = null;

    /**
     * Must be a key of nameIndexMap when the request runs, otherwise the lookup there unboxes null
     * and throws.
     */
    String currentWhiteBalanceValue;

    String defaultWhiteBalanceValue;

    private final Mode.Request whiteBalanceRequest;

    private ArrayMap<String, Mode.Request> functions;
    /**
     * Display order of the menu; init walks this array rather than the device's list, so the
     * device's order does not matter.
     */
    private WhiteBalanceValues [] menuOrder;

    /**
     * White balance mode value enumeration.
     */
    public enum WhiteBalanceValues {
        /**OFF*/
        OFF,
        /**AUTO*/
        AUTO,
        /**INCANDESCENT*/
        INCANDESCENT,
        /**FLUORESCENT*/
        FLUORESCENT,
        /**WARM_FLUORESCENT*/
        WARM_FLUORESCENT,
        /**DAYLIGHT*/
        DAYLIGHT,
        /**CLOUDY_DAYLIGHT*/
        CLOUDY_DAYLIGHT,
        /**TWILIGHT*/
        TWILIGHT,
        /**SHADE*/
        SHADE,
    }

    /**
     * Returns the localized label for a mode. OFF and any value without its own case share the
     * close label.
     */
    private String getWhiteBalanceModeName(WhiteBalanceValues value) {
        switch (value) {
            case OFF:
                return context.getString(R.string.camera_whitebalance_entry_close);

            case AUTO:
                return context.getString(R.string.camera_whitebalance_entry_auto);

            case INCANDESCENT:
                return context.getString(R.string.camera_whitebalance_entry_incandescent);

            case FLUORESCENT:
                return context.getString(R.string.camera_whitebalance_entry_fluorescent);

            case WARM_FLUORESCENT:
                return context.getString(R.string.camera_whitebalance_entry_warm_fluorescent);

            case DAYLIGHT:
                return context.getString(R.string.camera_whitebalance_entry_daylight);

            case CLOUDY_DAYLIGHT:
                return context.getString(R.string.camera_whitebalance_entry_cloudy);

            case TWILIGHT:
                return context.getString(R.string.camera_whitebalance_entry_twilight);

            case SHADE:
                return context.getString(R.string.camera_whitebalance_entry_shade);

            default:
                return context.getString(R.string.camera_whitebalance_entry_close);
        }
    }

    /**
     * Rebuilds the two support arrays from the camera's AWB modes. If the characteristic is
     * missing or empty, or none of its modes is among the five named ones, the method returns
     * early and the arrays keep their previous contents.
     */
    private void init(SilentCameraCharacteristics characteristics) {
        int[] range = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);

        if (range == null || range.length == 0) {
            Log.e(TAG, "white balance mode has error!!!");
            return;
        }
        if (range.length > 0) {
            List<WhiteBalanceValues> filterRange = new ArrayList<WhiteBalanceValues>();
            for (int i = 0; i < range.length; i++) {
                Log.d(TAG, "range[" + i + "]=" + range[i]);
                if (indexNameMap.containsKey(range[i])) {
                    // The reported int is used as an ordinal, which relies on the enum listing
                    // modes in the same order as the platform's AWB mode constants, where OFF is 0
                    // and AUTO is 1.
                    filterRange.add(WhiteBalanceValues.values()[range[i]]);
                }
            }

            if (filterRange.size() == 0) {
                return;
            }

            supportWhiteBalanceValueArray = new String[filterRange.size()];
            supportWhiteBalanceNameArray = new String[filterRange.size()];

            int index = 0;

            // Example: the device reports 0, 1, 2, 3, 5, 6, 8. Only 1, 2, 3, 5 and 6 pass the
            // filter, and walking menuOrder fills the values as auto, incandescent, daylight,
            // fluorescent, cloudy-daylight, with each label at the same index.
            for (int i = 0; i < menuOrder.length; i++) {
                if (filterRange.contains(menuOrder[i])) {
                    Log.d(TAG, "filterRange  contains" + menuOrder[i]);
                    supportWhiteBalanceValueArray[index] = indexNameMap.get(menuOrder[i].ordinal());
                    supportWhiteBalanceNameArray[index] = getWhiteBalanceModeName(menuOrder[i]);
                    index++;
                }
            }
        }

    }

    public WhiteBalanceBaseExtension(BundleContext context, FunctionConfiguration pluginFunctionConfig) {
        super(context, pluginFunctionConfig);

        // The default is always auto, whatever the camera supports.
        defaultWhiteBalanceValue = indexNameMap.get(WhiteBalanceValues.AUTO.ordinal());
        currentWhiteBalanceValue = defaultWhiteBalanceValue;

        // The request reads currentWhiteBalanceValue when it is applied, not when it is created,
        // so it always sends the latest stored value.
        whiteBalanceRequest = new Mode.Request() {
            @Override
            public void apply(Mode m) {
                // Example: "daylight" maps to ordinal 5, which is sent as the AWB mode.
                int wb = nameIndexMap.get(currentWhiteBalanceValue);
                Log.d(TAG, "set whitebalance mode " + WhiteBalanceValues.values()[wb] + " wb is " + wb);
                m.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AWB_MODE, wb);
                m.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AWB_MODE, wb);
                // Issues a preview capture once both flows hold the new AWB mode.
                m.getPreviewFlow().capture(null);
            }
        };

        this.menuOrder = new WhiteBalanceValues[] { WhiteBalanceValues.OFF, WhiteBalanceValues.AUTO,
                WhiteBalanceValues.INCANDESCENT, WhiteBalanceValues.DAYLIGHT,
                WhiteBalanceValues.FLUORESCENT, WhiteBalanceValues.WARM_FLUORESCENT,
                WhiteBalanceValues.CLOUDY_DAYLIGHT, WhiteBalanceValues.TWILIGHT,
                WhiteBalanceValues.SHADE };

        this.functions = new ArrayMap<String, Mode.Request>();
        // updateWhiteBalanceValue looks up requests by key; only the white balance request is
        // stored.
        this.functions.put(WB_MODE, whiteBalanceRequest);
    }

    /**
     * update White balance mode value .
     * @param newValue white balance mode value
     */
    private void updateWhiteBalanceValue(String newValue) {
        // With no attached mode nothing is applied, and the new value is not stored either, so the
        // earlier value stays in currentWhiteBalanceValue.
        if (mode == null) {
            return;
        }
        currentWhiteBalanceValue = newValue;
        functions.get(WB_MODE).apply(mode);

    }

    @Override
    public void attach(Mode parentMode) {
        super.attach(parentMode);
        Log.d(TAG, "WhiteBalanceBaseExtension attach");
        // On attach, the value held by the option configuration replaces the current one and is
        // applied before the bus registration.
        currentWhiteBalanceValue = optionConfiguration.getValue();
        Log.v(TAG, "currentWhiteBalanceValue is " + currentWhiteBalanceValue);
        updateWhiteBalanceValue(currentWhiteBalanceValue);
        bus.register(this);
    }

    @Override
    public void detach() {
        // Unregisters before the base detach, the reverse of the order used in attach.
        bus.unregister(this);
        super.detach();
    }

    @Override
    public void init(CameraEnvironment cameraEnv) {
        super.init(cameraEnv);
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {

        // Built once and then reused. Later option lists reach it through updateOptions in
        // onCameraOpened rather than through this builder.
        if (optionConfiguration != null) {
            return optionConfiguration;
        }

        return getBaseOptionConfigurationBuilder()
                .rank(UiRankConstant.SettingsMenu.WHITE_BALANCE.ordinal())
                .title(context.getString(R.string.white_balance_settings_title))
                .icon(pluginContext.getDrawable(R.drawable.ic_camera_setting_whitebalance))
                .defaultValue(defaultWhiteBalanceValue)
                .options(supportWhiteBalanceNameArray, supportWhiteBalanceValueArray)
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {

                    @Override
                    public void onValueChanged(String newValue) {
                        updateWhiteBalanceValue(newValue);
                    }

                })
                .singleChoice(Location.SETTINGS_MENU);
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics silentCameraCharacteristics) {
        super.onCameraOpened(silentCameraCharacteristics);
        // init must run before the configuration is built or updated, so both see the arrays for
        // the camera just opened. updateOptions then refreshes a configuration that may already
        // exist from an earlier opening.
        init(silentCameraCharacteristics);
        optionConfiguration = initOptionConfiguration();
        optionConfiguration.updateOptions(supportWhiteBalanceNameArray, supportWhiteBalanceValueArray, defaultWhiteBalanceValue);
    }

    @Override
    public void onSessionAvailable(boolean isReadyNow) {
        super.onSessionAvailable(isReadyNow);
        // Reapplies the stored value to the new session's flows; nothing happens while no mode is
        // attached.
        updateWhiteBalanceValue(currentWhiteBalanceValue);
    }

}
