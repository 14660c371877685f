package com.huawei.camera2.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.ConditionVariable;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import com.huawei.camera.controller.CameraActivity;
import com.huawei.camera.controller.CameraApi2Module;
import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.CameraService.SurfaceStateCallback;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.CameraSwitchService;
import com.huawei.camera2.api.platform.service.CameraSwitchService.CameraSwitchCallback;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.platform.service.ModeSwitchService;
import com.huawei.camera2.api.platform.service.ModeSwitchService.ModeSwitchCallback;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.event.CameraEvent;
import com.huawei.camera2.plugin.function.FunctionPluginWrap;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.CollectionUtil;
import com.huawei.camera2.utils.LogInterface;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.TempCameraPerformanceRadar;
import com.huawei.camera2.utils.Util;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * PluginManager is the implement of controller. It is used to manage all the mode and function plugins, including add mode, remove mode, get available modes, switch mode and etc.
 * When using this interface. You just say what your want, PluginManager will find out the most suitable mode or function plugins for you.
 *
 */
public class PluginManager implements PluginManagerController {
    private static final String TAG = "osgi NCAM_" + PluginManager.class.getSimpleName();
    private CopyOnWriteArrayList<ModePluginWrap> modePluginWraps = new CopyOnWriteArrayList<>();
    private List<FunctionPluginWrap> functionPluginWraps = new CopyOnWriteArrayList<>();
    /**
     * Stays -1 only until the constructor reads the camera type. getDefaultMode treats 1 as front,
     * and isBackCamera treats 2 as back.
     */
    private int cameraId = -1;
    private boolean mPaused = false;
    private List<FunctionPluginWrap> cameraOpenNotifiedFunctions = new CopyOnWriteArrayList<>();
    private List<ModePluginWrap> cameraOpenNotifiedModes = new CopyOnWriteArrayList<>();
    private List<AvailableModesChangedListener> availableModesChangedListeners = new CopyOnWriteArrayList<>();
    private List<CurrentModeChangedListener> currentModeChangedListeners = new CopyOnWriteArrayList<>();
    private List<CurrentModeDestroyedListener> currentModeDestroyedListeners = new CopyOnWriteArrayList<>();
    private CameraEnvironment cameraEnvironment;
    private ModePluginWrap currentMode;
    private Bus mBus;
    private boolean pluginsLoaded = false;
    private List<ModeSwitchCallback> modeSwitchCallback = new CopyOnWriteArrayList<>();
    private List<CameraSwitchCallback> cameraSwitchCallbacks = new CopyOnWriteArrayList<>();
    private LogInterface log;
    private final SharedPreferences preferences;
    private PlatformService mPlatformManager = null;
    private Handler handler = new Handler();
    private final int entryType;
    private MenuConfigurationService menuConfigurationService;
    private boolean mCameraSwitching = false;
    private SilentCameraCharacteristics characteristics;
    private ConditionVariable waitExternalStartupMode = new ConditionVariable();
    private boolean isStartupModeExistedInBuiltin;
    private ModeSwitchService modeSwitchService = new ModeSwitchService() {
        @Override
        public void addModeSwitchCallback(ModeSwitchCallback cb) {
            // The list may be iterated while callbacks are added, and the check keeps each
            // callback to a single registration.
            if (modeSwitchCallback.contains(cb)) {
                return;
            }
            modeSwitchCallback.add(cb);
        }

        @Override
        public void removeModeSwitchCallback(ModeSwitchCallback cb) {
            modeSwitchCallback.remove(cb);
        }
    };
    private boolean isBlocking = false;

    private CameraSwitchService cameraSwitchService = new CameraSwitchService() {
        @Override
        public void addCameraSwitchCallback(CameraSwitchCallback cb) {
            if (cameraSwitchCallbacks.contains(cb)) {
                return;
            }
            cameraSwitchCallbacks.add(cb);
        }
    };

    private static Comparator<ModePluginWrap> frontComparator = new Comparator<ModePluginWrap>() {
        @Override
        public int compare(ModePluginWrap o1, ModePluginWrap o2) {
            ModeConfiguration conf1 = o1.getModeConfiguration();
            ModeConfiguration conf2 = o2.getModeConfiguration();

            // Ascending order by rank, so a smaller frontRank places the mode earlier.
            return conf1.frontRank - conf2.frontRank;
        }
    };

    boolean firstResultBack;

    private static Comparator<ModePluginWrap> backComparator = new Comparator<ModePluginWrap>() {
        @Override
        public int compare(ModePluginWrap o1, ModePluginWrap o2) {
            ModeConfiguration conf1 = o1.getModeConfiguration();
            ModeConfiguration conf2 = o2.getModeConfiguration();

            return conf1.backRank - conf2.backRank;
        }
    };
    /**
     * @param entryType Indicate if the mode works in which cameraEnvironment like normal mode, secure mode, etc.
     * @param bus mBus is the public bus used for communication between mode and function plugin
     * @param preferences this is the persistence store to persist the information like currently selected mode per camera, etc...
     * @param cameraEnvironment cameraEnvironment to be used by current mode and function plugins
     * @param logInterface used to log the current status
     */
    public PluginManager(int entryType, Bus bus, SharedPreferences preferences,
                         CameraEnvironment cameraEnvironment, LogInterface logInterface) {
        this.entryType = entryType;
        this.preferences = preferences;
        this.mBus = bus;
        this.cameraEnvironment = cameraEnvironment;
        this.log = logInterface;
        // The Handler field was created on the constructing thread, so that thread needs a Looper.
        cameraId = CameraUtil.getCurrentCameraType(cameraEnvironment.get(CameraService.class).getCameraCharacteristics());
        mBus.register(this);

        mPlatformManager = cameraEnvironment.get(PlatformService.class);
        if (mPlatformManager != null) {
            mPlatformManager.bindService(ModeSwitchService.class, modeSwitchService);
            mPlatformManager.bindService(CameraSwitchService.class, cameraSwitchService);
            menuConfigurationService = mPlatformManager.getService(MenuConfigurationService.class);
        }

        mPaused = false;
    }
/**
 * notify the available modes list changed
 */
    private void availableModesChanged() {
        availableModesChanged(true);
    }
/**
 * notify the available modes list changed
 * @param notifyNow - if notify immediately
 */
    private void availableModesChanged(boolean notifyNow) {
        // With notifyNow false, the change is dropped rather than deferred.
        if (notifyNow) {
            for (AvailableModesChangedListener listener : availableModesChangedListeners) {
                listener.onModesChanged();
            }
        }
    }
/**
 * construct the current mode
 * @param functionAdded the list for functions to be constructed
 * @param functionsCompatibleWithCurrentMode the list for the parameters which should be passed
 */
    private void constructCurrentMode(List<FunctionPluginWrap> functionAdded, List<FunctionPluginWrap> functionsCompatibleWithCurrentMode) {
        log.begin(TAG, "constructCurrentMode");
        if (currentMode != null) {
            currentMode.active(cameraEnvironment, functionsCompatibleWithCurrentMode, functionAdded);
        }
        log.end(TAG, "constructCurrentMode");
    }
/**
 * by the name of the mode, find out the mode plugin class
 * @param modeName the full name of mode
 * @return the mode plugin class whose name is equal to the parameters
 */
    private ModePluginWrap findModePluginByName(String modeName) {
        for (ModePluginWrap pluginWrap : modePluginWraps) {
            if (pluginWrap.getModeConfiguration().modeName.equals(modeName)) {
                return pluginWrap;
            }
        }

        return null;
    }
/**
 * get the functions available on current cameraId and silent camera characteristics.
 * @param compatibleFunctions the list of functions, may be including unavailable functions
 * @return the list of available functions.
 */
    private List<FunctionPluginWrap> getAvailableFunctions(
            List<FunctionPluginWrap> compatibleFunctions) {
        List<FunctionPluginWrap> list = new ArrayList<>();
        for (FunctionPluginWrap plugin : compatibleFunctions) {
            if (isFunctionAvailable(plugin)) {
                list.add(plugin);
            }
        }
        return list;
    }
/**
 * get the mode which fit current cameraId and camera characteristics most in all the available mode set.
 * @return the current mode if it is still available, otherwise the persisted mode if available,
 * otherwise the default mode if available, otherwise the first available mode, or null if there is no available mode.
 *
 */
    private ModePluginWrap getAvailableMode() {
        // Fallback order: the current mode, then the persisted mode, then the default mode, then
        // the first mode in rank order. getPersistMode may block for up to 1000 ms here.
        if (isModeAvailable(currentMode)) {
            return currentMode;
        }

        List<ModePluginWrap> list = getAvailableModes();
        String defaultMode = getDefaultMode();

        ModePluginWrap mode = getPersistMode(defaultMode);
        if (isModeAvailable(mode)) {
            return mode;
        }

        for (ModePluginWrap pluginWrap : modePluginWraps) {
            if (pluginWrap.getModeConfiguration() != null) {
                if (defaultMode.equals(pluginWrap.getModeConfiguration().modeName)) {
                    if (isModeAvailable(pluginWrap)) {
                        return pluginWrap;
                    }
                }
            }
        }

        return list.isEmpty() ? null : list.get(0);
    }
/**
 * get the functions compatible with specific mode plugin from all the available functions
 * @param modePlugin mode plugin
 * @param availableFunctions - all the available functions, maybe including incompatible functions
 * @return the list of compatible functions
 */
    private List<FunctionPluginWrap> getCompatibleFunctions(ModePluginWrap modePlugin, List<FunctionPluginWrap> availableFunctions) {
        List<FunctionPluginWrap> list = new ArrayList<>();
        Set<String> specificNames = new HashSet<>();

        if (modePlugin == null) {
            return list;
        }

        // First pass, over all available functions from any bundle: collect the symbolic names of
        // functions that list this mode by name in specificSupportedMode.
        for (FunctionPluginWrap function : availableFunctions) {
            String[] specificSupportedModes = function.getFunctionConfiguration().specificSupportedMode;
            if (specificSupportedModes != null && CollectionUtil.contains(Arrays.asList(specificSupportedModes), modePlugin.getModeConfiguration().modeName)) {
                specificNames.add(function.symbolicName);
            }
        }
        for (FunctionPluginWrap function : availableFunctions) {
            // Only built-in functions, or functions from the same bundle as an external mode, can
            // join. An external function is never offered to a built-in mode.
            if (function.isBuiltin() || (!modePlugin.isBuiltin() && function.reference.getBundle() == modePlugin.reference.getBundle())) {
                String[] specificSupportedModes = function.getFunctionConfiguration().specificSupportedMode;
                if (specificSupportedModes != null && CollectionUtil.contains(Arrays.asList(specificSupportedModes), modePlugin.getModeConfiguration().modeName)) {
                    list.add(function);
                } else {
                    Set<ModeType> supportedModeTypes = function.getFunctionConfiguration().supportedModeTypes;
                    // A match by mode type is skipped when some function with the same symbolic
                    // name targets this mode by name. The mode-specific variant then wins over the
                    // generic one.
                    if (supportedModeTypes != null && supportedModeTypes.contains(modePlugin.getModeConfiguration().modeType) && !specificNames.contains(function.symbolicName)) {
                        list.add(function);
                    }
                }
            }
        }
        return list;
    }
/**
 * get the mode which is persisted as the selected mode of the current camera.
 * If it is an external mode which is not added yet, wait a while for it to be added.
 * @param defaultMode defaultMode
 * @return mode
 */
    private ModePluginWrap getPersistMode(String defaultMode) {
        log.begin(TAG, "getPersistMode");
        if (preferences == null || CollectionUtil.isEmptyCollection(modePluginWraps)) {

            log.end(TAG, "getPersistMode");
            return null;
        }
        String modeName = PreferencesUtil.readPersistMode(cameraId, entryType, defaultMode);
        if (modeName == null) {
            log.end(TAG, "getPersistMode");

            return null;
        }
        ModePluginWrap mode = findModePluginByName(modeName);
        if (mode != null) {
            log.end(TAG, "getPersistMode");

            return mode;
        } else {
            // A persisted mode that is not registered yet and is not one of the built-in modes is
            // taken to be an external plugin still loading. The thread waits here for addMode to
            // register it instead of falling back to the default at once.
            if (!isStartupModeExistedInBuiltin) {
                log.d(TAG, "persist mode is external mode,block");
                isBlocking = true;
                // Closing first matters: an open() left over from an earlier wait would otherwise
                // let block() return at once without waiting for the new mode.
                waitExternalStartupMode.close();
                // The wait is capped at 1000 ms. addMode opens the condition as soon as the
                // persisted mode arrives. On timeout the lookup below runs again and may still
                // find nothing, and getAvailableMode then falls back to the default mode.
                waitExternalStartupMode.block(1000L);
                log.d(TAG, "external plugin mode has added");
            }
            // Cleared on both paths so that later addMode calls no longer compare names against
            // the persisted mode.
            isBlocking = false;
            mode = findModePluginByName(modeName);
            if (mode != null) {
                log.end(TAG, "getPersistMode");

                return mode;
            }
        }
        log.d(TAG, "persist mode is null");
        log.end(TAG, "getPersistMode");

        return null;
    }
/**
 * check whether the function is available on current cameraId and silent camera characteristics.
 * @param functionPlugin the function be checked whether available
 * @return true if function is available
 */
    private boolean isFunctionAvailable(FunctionPluginWrap functionPlugin) {
        if (functionPlugin == null) {
            return false;
        }
        // supportedCamera is a bit mask that must contain all bits of cameraId. For example, 3
        // (0b11) passes for cameraId 1 and 2. While cameraId is still -1, only a mask of -1
        // passes.
        if ((functionPlugin.getFunctionConfiguration().supportedCamera & cameraId) != cameraId) {
            return false;
        }
        return functionPlugin.isAvailable(characteristics);
    }
/**
 * Checks whether the function is compatible with the current mode.
 * @param function The function to be checked.
 * @return true if the function is supported.
 * */
    private boolean isFunctionCompatibleWithCurrentMode(final FunctionPluginWrap function) {
        List<FunctionPluginWrap> compatibleFunctions = getCompatibleFunctions(getCurrentMode(), getAvailableFunctions(functionPluginWraps));
        for (FunctionPluginWrap f: compatibleFunctions) {
            if (f.equals(function)) {
                return true;
            }
        }
        return false;
    }
/**
 * check whether the function is already existed in the manager (functionPluginWraps)
 * @param plugin the function to be checked whether existed
 * @return true if function exist
 */
    private boolean isFunctionExisted(FunctionPluginWrap plugin) {
        for (FunctionPluginWrap functionPlugin : functionPluginWraps) {
            if (functionPlugin.equals(plugin)) {
                return true;
            }
        }
        return false;
    }
/**
 * check whether the mode is right for current cameraId and silent camera characteristics
 * @param modePlugin the mode to be checked
 * @return true if mode is available
 */
    private boolean isModeAvailable(ModePluginWrap modePlugin) {
        if (modePlugin == null) {
            return false;
        }
        if (isModeExisted(modePlugin)) {
            return isModeCapabilityAvailable(modePlugin);
        }
        return false;
    }
/**
 * check whether the mode supports the current cameraId and silent camera characteristics.
 * @param modePlugin the mode to be checked
 * @return true if mode is available for cameraId and characteristics
 */
    private boolean isModeCapabilityAvailable(ModePluginWrap modePlugin) {
        ModeConfiguration conf = modePlugin.getModeConfiguration();
        // Same bit-mask rule as for functions: every bit of cameraId must be set in
        // supportedCamera.
        if ((conf.supportedCamera & cameraId) == cameraId) {
            return modePlugin.isAvailable(characteristics);
        }

        return false;
    }
/**
 * whether to update the mode and its functions. It depend on whether the application is paused.
 * @return true if update
 */
    private boolean isNeedRefreshMode() {
        if (mPaused) {
            return false;
        }
        return true;
    }
/**
 * notify available modes and functions when the camera is opened. It can be used to check the hardware capabilities.
 * Depending on whether the mode and function supports current camera, their plugins' onCameraOpened(SilentCameraCharacteristics) will be called.
 * @param characteristics characteristics of the specific camera, which contains static camera characteristics
 */
    private void notifyCameraOpened(SilentCameraCharacteristics characteristics) {
        log.begin(TAG, "notifyCameraOpened");

        // Each plugin is told about the opened camera at most once per characteristics change.
        // onCameraCharacteristicsChanged empties both lists so everyone is told again.
        for (ModePluginWrap mode : CollectionUtil.subtraction(modePluginWraps, cameraOpenNotifiedModes)) {
            if (mode.isSupportCamera(cameraId)) {
                mode.plugin.onCameraOpened(characteristics);
                cameraOpenNotifiedModes.add(mode);
            }
        }

        for (FunctionPluginWrap function : CollectionUtil.subtraction(functionPluginWraps, cameraOpenNotifiedFunctions)) {
            if (function.isSupportCamera(cameraId)) {
                function.plugin.onCameraOpened(characteristics);
                cameraOpenNotifiedFunctions.add(function);
            }
        }

        log.end(TAG, "notifyCameraOpened");
    }
/**
 * notify interested plugins when the mode is going to be changed
 * @param oldModePlugin the old mode which is currently working
 * @param newModePlugin the new mode to be changed to
 */
    private void notifyModeChangeBegin(ModePluginWrap oldModePlugin, ModePluginWrap newModePlugin) {
        log.begin(TAG, "notifyModeChangeBegin");
        String oldModeName = "null";
        String newModeName = "null";

        if (oldModePlugin!=null) {
            oldModeName = oldModePlugin.getModeConfiguration().modeName;
        }
        if (newModePlugin!=null) {
            newModeName = newModePlugin.getModeConfiguration().modeName;
        }

        for (ModeSwitchCallback cb : modeSwitchCallback) {
            if (cb != null) {
                cb.onSwitchModeBegin(oldModeName, newModeName);
            }
        }
        log.end(TAG, "notifyModeChangeBegin");
    }
/**
 * notify interested plugins when the mode change end, i.e. when the first preview result and surface update arrive.
 * @param newModePlugin the new current mode
 */
    private void notifyModeChangeEnd(final ModePluginWrap newModePlugin) {

        // Switch end is reported only after the first completed capture and then a surface update.
        // Both callbacks share this field, and it is reset here for each switch.
        firstResultBack = false;
        newModePlugin.plugin.getMode().getPreviewFlow().addCaptureCallback(new CaptureCallback() {
            boolean isFirstResult = false;

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                if (!isFirstResult) {
                    log.i(TAG, "[schedule] setRepeatingRequest, first onCaptureCompleted");
                    isFirstResult = true;
                    firstResultBack = true;
                }
            }

        });

        newModePlugin.plugin.getMode().getPreviewFlow().addSurfaceStateCallback(new SurfaceStateCallback() {

            @Override
            public void onSurfaceUpdated() {
                // A surface update before any completed capture is ignored. After reporting, the
                // flag is cleared so later updates do not report again.
                if (firstResultBack) {
                    log.i(TAG, "[schedule] setRepeatingRequest, first onSurfaceUpdated");
                    firstResultBack = false;
                    for (ModeSwitchCallback cb : modeSwitchCallback) {
                        if (cb != null) {
                            cb.onSwitchModeEnd();
                        }
                    }
                    TempCameraPerformanceRadar.reportPerformanceRadar("JLID_CAMERA_STARTPREVIEW_END",
                            "JLID_CAMERA_STARTPREVIEW_END");
                    // A pending camera switch also ends at this first preview frame, so
                    // onCameraSwitchEnd depends on a mode switch following the camera switch.
                    if (mCameraSwitching == true) {
                        onCameraSwitchEnd();
                    }
                }
            }
        });
    }
/**
 * notify listeners after log
 */
    private void onCameraSwitchEnd() {
        mCameraSwitching = false;
        com.huawei.camera2.utils.Log.begin(TAG, "onCameraSwitchEnd");
        log.i(TAG, "switch camera end");
        for (CameraSwitchCallback cb : cameraSwitchCallbacks) {
            if (cb != null) {
                cb.onCameraSwitchEnd(String.valueOf(cameraId));
            }
        }
        com.huawei.camera2.utils.Log.end(TAG, "onCameraSwitchEnd");
    }
/**
 * persist the available modes. This persist operation is used to persist the information of current available modes, such as mode names, icon ids, title ids, etc.
 * It has nothing to do with actions. It is invoked from {@link #refreshAll(boolean)}.
 *
 */
    private void persistAvailableModes(List<ModePluginWrap> modePluginWraps) {
        if (preferences == null) {
            return;
        }

        StringBuilder supportModesBuilder = new StringBuilder();
        StringBuilder supportModesIconBuilder = new StringBuilder();
        StringBuilder supportModesTitleBuilder = new StringBuilder();
        StringBuilder supportModesNameBuilder = new StringBuilder();
        for (ModePluginWrap mode : modePluginWraps) {
            ModeConfiguration configuur = mode.getModeConfiguration();

            // Burst mode is left out of every persisted list, just as persistMode never stores it
            // as the selected mode.
            if (! "com.huawei.camera2.mode.burst.BurstMode".equals(configuur.modeName)) {
                supportModesBuilder.append(mode.getModeConfiguration().modeType == ModeType.API1_MODE ? "api1" : "api2");
                supportModesBuilder.append(":").append(configuur.modeName).append(",");

                if (shouldDisplayMode(configuur)) {
                    supportModesIconBuilder.append(configuur.modeIconId).append(",");
                    supportModesTitleBuilder.append(configuur.modeTitleId).append(",");
                    supportModesNameBuilder.append(configuur.modeName).append(",");
                }
            }
        }
        String supportModes = supportModesBuilder.toString().trim();
        // Drops the trailing comma. For example, "api2:a.X,api1:b.Y," becomes "api2:a.X,api1:b.Y".
        supportModes = supportModes.substring(0, supportModes.length() - 1).trim();
        PreferencesUtil.writeSupportModes(cameraId, entryType, supportModes);

        // The icon, title and name lists are written only when at least one displayable mode
        // exists. Otherwise the previously stored values stay.
        if (supportModesIconBuilder.length() > 0 && supportModesTitleBuilder.length() > 0 && supportModesNameBuilder.length() > 0) {
            String supportModesIcon = supportModesIconBuilder.deleteCharAt(supportModesIconBuilder.length() - 1).toString().trim();
            String supportModesTitle = supportModesTitleBuilder.deleteCharAt(supportModesTitleBuilder.length() - 1).toString().trim();
            String supportModesName = supportModesNameBuilder.deleteCharAt(supportModesNameBuilder.length() - 1).toString().trim();
            PreferencesUtil.writePersistModesInfo(cameraId, entryType, "modes_icon_id", supportModesIcon);
            PreferencesUtil.writePersistModesInfo(cameraId, entryType, "modes_title_id", supportModesTitle);
            PreferencesUtil.writePersistModesInfo(cameraId, entryType, "modes_name", supportModesName);
        }
    }
/**
 * the auxiliary method to refresh all including the camera open notify, available modes notify, current mode refresh.
 * @param notify whether to notify the mode switch
 */
    private void refreshAll(boolean notify) {
        // Refreshing needs both the camera characteristics and the loaded plugins. Whichever of
        // the two arrives last triggers the first full refresh.
        if (characteristics == null) {
            return;
        }
        if (!pluginsLoaded) {
            return;
        }
        log.begin(TAG, "refreshAll");

        // Must come before refreshMode, because the function lists handed to modes are built only
        // from plugins that have already received onCameraOpened.
        notifyCameraOpened(characteristics);

        List<ModePluginWrap> available = getAvailableModes();
        if (!available.isEmpty()) {
            availableModesChanged();
            persistAvailableModes(available);
        }

        refreshMode(notify);

        log.end(TAG, "refreshAll");
    }
/**
 * refresh the functions of the current mode with the functions compatible with it.
 *
 */
    private void refreshCurrentMode() {
        log.begin(TAG, "refreshCurrentMode");
        if (currentMode != null) {
            // Only functions already sent onCameraOpened are offered. A function added before that
            // reaches the mode at the next refreshAll.
            List<FunctionPluginWrap> availableFunctions = getAvailableFunctions(cameraOpenNotifiedFunctions);
            currentMode.refreshFunctions(getCompatibleFunctions(currentMode, availableFunctions));
        }
        log.end(TAG, "refreshCurrentMode");
    }
/**
 * set the mode as current mode
 * @param newModePlugin mode
 * @param notify - if notify the switch result
 * @param force - if force switch mode which is already current mode
 */
    private void setCurrentMode(ModePluginWrap newModePlugin, boolean notify, boolean force) {
        if (newModePlugin == null) {
            return;
        }
        // Callers must pass a registered mode that fits the current camera. A null mode is
        // ignored, but an unavailable one throws.
        if (!isModeAvailable(newModePlugin)) {
            throw new IllegalArgumentException();
        }
        // API1 modes are never activated here. Only their name is persisted, and currentMode stays
        // unchanged.
        if (newModePlugin.getModeConfiguration().modeType == ModeType.API1_MODE) {
            persistMode(newModePlugin.getModeConfiguration().modeName);
            return;
        }

        log.begin(TAG, "setCurrentMode");

        // On a real change of mode, the persisted camera id is copied into the last-camera-id
        // slot.
        if (currentMode != null && currentMode != newModePlugin) {
            PreferencesUtil.writeLastCameraId(entryType, PreferencesUtil.readPersistCameraId(entryType, "0"));
        }

        // With notify false nothing is activated, persisted or reported. Only the last-camera-id
        // write above can happen.
        if (notify) {
            boolean isSwitch = this.currentMode != newModePlugin;

            if (isSwitch || force) {
                notifyModeChangeBegin(currentMode, newModePlugin);

                List<FunctionPluginWrap> functionsAvailable = getAvailableFunctions(cameraOpenNotifiedFunctions);
                // Despite its name, this list holds the functions compatible with the old mode. It
                // is empty when there is no current mode.
                List<FunctionPluginWrap> functionsIncompatibleWithCurrentMode = getCompatibleFunctions(currentMode, functionsAvailable);
                List<FunctionPluginWrap> newModeCompatibleFunctions = getCompatibleFunctions(newModePlugin, functionsAvailable);
                // Old-mode functions that the new mode cannot use. Only these are deactivated on a
                // normal switch.
                List<FunctionPluginWrap> functionsIncompatibleWithNewMode = CollectionUtil.subtraction(functionsIncompatibleWithCurrentMode, newModeCompatibleFunctions);
                // New-mode functions the old mode did not already have. Only these are dispatched
                // on a normal switch, so shared functions stay active across it.
                List<FunctionPluginWrap> functionsCompatibleWithNewMode = CollectionUtil.subtraction(newModeCompatibleFunctions, functionsIncompatibleWithCurrentMode);

                // With force, every old function is removed and every new one dispatched again,
                // even when both modes share them or the mode did not change.
                List<FunctionPluginWrap> functionsIncompatibleToRemove = force ? functionsIncompatibleWithCurrentMode : functionsIncompatibleWithNewMode;
                List<FunctionPluginWrap> functionsCompatibleToDispatch = force ? newModeCompatibleFunctions : functionsCompatibleWithNewMode;

                // Must run before currentMode is reassigned, because destroyCurrentMode
                // deactivates and then nulls the current field.
                destroyCurrentMode(functionsIncompatibleToRemove);
                currentMode = newModePlugin;
                persistMode(currentMode.getModeConfiguration().modeName);
                // The menu is cleared before the new mode is activated, so its functions rebuild
                // their entries from scratch.
                if (menuConfigurationService != null) {
                    menuConfigurationService.clear();
                }
                constructCurrentMode(functionsCompatibleToDispatch, newModeCompatibleFunctions);
            } else {
                // Same mode and no force: the active mode keeps running and only has its function
                // list refreshed.
                refreshCurrentMode();
            }

            for (CurrentModeChangedListener l : currentModeChangedListeners) {
                l.onCurrentModeChanged(currentMode);
            }

            // The switch-end callbacks are armed only after listeners have seen the new current
            // mode.
            if (isSwitch || force) {
                notifyModeChangeEnd(currentMode);
            }
        }
        log.end(TAG, "setCurrentMode");
    }
/**
 * Obtains the configuration of a single camera mode.
 *
 * @param modeConfiguration Indicates the mode to be configured.
 * @return true if the mode in the camera is visible; returns false otherwise.
 */
    private boolean shouldDisplayMode(ModeConfiguration modeConfiguration) {
        if (modeConfiguration == null) {
            return false;
        }

        // A zero icon or title id, or an empty name, keeps the mode out of the displayed lists.
        if (modeConfiguration.modeIconId == 0
                || modeConfiguration.modeTitleId == 0
                || TextUtils.isEmpty(modeConfiguration.modeName)) {
            return false;
        }
        if (modeConfiguration.isModeGroup) {
            // In a mode group, only the entry named after the group is displayed.
            return modeConfiguration.modeName.equals(modeConfiguration.modeGroupName);
        }
        return true;
    }

    /**
     * The interface for the listener when current mode is destroyed.
     *
     */
    public interface CurrentModeDestroyedListener {
        /**
         * This listener is called when current mode is destroyed.
         *
         */
        public abstract void onCurrentModeDestroyed();
    }

    /**
     * The interface for the listener when current mode is changed.
     *
     */
    public interface CurrentModeChangedListener {
        /**
         * This listener is called when current mode is changed.
         * @param currentMode new mode
         */
        public abstract void onCurrentModeChanged(ModePluginWrap currentMode);
    }

    /**
     * The interface for the listener when the available modes are changed. The available modes are the total modes supported within current camera.
     *
     */
    public interface AvailableModesChangedListener {
        /**
         * This listener is called when available modes are changed.
         */
        public abstract void onModesChanged();
    }
/**
 * Adds a listener when the available modes are changed.
 * @param listener AvailableModesChangedListener
 */
    public void addAvailableModesChangedListener(AvailableModesChangedListener listener) {
        if (!availableModesChangedListeners.contains(listener)) {
            availableModesChangedListeners.add(listener);
        }
    }
/**
 * Adds a listener when current mode is changed.
 * @param listener CurrentModeChangedListener
 */
    public void addCurrentModeChangedListener(CurrentModeChangedListener listener) {
        if (!currentModeChangedListeners.contains(listener)) {
            currentModeChangedListeners.add(listener);
        }
    }
/**
 * Adds a listener when current mode is destroyed.
 * @param listener CurrentModeDestroyedListener
 */
    public void addCurrentModeDestroyedListener(CurrentModeDestroyedListener listener) {
        if (!currentModeDestroyedListeners.contains(listener)) {
            currentModeDestroyedListeners.add(listener);
        }
    }
/**
 * Adds a function plugin and notify the said plugin to the current mode plugin.
 * @param functionPluginWrap Function to be added
 */
    public void addFunction(FunctionPluginWrap functionPluginWrap) {
        addFunction(functionPluginWrap, true);
    }
/**
 * Adds a function plugin and notify the said plugin to the current mode plugin based on requirements.
 * @param functionPluginWrap Function to be added
 * @param notify Whether notify the function to current mode
 */
    public void addFunction(FunctionPluginWrap functionPluginWrap, boolean notify) {
        if (isFunctionExisted(functionPluginWrap)) {
            throw new IllegalArgumentException();
        }

        // A function is kept only when its supportedEntryType contains every bit of entryType. For
        // example, 0b011 accepts entryType 0b001 but not 0b100. Otherwise it is silently ignored
        // and never initialised.
        if ((functionPluginWrap.getFunctionConfiguration().supportedEntryType & entryType) != entryType) {
            return;
        }

        if (notify) {
            log.v(TAG, "addFunction " + functionPluginWrap.getFunctionConfiguration().getName());
        }
        functionPluginWrap.plugin.init(cameraEnvironment);
        functionPluginWraps.add(functionPluginWrap);
        if (notify) {
            // A new function refreshes the current mode only if that mode can use it.
            // setCurrentMode with the same mode and no force ends in refreshCurrentMode.
            boolean functionCompatibleWithCurrentMode = isFunctionCompatibleWithCurrentMode(functionPluginWrap);
            if (functionCompatibleWithCurrentMode) {
                setCurrentMode(currentMode, notify, false);
            }
        }
    }
/**
 * Adds a mode plugin and notify it to current mode plugin.
 * @param plugin Mode plugin to be added
 */
    public void addMode(ModePluginWrap plugin) {
        addMode(plugin, true);
    }
/**
 * Adds a mode plugin and notify the said plugin to the current mode plugin based on requirements.
 * @param plugin Mode plugin to be added
 * @param notify Whether notify the function to current mode
 */
    public void addMode(ModePluginWrap plugin, boolean notify) {
        synchronized (this) {
            if (isModeExisted(plugin)) {
                throw new IllegalArgumentException();
            }

            plugin.init(cameraEnvironment, this);
            // A mode is kept if its supportedEntryType shares any bit with entryType. Functions
            // are stricter and must cover every bit. init() has already run even when the mode is
            // dropped here.
            if ((plugin.getModeConfiguration().supportedEntryType & entryType) != 0) {
                ModeConfiguration configuration = plugin.getModeConfiguration();
                String name = configuration.getName();
                log.v(TAG, "addMode " + name + " notify = " + notify + " isBlocking = " + isBlocking);

                modePluginWraps.add(plugin);
                if (isBlocking) {
                    // getPersistMode is waiting; release it once the persisted startup mode has been added
                    String def = PreferencesUtil.getDefaultMode(cameraId == 1, entryType);

                    // The default passed here must match the one getPersistMode used, or the
                    // persisted name read back could differ and the waiting thread would sleep the
                    // full timeout.
                    if (name.equals(PreferencesUtil.readPersistMode(cameraId, entryType, def))) {
                        waitExternalStartupMode.open();
                    }
                }

                if (isModeAvailable(plugin)) {
                    availableModesChanged(notify);

                    // Only the first available mode is switched to automatically. Later modes are
                    // just announced.
                    if (getAvailableModes().size() == 1) {
                        setCurrentMode(plugin, notify, false);
                    }
                }
            }
        }
    }
/**
 * adjust the original portrait mode string to image mode string
 * other modes string are not changed
 * @param custDefaultModeStr original cust default mode name
 * @return adjust cust default mode name
 */
    public String adjustFrontCameraCustMode(String custDefaultModeStr) {
        String adjustCustDefaultModeStr = custDefaultModeStr;
        // Only an exact "PortraitMode", ignoring surrounding spaces, is replaced. Any other value
        // is returned untrimmed.
        if (custDefaultModeStr != null && "PortraitMode".equals(custDefaultModeStr.trim())) {
            adjustCustDefaultModeStr = "com.huawei.camera2.mode.photo.PhotoMode";
        }
        return adjustCustDefaultModeStr;
    }

    /**
     * Deactivates the current mode together with its compatible functions.
     *
     */
    public void destroyCurrentMode() {
        // Removes every function compatible with the current mode, leaving no current mode.
        destroyCurrentMode(getCompatibleFunctions(currentMode, getAvailableFunctions(cameraOpenNotifiedFunctions)));
    }
/**
 * deactive current mode and incompatible functions
 * @param functionsIncompatibleWithCurrentMode incompatibel functions
 */
    public void destroyCurrentMode(List<FunctionPluginWrap> functionsIncompatibleWithCurrentMode) {
        log.begin(TAG, "destroyCurrentMode");
        if (currentMode != null) {
            // Listeners hear of the destruction before the mode deactivates its functions.
            for (CurrentModeDestroyedListener listener : this.currentModeDestroyedListeners) {
                listener.onCurrentModeDestroyed();
            }

            currentMode.deactive(functionsIncompatibleWithCurrentMode);
            currentMode = null;
        }
        log.end(TAG, "destroyCurrentMode");
    }
/**
 * return all the available mode plugin wraps, i.e., all availble mode plugins, in current context
 * @return list used to return the availble modes
 */
    public List<ModePluginWrap> getAvailableModes() {
        List<ModePluginWrap> list = new ArrayList<>();
        for (ModePluginWrap pluginWrap : modePluginWraps) {
            if (isModeAvailable(pluginWrap)) {
                list.add(pluginWrap);
            }
        }

        // Both rank keys are applied whatever the camera is. The values are written into the
        // shared ModeConfiguration objects and persist beyond this call.
        setCustomCameraModeRank("back_camera_mode_rank",list);
        setCustomCameraModeRank("front_camera_mode_rank",list);
        // Lower rank comes first. The front ranks are used when cameraId is 1, and the back ranks
        // otherwise.
        Collections.sort(list, cameraId == 1 ? frontComparator : backComparator);
        return list;
    }

    public ModePluginWrap getCurrentMode() {
        return currentMode;
    }

    public String getDefaultMode() {
        if (cameraEnvironment != null) {
            Context context = cameraEnvironment.get(Context.class);
            String custDefaultModeStr = PreferencesUtil.getCustDefaultPhotoMode(cameraId == 1, entryType, context);
            custDefaultModeStr = adjustFrontCameraCustMode(custDefaultModeStr);
            if (custDefaultModeStr != null) {
                List<ModePluginWrap> pluginWraps = getAvailableModes();

                for (ModePluginWrap pluginWrap : pluginWraps) {
                    if (pluginWrap.getModeConfiguration() != null) {
                        String modeStr = pluginWrap.getModeConfiguration().modeName;

                        // The customised default is matched as a substring of the full mode name.
                        // The first available mode in rank order wins.
                        if (modeStr != null && modeStr.contains(custDefaultModeStr.trim())) {
                            return modeStr;
                        }
                    }
                }
            }
        }
        return PreferencesUtil.getDefaultMode(cameraId == 1, entryType);
    }
/**
 * Obtains a specific mode plugin based on the mode name.
 * @param modeName Name of the desired mode plugin
 * @return the matching available mode plugin, or null if there is none
 */
    public ModePluginWrap getModePlugin(String modeName) {
        List<ModePluginWrap> pluginWraps = getAvailableModes();

        for (ModePluginWrap pluginWrap : pluginWraps) {
            if (modeName != null && modeName.equals(pluginWrap.getModeConfiguration().modeName)) {
                return pluginWrap;
            }
        }
        return null;
    }
/**
 * Obtains start Mode
 * @return String The name of start mode
 */
    public String getStartupModeName() {
        String defaultMode = getDefaultMode();

        if (preferences == null) {
            return defaultMode;
        }

        // Unlike getPersistMode, this never waits and returns the persisted name even when no such
        // mode is registered.
        String modeName = PreferencesUtil.readPersistMode(cameraId, entryType, defaultMode);

        if (modeName == null) {
            return defaultMode;
        }

        return modeName;
    }
/**
 * Indicates whether the camera is a back camera.
 *
 * @return Returns true if the camera is a back camera.
 */
    public boolean isBackCamera() {
        return cameraId == 2;
    }
/**
 * check whether the mode plugin is already existed in the plugin manager
 * @param  plugin the mode plugins
 * @return true if the plugin is already exist
 */
    public boolean isModeExisted(ModePluginWrap plugin) {
        for (ModePluginWrap modePlugin : modePluginWraps) {
            if (modePlugin.equals(plugin)) {
                return true;
            }
        }
        return false;
    }

    public void onCameraCharacteristicsChanged(CameraEvent.CameraCharacteristicsChanged characteristicsChangeEvent) {
        log.begin(TAG, "onCameraCharacteristicsChanged");
        characteristics = characteristicsChangeEvent.characteristics;
        cameraId = CameraUtil.getCurrentCameraType(characteristics);
        cameraOpenNotifiedModes.clear();
        cameraOpenNotifiedFunctions.clear();
        refreshAll(true);
        log.end(TAG, "onCameraCharacteristicsChanged");
    }

    @Subscribe
    public void onCameraCharacteristicsReceived(final CameraEvent.CameraCharacteristicsChanged characteristicsChangeEvent) {
        log.begin(TAG, "onCameraCharacteristicsReceived");
        // When not initializing and not on the main thread, wait until the preview surface is first available.
        CameraActivity activity = (CameraActivity) cameraEnvironment.get(Context.class);
        if (activity != null && activity.getCurrentCameraModule() != null) {
            boolean isInitializing = ((CameraApi2Module) activity.getCurrentCameraModule()).isInitializing();
            boolean isOnMainThread = Thread.currentThread() == activity.getMainLooper().getThread();
            // Off the main thread and outside initialisation, the event thread waits for the
            // preview surface before the refresh is posted.
            if (!isInitializing && !isOnMainThread) {
                ((CameraApi2Module) activity.getCurrentCameraModule())
                        .waitSurfaceFirstAvailable(true);
            }
        }
        // The refresh runs on the UI thread through the handler, so onPause can drop it while it
        // is still queued.
        ActivityUtil.runOnUiThread((Activity) cameraEnvironment.get(Context.class), handler, new Runnable() {
            @Override
            public void run() {
                onCameraCharacteristicsChanged(characteristicsChangeEvent);
            }
        });
        log.end(TAG, "onCameraCharacteristicsReceived");
    }
/**
 * notify listeners that a camera switch begins
 */
    public void onCameraSwitchBegin() {
        mCameraSwitching = true;
        com.huawei.camera2.utils.Log.begin(TAG, "onCameraSwitchBegin");
        log.i(TAG, "switch camera begin");
        // Sets the flag that makes the next completed mode-switch preview also report the camera
        // switch as ended.
        for (CameraSwitchCallback cb : cameraSwitchCallbacks) {
            if (cb != null) {
                cb.onCameraSwitchBegin(String.valueOf(cameraId));
            }
        }
        com.huawei.camera2.utils.Log.end(TAG, "onCameraSwitchBegin");
    }

    /**
     * Destroys all the modes and functions and unbinds the platform services.
     */
    public void onDestroy() {
        // Unregistering first stops bus events from reaching plugins while they are being
        // destroyed.
        mBus.unregister(this);
        for (ModePluginWrap modePlugin : modePluginWraps) {
            modePlugin.plugin.destroy();
        }
        for (FunctionPluginWrap functionPlugin : functionPluginWraps) {
            functionPlugin.plugin.destroy();
        }

        if (mPlatformManager != null) {
            mPlatformManager.unbindService(ModeSwitchService.class);
            mPlatformManager.unbindService(CameraSwitchService.class);
        }

        mCameraSwitching = false;
    }
/**
 * when activity pause, remove callbacks from handler
 */
    public void onPause() {
        log.d(TAG, "onPause");
        mPaused = true;
        // Dropping queued work means a characteristics change posted just before pausing is never
        // applied. mPaused also stops later mode refreshes.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Marks the plugins as loaded and refreshes all managed functions and modes.
     *
     */
    public void onPluginsLoaded() {
        log.begin(TAG, "onPluginsLoaded");
        pluginsLoaded = true;
        refreshAll(false);
        log.end(TAG, "onPluginsLoaded");
    }

    public void onResume() {
        log.d(TAG, "onResume");
        mPaused = false;
    }
/**
 * notify the function plugins whether the CameraSession is available.
 * @param evt - available event
 */
    @Subscribe
    public void onSessionAvailable(final CameraEvent.CameraServiceAvailable evt) {
        for (FunctionPluginWrap function : this.functionPluginWraps) {
            // Only functions that support the current camera hear about session availability.
            if (function.isSupportCamera(cameraId)) {
                function.plugin.onSessionAvailable(evt.isAvailable);
            }
        }
    }
/**
 * persist current mode name. The burst mode is never persisted.
 * @param modeName the name of mode to be persisted
 */
    public void persistMode(String modeName) {
        log.begin(TAG, "persistMode");
        if ("com.huawei.camera2.mode.burst.BurstMode".equals(modeName)) {
            log.d(TAG, "don't persist: " + modeName);
            return;
        }
        PreferencesUtil.writePersistMode(cameraId, entryType, modeName);
        log.end(TAG, "persistMode");
    }

    public void refreshMode(boolean clearSettingUi) {
        log.begin(TAG, "refreshMode");
        if (!isNeedRefreshMode()) {
            return;
        }
        ModePluginWrap newModePlugin = getAvailableMode();
        // clearSettingUi is passed on as force, so true re-dispatches every function even when the
        // mode is unchanged.
        setCurrentMode(newModePlugin, true, clearSettingUi);

        log.end(TAG, "refreshMode");
    }

    public void removeFunction(FunctionPluginWrap plugin) {
        if (!isFunctionExisted(plugin)) {
            throw new IllegalArgumentException();
        }

        for (int i = 0, size = functionPluginWraps.size(); i < size; i++) {
            if (functionPluginWraps.get(i).equals(plugin)) {
                // Compatibility must be checked before removal, because the check looks the
                // function up in the registered list.
                boolean functionCompatibleWithCurrentMode = isFunctionCompatibleWithCurrentMode(plugin);
                functionPluginWraps.remove(i);
                if (isNeedRefreshMode()) {
                    if (functionCompatibleWithCurrentMode) {
                        refreshMode(false);
                    }
                    // The loop never continues after a removal, so the index and the cached size
                    // never go stale. When paused, no refresh happens.
                    break;
                }
                return;
            }
        }
    }

    public void removeMode(ModePluginWrap plugin) {
        synchronized (this) {
            if (!isModeExisted(plugin)) {
                throw new IllegalArgumentException();
            }

            for (int i = 0, size = modePluginWraps.size(); i < size; i++) {
                if (modePluginWraps.get(i).equals(plugin)) {
                    // Listeners are notified while the mode is still in the list. Capability is
                    // checked directly because isModeAvailable would fail once it is removed.
                    if (isModeCapabilityAvailable(modePluginWraps.get(i))) {
                        availableModesChanged();
                    }
                    modePluginWraps.remove(i);
                    if (isNeedRefreshMode()) {
                        refreshMode(false);
                        break;
                    }
                    return;
                }
            }
        }
    }

    /**
     * This method is used to reset the mode and force the default mode as current mode.
     */
    public void restoreMode() {
        String modeName = getDefaultMode();
        ModePluginWrap defaultMode = getModePlugin(modeName);
        if (defaultMode != null) {
            // Forced, so the default mode is rebuilt with all its functions even when it is
            // already current.
            setCurrentMode(defaultMode, true, true);
        }
        return;
    }

    public void setCurrentMode(ModePluginWrap newModePlugin) {
        this.setCurrentMode(newModePlugin, true, false);
    }

    @Override
    public void setCurrentModeGroup(String modeName) {
        String realModeName = modeName;
        ModePluginWrap plugin = getModePlugin(modeName);
        if (plugin != null && plugin.getModeConfiguration().isModeGroup) {
            // For a group, the member last stored for this camera is used. Otherwise the group
            // name itself is kept. An unavailable result gives null, which setCurrentMode ignores.
            String mode = PreferencesUtil.getModeGroupState(modeName, String.valueOf(cameraId), entryType);
            realModeName = mode != null ? mode : realModeName;
        }
        setCurrentMode(getModePlugin(realModeName));
    }

    /**
     * rank customed modes by system settings value
     * @param key  system settings key of the custom rank, given as pairs of mode name and rank
     * @param mode the available modes
     */
    public void setCustomCameraModeRank(String key, List<ModePluginWrap> mode) {
        String stringRank ;
        if (mode == null || mode.isEmpty()) {
            log.d(TAG, "mode = null,just return!");
            return;
        }
        if (cameraEnvironment == null) {
            log.d(TAG, "cameraEnvironment = null,just return!");
            return;
        }

        if (cameraEnvironment.get(Context.class) == null) {
            log.d(TAG, "context = null,just return!");
            return;
        }
        stringRank = Settings.System.getString(cameraEnvironment
                .get(Context.class).getContentResolver(), key);
        if (TextUtils.isEmpty(stringRank)) {
            return;
        }
        // The setting is read as alternating name and rank. For example, "a.Mode,3,b.Mode,1" gives
        // a.Mode rank 3 and b.Mode rank 1.
        String[] arrayRank = stringRank.split(",");

        int custModeRank;
        String custModeName;
        boolean isFrontCustRank = false;
        if (arrayRank.length <= 0) {
            log.d(TAG, "cust rank string length <= 0,just return!");
            return;
        }

        if ("front_camera_mode_rank".equals(key)) {
            isFrontCustRank = true;
        }

        // Stepping by two and stopping before the last index skips a trailing name that has no
        // rank.
        for (int i = 0; i < arrayRank.length - 1; i += 2) {
            custModeName = arrayRank[i];
            if (TextUtils.isEmpty(custModeName)) {
                continue;
            }
            try {
                custModeRank = Util.convertIntegerToInt(Integer.valueOf(arrayRank[i + 1]));
            } catch (NumberFormatException e) {
                log.d(TAG, "arrayCustRank throw NumberFormatException");
                // A non-numeric rank stops the parsing. Pairs before it have already been applied,
                // and pairs after it are ignored.
                return;
            }
            // Ranks of zero or below leave the mode's configured rank unchanged.
            if (custModeRank > 0) {
                String supportedMode;
                for (ModePluginWrap modePlugin : mode) {
                    if (modePlugin != null) {
                        ModeConfiguration modeConfiguration = modePlugin.getModeConfiguration();
                        if (modeConfiguration == null) {
                            continue;
                        }
                        supportedMode = modeConfiguration.modeName;
                        if (custModeName.equals(supportedMode)) {
                            if (isFrontCustRank) {
                                modeConfiguration.frontRank = Integer.valueOf(arrayRank[i + 1]);
                            } else {
                                modeConfiguration.backRank = Integer.valueOf(arrayRank[i + 1]);
                            }
                        }
                    }
                }
            }
        }
    }
/**
 * Sets a Boolean value and determine whether the specified mode exists.
 * @param isStartupModeExistedInBuiltin Specifies whether the mode exists.
 */
    public void setStartupModeExistedInBuiltin(boolean isStartupModeExistedInBuiltin) {
        this.isStartupModeExistedInBuiltin = isStartupModeExistedInBuiltin;
    }
/**
 * update the function manager plugins with new plugin
 * @param newPlugin plugin
 */
    public void updateFunction(FunctionPluginWrap newPlugin) {
        if (!isFunctionExisted(newPlugin)) {
            throw new IllegalArgumentException();
        }
        for (int i = 0, size = functionPluginWraps.size(); i < size; i++) {
            if (functionPluginWraps.get(i).equals(newPlugin)) {
                functionPluginWraps.set(i, newPlugin);
                if (isNeedRefreshMode()) {
                    // Checked after the replacement, so it is the new plugin's configuration that
                    // decides whether the mode refreshes.
                    boolean functionCompatibleWithCurrentMode = isFunctionCompatibleWithCurrentMode(newPlugin);
                    if (functionCompatibleWithCurrentMode) {
                        refreshMode(false);
                    }
                    break;
                }
                return;
            }
        }

    }
/**
 *update the mode manager plugins with new plugin
 * @param newPlugin plugin
 */
    public void updateMode(ModePluginWrap newPlugin) {
        synchronized (this) {
            if (!isModeExisted(newPlugin)) {
                throw new IllegalArgumentException();
            }

            for (int i = 0, size = modePluginWraps.size(); i < size; i++) {
                if (modePluginWraps.get(i).equals(newPlugin)) {
                    modePluginWraps.set(i, newPlugin);
                    if (isNeedRefreshMode()) {
                        // Listeners are notified and the mode refreshed only if the replaced mode
                        // fits the current camera. An unavailable replacement changes nothing
                        // visible.
                        if (isModeAvailable(newPlugin)) {
                            availableModesChanged();
                            refreshMode(false);
                        }
                        break;
                    }
                    return;
                }
            }
        }
    }
}
