/*
 * Drives one camera capture-request parameter that switches between an "on" and an "off" value,
 * optionally shown as a toggle in the settings menu. Construction maps the two values to two
 * requests, each writing its value to the capture flow and, when preview use is enabled, to the
 * preview flow followed by a preview capture. init builds the menu option when menu resources
 * exist and takes the chosen value from it. onCameraOpened may rewrite a "default" option from a
 * characteristics byte, and apply re-reads the option and runs the matching request. The mode
 * passed to apply is kept so that later menu changes are applied at once.
 */
package com.huawei.camera2.function.simpleparameter;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.ArrayMap;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.OptionConfigurationBuilder;
import com.huawei.camera2.api.platform.AvailableQuery;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PluginContext;

/**
 * T1 is the type read through the availability characteristics key, and T2 is the type written
 * through the capture request key and used for the on, off and default values.
 */
public class SettingWithSwitcherExecutor<T1, T2> implements FunctionExecutor {

    private static final String TAG = "SettingWithSwitcherExecutor";
    /**
     * Function off.
     */
    private static final String FUNCTION_OFF = "off";
    /**
     * Function on.
     */
    private static final String FUNCTION_ON = "on";

    /**
     * Name of the function service.
     */
    private String functionServiceName = null;

    /**
     * available query
     */
    private AvailableQuery availableQuery = null;

    /**
     * Key for querying whether a function is available from the characteristics of camera.
     */
    CameraCharacteristics.Key<T1> functionAvailableKey;

    /**
     * for camera2 capture flows.
     */
    CaptureRequest.Key<T2> functionApplyKey;

    /**
     * Function on
     */
    private T2 functionON;

    /**
     * Function off
     */
    private T2 functionOFF;

    /**
     * Default value.
     */
    private T2 defaultValue;

    /**
     * Characteristics key telling whether the function is on by default.
     */
    CameraCharacteristics.Key<Byte> functionDefaultOnKey;

    /**
     * Preference.
     */
    private SharedPreferences preferences = null;

    /**
     * Option configuration.
     */
    private OptionConfiguration optionConfiguration;

    /**
     * Set mode
     */
    private T2 mSettedMode;

    /**
     * When false, on and off reach only the capture flow, and the preview flow gets neither the
     * parameter nor a capture call.
     */
    private boolean isApplyForPreview = true;

    /**
     * Menu resources: icon, title, remark and rank.
     */
    private SwitchMenuRes menuRes = null;

    /**
     * Set in init before initConfigurationItem runs, because the menu icon and strings are
     * resolved through it.
     */
    private PluginContext pluginContext = null;

    /**
     * Null until the first apply, so menu changes made before then only update mSettedMode.
     */
    private Mode currentCameraMode = null;

    /**
     * Keyed by the T2 values functionOFF and functionON, so setFunctionMode finds a request only
     * for one of those two values; if the two are equal, the second put replaces the off entry.
     */
    private ArrayMap<T2, Mode.Request> mFunctions = new ArrayMap<>();
    /**
     * Applies the function-off value to the capture flow and, if enabled, the preview flow.
     */
    private Mode.Request mFunctionOffRequest = new Mode.Request() {
        @Override
        public void apply(Mode mode) {
            Log.d(TAG, functionServiceName+":off");
            mode.getCaptureFlow().setParameter(functionApplyKey, functionOFF);
            if (isApplyForPreview) {
                mode.getPreviewFlow().setParameter(functionApplyKey, functionOFF);
                // Called after setParameter, so the preview capture carries the new value.
                mode.getPreviewFlow().capture(null);
            }
        }
    };

    /**
     * Applies the function-on value to the capture flow and, if enabled, the preview flow.
     */
    private Mode.Request mFunctionOnRequest = new Mode.Request() {
        @Override
        public void apply(Mode mode) {
            Log.d(TAG, functionServiceName+":on");
            mode.getCaptureFlow().setParameter(functionApplyKey, functionON);
            if (isApplyForPreview) {
                mode.getPreviewFlow().setParameter(functionApplyKey, functionON);
                mode.getPreviewFlow().capture(null);
            }
        }
    };

    /**
     * Set only by the constructor that takes a listener; otherwise it stays null and attach and
     * detach do nothing.
     */
    private ExecutorListener executorListener;

    /**
     * The function executor constructor. Setting the flow default parameter.
     * @param pFunctionAvailableKey key for available query
     * @param pFunctionApplyKey     key to apply for request parameter setting.
     */
    public SettingWithSwitcherExecutor(String pFunctionServiceName,
                                       AvailableQuery pAvailableQuery,
                                       CameraCharacteristics.Key<T1> pFunctionAvailableKey,
                                       CaptureRequest.Key<T2> pFunctionApplyKey,
                                       T2 pFunctionON,
                                       T2 pFunctionOFF,
                                       T2 pDefaultValue,
                                       CameraCharacteristics.Key<Byte> functionDefaultOnKey,
                                       boolean isApplyForPreview, SwitchMenuRes menuRes) {
        this.functionServiceName = pFunctionServiceName;
        this.availableQuery = pAvailableQuery;
        this.functionAvailableKey = pFunctionAvailableKey;
        this.functionApplyKey = pFunctionApplyKey;
        this.functionON = pFunctionON;
        this.functionOFF = pFunctionOFF;
        this.defaultValue = pDefaultValue;
        this.functionDefaultOnKey = functionDefaultOnKey;
        // Starts at the default, so an apply before init (or without a menu) uses defaultValue.
        this.mSettedMode = pDefaultValue;
        mFunctions.put(this.functionOFF, mFunctionOffRequest);
        mFunctions.put(this.functionON, mFunctionOnRequest);
        this.isApplyForPreview = isApplyForPreview;
        this.menuRes = menuRes;
    }

    /**
     * Same as the first constructor, but also keeps a listener that receives attach and detach.
     */
    public SettingWithSwitcherExecutor(String pFunctionServiceName,
                                       AvailableQuery pAvailableQuery,
                                       CameraCharacteristics.Key<T1> pFunctionAvailableKey,
                                       CaptureRequest.Key<T2> pFunctionApplyKey,
                                       T2 pFunctionON,
                                       T2 pFunctionOFF,
                                       T2 pDefaultValue,
                                       CameraCharacteristics.Key<Byte> functionDefaultOnKey,
                                       boolean isApplyForPreview, SwitchMenuRes menuRes, ExecutorListener executorListener) {
        this(pFunctionServiceName, pAvailableQuery, pFunctionAvailableKey, pFunctionApplyKey, pFunctionON, pFunctionOFF,
                pDefaultValue, functionDefaultOnKey, isApplyForPreview, menuRes);
        this.executorListener = executorListener;
    }

    /**
     * The function executor constructor. Setting the flow default parameter.
     * @param pFunctionAvailableKey key for available query
     * @param pFunctionApplyKey     key to apply for request parameter setting.
     */
    public SettingWithSwitcherExecutor(String pFunctionServiceName,
                                       AvailableQuery pAvailableQuery,
                                       CameraCharacteristics.Key<T1> pFunctionAvailableKey,
                                       CaptureRequest.Key<T2> pFunctionApplyKey,
                                       T2 pFunctionON,
                                       T2 pFunctionOFF,
                                       T2 pDefaultValue,
                                       boolean isApplyForPreview, SwitchMenuRes menuRes) {
        // This constructor leaves functionDefaultOnKey null, so onCameraOpened skips the
        // characteristics check and only pushes the current defaultValue into the option.
        this.functionServiceName = pFunctionServiceName;
        this.availableQuery = pAvailableQuery;
        this.functionAvailableKey = pFunctionAvailableKey;
        this.functionApplyKey = pFunctionApplyKey;
        this.functionON = pFunctionON;
        this.functionOFF = pFunctionOFF;
        this.defaultValue = pDefaultValue;
        this.mSettedMode = pDefaultValue;
        mFunctions.put(this.functionOFF, mFunctionOffRequest);
        mFunctions.put(this.functionON, mFunctionOnRequest);
        this.isApplyForPreview = isApplyForPreview;
        this.menuRes = menuRes;
    }

    /**
     * Stores the plugin context and preferences before building the option, since
     * initConfigurationItem reads both.
     */
    @Override
    public void init(Context context, PluginContext pluginContext, SharedPreferences functionPreferences,
                     OptionConfigurationBuilder optionConfigurationBuilder) {
        this.pluginContext = pluginContext;
        this.preferences = functionPreferences;
        //init value
        if(menuRes == null) {
            this.mSettedMode = this.defaultValue;
        } else {
            optionConfiguration = initConfigurationItem(optionConfigurationBuilder);
            // Only the string "on" selects functionON; "off", "default" or any other stored value
            // selects functionOFF.
            mSettedMode = FUNCTION_ON.equals(optionConfiguration.getValue()) ? functionON : functionOFF;
        }
    }

    /**
     * Builds a settings-menu toggle bound to the preferences, with rank, icon and title from
     * menuRes. Its default string is "on" when defaultValue equals functionON and "off" otherwise;
     * for example, on=1, off=0, default=0 gives "off". The listener maps each new value to
     * functionON or functionOFF and reapplies it at once when a mode is already known.
     */
    protected OptionConfiguration initConfigurationItem(OptionConfigurationBuilder builder) {
        OptionConfigurationBuilder optionConfigurationBuilder = builder.preferences(preferences)
                .rank(menuRes.rank)
                .icon(pluginContext.getDrawable(menuRes.iconID))
                .title(pluginContext.getString(menuRes.titleID))
                .defaultValue(functionON.equals(defaultValue) ? FUNCTION_ON : FUNCTION_OFF)
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                    @Override
                    public void onValueChanged(String newValue) {
                        SettingWithSwitcherExecutor.this.mSettedMode = FUNCTION_ON.equals(newValue) ? functionON : functionOFF;
                        if (null != currentCameraMode) {
                            apply(currentCameraMode);
                        }
                    }
                });
        // -1 is the remarkID left by the three-argument SwitchMenuRes constructor; a real id adds
        // the remark text and builds a described toggle instead of a plain one.
        if(menuRes.remarkID != -1) {
            optionConfigurationBuilder.remark(pluginContext.getString(menuRes.remarkID));
            return optionConfigurationBuilder.describedToggle(Location.SETTINGS_MENU);
        }
        return optionConfigurationBuilder.toggle(Location.SETTINGS_MENU);
    }


    /**
     * Three gates in order: the key must be present, its value must contain the on value, and then
     * the optional extra query must agree; with no query, the first two decide.
     */
    @Override
    public boolean isAvailable(SilentCameraCharacteristics characteristics) {
        T1 value = characteristics.get(this.functionAvailableKey);
        if (null == value) {
            return false;
        }
        if (!checkIfFunctionONAvailable(value)) {
            return false;
        }
        if(availableQuery == null) {
            return true;
        }
        return availableQuery.isAvailable(characteristics);
    }



    /**
     * judge the functionON if it is available
     * @param value supportedValues
     * @return is available
     */
    private boolean checkIfFunctionONAvailable(T1 value) {
        // For an array of supported ints, functionON must be an Integer; for example, supported
        // {0, 1} with functionON 1 returns true, and {0} returns false.
        if (value instanceof int[]) {
            for (int intValue : (int[]) value) {
                if (intValue == (Integer) functionON) {
                    return true;
                }
            }
            return false;
        }
        // The byte-array case works the same way but needs functionON to be a Byte.
        if (value instanceof byte[]) {
            for (byte intValue : (byte[]) value) {
                if (intValue == (Byte) functionON) {
                    return true;
                }
            }
            return false;
        }
        // A single Comparable value counts only when it compares equal to functionON; any other
        // type returns false.
        if (value instanceof Comparable && ((Comparable) value).compareTo(functionON) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Acts only when a menu option exists and its default value is the string "default"; otherwise
     * the option is left as it is.
     */
    @Override
    public void onCameraOpened(SilentCameraCharacteristics characteristics) {
        if (null == optionConfiguration) {
            return;
        }
        if (!"default".equals(optionConfiguration.getDefaultValue())) {
            return;
        }
        if (null != characteristics && null != functionDefaultOnKey) {
            final Byte FUNCTION_DEFAULT_ON = characteristics.get(functionDefaultOnKey);
            // Only a byte equal to 1 turns the default on; null or any other byte leaves
            // defaultValue unchanged rather than forcing it to off.
            boolean isFunctionDefaultOn = null != FUNCTION_DEFAULT_ON && (FUNCTION_DEFAULT_ON == 1);
            if(isFunctionDefaultOn) {
                Log.d(TAG, "FunctionDefaultOn");
                this.defaultValue = functionON;
            } else {
                Log.d(TAG, "FunctionDefaultOff");
            }
        }
        // The option's default is always rewritten here, but its current value is replaced only
        // while it still reads "default".
        changeDefaultValue();
        if ("default".equals(optionConfiguration.getValue())) {
            setConfigurationValue();
        }
    }

    /**
     * Maps defaultValue to "on" when it equals functionON, else "off", and stores that as the
     * option's default.
     */
    private void changeDefaultValue() {
        Log.d(TAG, "change default value");
        final String DEFAULT_VALUE = functionON.equals(defaultValue) ?
                FUNCTION_ON : FUNCTION_OFF;
        optionConfiguration.changeDefaultValue(DEFAULT_VALUE);
    }

    /**
     * Uses the same mapping as changeDefaultValue, but writes it as the option's current value and
     * then calls update.
     */
    private void setConfigurationValue() {
        Log.d(TAG, "set configuration value");
        final String CONFIG_VALUE = functionON.equals(defaultValue) ?
                FUNCTION_ON : FUNCTION_OFF;
        optionConfiguration.setValue(CONFIG_VALUE, true);
        optionConfiguration.update();
    }

    /**
     * Applies the request registered for the given function value.
     */
    private void setFunctionMode(Mode mode, T2 functionmode) {
        Log.d(TAG, "setFunctionMode " + functionmode);
        Mode.Request request = mFunctions.get(functionmode);
        request.apply(mode);
    }

    @Override
    public OptionConfiguration getOptionConfiguration() {
        return menuRes == null ? null : optionConfiguration;
    }

    public  String getName(){
        return functionServiceName;
    }

    /**
     * Records the mode for later menu changes. When an option exists, its stored value is re-read
     * on every call and overrides mSettedMode, so the menu setting always wins over the
     * constructor default.
     */
    @Override
    public void apply(Mode mode) {
        this.currentCameraMode = mode;
        T2 m =  mSettedMode ;
        if(null != optionConfiguration) {
            m = FUNCTION_ON.equals(optionConfiguration.getValue()) ? functionON : functionOFF;
            mSettedMode = m;
        }
        setFunctionMode(mode, mSettedMode);
    }
    /**
     * Forwards to the listener only when one was given; this class does no attach work of its own.
     */
    @Override
    public void attach(FunctionExecutor functionExecutor, Mode mode, OptionConfiguration optionConfig, PlatformService platformService) {
        if(null != executorListener) {
            executorListener.attach(functionExecutor, mode, optionConfig, platformService);
        }
    }

    @Override
    public void detach() {
        if(null != executorListener) {
            executorListener.detach();
        }
    }
}
