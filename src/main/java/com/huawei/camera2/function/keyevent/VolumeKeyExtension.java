/*
 * Lets the user pick what the volume keys do (shutter, zoom or focus) in a single-choice settings
 * menu, and forwards volume key presses to a VolumeKeyController. init builds the option list from
 * the camera characteristics and creates the option configuration. attach then registers the key
 * callback and a listener on five conflicting menus, and creates the controller with the current
 * value. When a conflicting menu turns on, its clashing option is removed, and if that option was
 * selected the value falls back to shutter and the lost choice is saved in a preference. When that
 * menu turns off and no other menu still blocks the same option, the saved choice is restored and
 * passed to the controller.
 */
package com.huawei.camera2.function.keyevent;

import android.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.OptionConfigurationBuilder;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.platform.service.TouchEventService;
import com.huawei.camera2.api.platform.service.UserActionBarrier;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionData;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2.utils.constant.UiRankConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;

public abstract class VolumeKeyExtension extends FunctionBase {

    private static final String TAG = VolumeKeyExtension.class.getSimpleName();
    /**
     * Preference file and key that hold the option displaced by a conflict, so it can be restored
     * after the conflict ends.
     */
    private static final String ISO_PREFERENCES_FILE = "persist_forever";
    private static final String VOLUME_KEY_UNCONFLICT_VALUE = "volume_unconlict_value";
    private VolumeKeyController mVolumeKeyController;
    private List<String> supportedOptions;
    /**
     * Options this camera can offer, rebuilt by initVolumeKeyMenu. currentSupported is this list
     * minus the options blocked by menus that are on, and it is what the menu shows.
     */
    private List<OptionData> deviceSupported = new ArrayList<>();
    private List<OptionData> currentSupported = new ArrayList<>();
    private TouchEventService touchEventService;
    private UserActionService userActionService;
    private boolean isManualFocusSupported = false;
    /**
     * Option the user had before a conflict forced shutter, or null when no restore is pending.
     */
    private String unconflictValue = null;
    /**
     * These four flags mirror the conflicting menus and are passed to updateCurrentSupports on
     * every menu update.
     */
    private boolean targetTrackingOn = false;
    private boolean rawOn;
    private boolean unSupportZoom;
    private boolean smileCaptureOn;
    private String[] volumeKeyString;
    /**
     * Last value seen for each watched menu key; needRestore reads it to find another menu that
     * still blocks the same option.
     */
    private Map<String, String> currentValues = new ConcurrentHashMap<>();
    private String mVolumeKeyFunction = "shutter";
    // Menu key -> volume key option that is unavailable while that menu is on
    private static ArrayMap<String, String> conflictMap = new ArrayMap<>();
    /**
     * Keys the conflict listener is registered for; each must also be a key of conflictMap,
     * because updateVolumeMenu looks the key up there.
     */
    private static String[] actionBarBarriersTypes;
    private MenuConfigurationService.MenuConfigurationListener conflictListener = new MenuConfigurationService.MenuConfigurationListener() {

        @Override
        public void onConfigurationChanged(int menuType, String key, String value) {
            // Stored before the checks below, so needRestore also sees keys whose flag is not
            // updated, such as tracking when manual focus is unsupported.
            currentValues.put(key, value);
            // Tracking and smile capture only block focus, and focus is only offered when manual
            // focus is supported, so otherwise they are ignored.
            if (("target_tracking_extension_photo".equals(key) || "target_tracking_extension_video".equals(key)) && isManualFocusSupported) {
                targetTrackingOn = "on".equals(value);
                updateVolumeMenu(key, value);
            } else if ("rawphoto_extension".equals(key)) {
                rawOn = "on".equals(value);
                updateVolumeMenu(key, value);
            } else if ("smile_capture_extension".equals(key) && isManualFocusSupported) {
                smileCaptureOn = "on".equals(value);
                updateVolumeMenu(key, value);
            } else if ("config_20m".equals(key)) {
                // The 20M configuration blocks zoom unless only the secondary sensor is in use.
                unSupportZoom = "on".equals(value) && !Util.isUsingSecondarySensorOnly();
                updateVolumeMenu(key, value);
            }
        }
    };

    private UserActionService.Callback mProcessVolumeKeyCallback = new UserActionService.Callback() {

        @Override
        public void onAction(UserActionService.UserAction userAction, Object obj) {

        }

        @Override
        public void onKeyEvent(KeyEvent keyEvent) {
            // Key-event barriers suppress the volume keys unless they act as the shutter; the
            // shutter function passes through these barriers.
            if (!mVolumeKeyController.isVolumeKeyShutter()
                    && (userActionService.hasBarrier(UserActionBarrier.Type.AllExceptShutter)
                    || userActionService.hasBarrier(UserActionBarrier.Type.KeyEventExceptShutter))) {
                return;
            }
            int keyCode = keyEvent.getKeyCode();
            int action = keyEvent.getAction();
            switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    // The boolean is true for volume up and false for volume down.
                    mVolumeKeyController.onKeyDown((KeyEvent.KEYCODE_VOLUME_UP == keyCode), keyEvent);
                } else if (KeyEvent.ACTION_UP == action) {
                    mVolumeKeyController.onKeyUp(keyEvent);
                }
                break;
            default:
                break;
            }
        }
    };

    static {
        conflictMap.put("target_tracking_extension_photo", "focus");
        conflictMap.put("rawphoto_extension", "zoom");
        conflictMap.put("target_tracking_extension_video", "focus");
        conflictMap.put("smile_capture_extension", "focus");
        conflictMap.put("config_20m", "zoom");
        actionBarBarriersTypes = new String[] { "target_tracking_extension_photo", "target_tracking_extension_video", "rawphoto_extension",
                "smile_capture_extension", "config_20m" };
    }

    public VolumeKeyExtension(BundleContext context, FunctionConfiguration config) {
        // By default shutter, zoom and focus are all candidates.
        this(context, config, Arrays.asList("shutter", "zoom", "focus"));
    }

    /**
     * supportedOptions may use "aperture_zoom" in place of "zoom", which offers zoom only when the
     * camera supports big aperture zoom.
     */
    public VolumeKeyExtension(BundleContext context, FunctionConfiguration config, List<String> supportedOptions) {
        super(context, config);
        this.supportedOptions = supportedOptions;
    }

    /**
     * Clears both the field and the stored preference, so a later updateVolumeMenu does not reload
     * and restore the old value.
     */
    private void clearUnconflictValue() {
        this.unconflictValue = null;
        PreferencesUtil.writeString(ISO_PREFERENCES_FILE, VOLUME_KEY_UNCONFLICT_VALUE, null);
    }

    private void initVolumeKeyMenu(SilentCameraCharacteristics characteristic) {
        // Entries 0, 1 and 2 label shutter, zoom and focus, so the array needs at least three
        // entries.
        volumeKeyString = pluginContext.getResources().getStringArray(R.array.volume_key_type);
        // Cleared because this runs in init and again on every camera open, so the list always
        // matches the current camera.
        deviceSupported.clear();
        if (supportedOptions.contains("shutter")) {
            deviceSupported.add(new OptionData(null, volumeKeyString[0], "shutter", null));
        }
        if (supportedOptions.contains("zoom")) {
            deviceSupported.add(new OptionData(null, volumeKeyString[1], "zoom", null));
        } else if (supportedOptions.contains("aperture_zoom")) {
            if (CameraUtil.isBigApertureZoomSupported(characteristic)) {
                deviceSupported.add(new OptionData(null, volumeKeyString[1], "zoom", null));
            }
        }
        if (supportedOptions.contains("focus")) {
            // Re-evaluated per camera; the conflict listener also reads it to decide whether
            // tracking and smile capture matter.
            isManualFocusSupported = CameraUtil.isManualFocusSupported(characteristic);
            if (isManualFocusSupported) {
                deviceSupported.add(new OptionData(null, volumeKeyString[2], "focus", null));
            }
        }

    }

    /**
     * Returns false if another menu that blocks the same saved option is still on. For example,
     * with raw and 20M both on and "zoom" saved, turning raw off finds config_20m mapped to zoom
     * and "on", so zoom is not restored yet.
     */
    private boolean needRestore(String key) {
        String[] keys = conflictMap.keySet().toArray(new String[conflictMap.keySet().size()]);
        for (int i = 0; i < keys.length; i++) {
            if (!keys[i].equals(key)) {
                if (conflictMap.get(keys[i]).equals(unconflictValue)) {
                    if ("on".equals(currentValues.get(keys[i]))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Stops at the first match; each value appears at most once in deviceSupported.
     */
    private void removeSupport(String type) {
        Iterator<OptionData> it = currentSupported.iterator();
        while (it.hasNext()) {
            if (it.next().value.equals(type)) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Reads the selected value before anything changes, and rebuilds from deviceSupported each
     * time so options come back when their conflicts clear.
     */
    private void updateCurrentSupports(boolean tracking, boolean raw, boolean smile, boolean noZoom) {
        String value = optionConfiguration.getValue();
        currentSupported.clear();
        currentSupported.addAll(deviceSupported);
        boolean needUpdateValue = false;
        if (tracking) {
            removeSupport("focus");
            needUpdateValue = "focus".equals(value);
        }

        // For example, if the value is "zoom" and raw turns on, zoom is removed, the value becomes
        // shutter and "zoom" is saved for later restore.
        if (raw || noZoom) {
            removeSupport("zoom");
            if ("zoom".equals(value)) {
                needUpdateValue = true;
            }
        }

        if (smile) {
            removeSupport("focus");
            if ("focus".equals(value)) {
                needUpdateValue = true;
            }
        }
        // The old value is saved both in the field and in the preference, so updateVolumeMenu's
        // reload keeps it.
        if (needUpdateValue) {
            optionConfiguration.setValue("shutter", true);
            unconflictValue = value;
            PreferencesUtil.writeString(ISO_PREFERENCES_FILE, VOLUME_KEY_UNCONFLICT_VALUE, unconflictValue);
        }
    }

    private void updateVolumeMenu(String key, String value) {
        if (this.optionConfiguration == null) {
            Log.w(TAG, "updateVolumeMenu with optionConfiguration == null");
            return;
        }
        // Reloads the saved option from the preference before it is used here and in needRestore.
        unconflictValue = PreferencesUtil.readString(ISO_PREFERENCES_FILE, VOLUME_KEY_UNCONFLICT_VALUE, null);
        updateCurrentSupports(targetTrackingOn, rawOn, smileCaptureOn, unSupportZoom);
        // "shutter" is given as the fallback when the current value is no longer among the
        // options.
        this.optionConfiguration.updateOptions(currentSupported, "shutter");
        this.optionConfiguration.update();
        // restore
        if ("off".equals(value) && conflictMap.get(key).equals(unconflictValue)) {
            if (needRestore(key)) {
                this.optionConfiguration.setValue(unconflictValue, true);
                this.optionConfiguration.updateSelection(true);
                clearUnconflictValue();
            }
        }
        // The controller is created only in attach, so it is null until then.
        if (null != mVolumeKeyController) {
            mVolumeKeyController.updateVolumeKeyFunction(this.optionConfiguration.getValue());
        }
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);

        userActionService.addCallback(mProcessVolumeKeyCallback);
        // Cleared so that menu states from a previous mode cannot block a restore.
        currentValues.clear();
        if (null != menuConfigurationService) {
            menuConfigurationService.addMenuConfigurationListener(conflictListener, actionBarBarriersTypes);
        }
        // optionConfiguration is created in init, so init must run before attach.
        mVolumeKeyFunction = optionConfiguration.getValue();
        mVolumeKeyController = new VolumeKeyController(this.bus);
        mVolumeKeyController.updateVolumeKeyFunction(mVolumeKeyFunction);
        touchEventService = platformService.getService(TouchEventService.class);
    }

    @Override
    public void detach() {
        Log.d(TAG, "VolumeKeyExtension is destroy");
        if (null != menuConfigurationService) {
            menuConfigurationService.removeMenuConfigurationListener(conflictListener, actionBarBarriersTypes);
        }
        // Only the field is cleared; the preference keeps the saved option for the next update.
        unconflictValue = null;
        userActionService.removeCallback(mProcessVolumeKeyCallback);

        super.detach();
    }

    @Override
    public void init(CameraEnvironment env) {
        super.init(env);
        SilentCameraCharacteristics characteristic = this.cameraService.getCameraCharacteristics();
        initVolumeKeyMenu(characteristic);
        // Built after initVolumeKeyMenu so that options(deviceSupported) receives the filled list.
        optionConfiguration = initOptionConfiguration();
        this.userActionService = this.platformService.getService(UserActionService.class);
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        OptionConfigurationBuilder builder = getBaseOptionConfigurationBuilder()
                .title(pluginContext.getString(R.string.volume_key_title))
                .icon(pluginContext.getDrawable(R.drawable.ic_camera_setting_volume))
                .rank(UiRankConstant.SettingsMenu.VOLUME_KEY.ordinal())
                .options(deviceSupported)
                .defaultValue("shutter");
        builder.optionChangeListener(new MenuConfiguration.ValueChangedListener() {

            @Override
            public void onValueChanged(String key) {
                // An explicit user choice replaces any pending restore, so the saved option is
                // dropped.
                mVolumeKeyFunction = key;
                mVolumeKeyController.updateVolumeKeyFunction(key);
                clearUnconflictValue();
            }
        });

        return builder.singleChoice(Location.SETTINGS_MENU);
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics characteristic) {
        super.onCameraOpened(characteristic);
        initVolumeKeyMenu(characteristic);
        // An empty key and value refresh the options for the new camera without triggering a
        // restore.
        updateVolumeMenu("", "");
    }

}
