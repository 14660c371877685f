package com.huawei.camera2.functionbase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.ConfigurationBuilder;
import com.huawei.camera2.api.internal.OptionConfigurationBuilder;
import com.huawei.camera2.api.internal.RangeConfigurationBuilder;
import com.huawei.camera2.api.internal.TipConfigurationBuilder;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.plugin.FunctionPlugin;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PluginContext;
import com.huawei.camera2.utils.PluginUtil;

import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * The implementation for the FunctionInterface.
 */
public class FunctionBase implements FunctionPlugin {
    /** The context for use */
    protected Context context;

    /** The camera entry type of the activity */
    protected int currentEntryType;

    /** The context for use of plugin */
    protected PluginContext pluginContext;

    /***The bundle of the extra info for the function*/
    protected Bundle extraInfoCarrierBundle;

    /** The Bus from the camera environment. */
    protected Bus bus;

    /** The camera service, which is the main interface to operate the camera */
    protected CameraService cameraService;

    /** Configuration item for function itself */
    protected FunctionConfiguration functionConfiguration;

    /** Configuration item for options */
    protected OptionConfiguration optionConfiguration;

    /** Configuration item for tips */
    protected TipConfiguration tipConfiguration;

    /** Configuration item for range */
    protected RangeConfiguration rangeConfiguration;

    /** The current mode instance */
    protected Mode mode;

    /**
     * The UIController, which is the main interface to operate the UI
     */
    protected UIController uiController;

    /** The Bundle context, which is used to get the resource */
    protected BundleContext bundleContext;

    /** The resource */
    protected Resources resources;

    /** The asset manager */
    protected AssetManager assetManager;

    /** The instance of platform service */
    protected PlatformService platformService;

    /** Indicate whether the android session is available. */
    protected boolean sessionAvailable;

    /** The shared preferences for use */
    protected SharedPreferences preferences;

    /** The configuration for the menu */
    protected MenuConfigurationService menuConfigurationService;

    /**
     * Constructor for FunctionBase, loads the resources of the bundle if there is one.
     *
     * @param bContext FunctionPlugin bundle context
     * @param configBuilder The function configuration.
     */
    public FunctionBase(BundleContext bContext, FunctionConfiguration configBuilder) {
        // A null bundle context means no plugin bundle. In that case assetManager stays null and
        // init falls back to the host context's assets and resources.
        bundleContext = bContext;
        functionConfiguration = configBuilder;
        if (bContext != null) {
            String featureBinderPath = bContext.getBundle().getLocation();
            loadResources(featureBinderPath);
        }
    }

    /**
     * attach
     *
     * @param aMode the current mode
     */
    @Override
    public void attach(Mode aMode) {
        Log.d(getClass().getSimpleName(), "attach(" + Integer.toHexString(hashCode()) + ")");
        mode = aMode;
        // Only attach refreshes configuration values; changeMode and preAttach just replace the
        // mode.
        refreshConfigurationValue();
    }

    @Override
    public void changeMode(Mode aMode) {
        Log.d(getClass().getSimpleName(), "changeMode(" + Integer.toHexString(hashCode()) + ")");
        mode = aMode;
    }

    /**
     * destroy the function plugin
     */
    @Override
    public void destroy() {
        // context, preferences, mode and functionConfiguration are kept. Only references obtained
        // from the environment and the built configurations are cleared.
        bus = null;
        uiController = null;
        cameraService = null;
        optionConfiguration = null;
        tipConfiguration = null;
        rangeConfiguration = null;
        menuConfigurationService = null;
    }

    @Override
    public void detach() {
        Log.d(getClass().getSimpleName(), "detach(" + Integer.toHexString(hashCode()) + ")");
        mode = null;
    }

    /**
     * Gets base option configuration builder.<br>
     *
     * @return The option configuration builder.
     */
    protected final OptionConfigurationBuilder getBaseOptionConfigurationBuilder() {
        // menuConfigurationService, preferences and currentEntryType are set in init. Calling this
        // before init, or after destroy, passes null or 0 for them.
        return OptionConfigurationBuilder.builder().persistType(functionConfiguration.persistType).name(
                functionConfiguration.name).supportedCamera(functionConfiguration.supportedCamera).supportedEntryType(
                functionConfiguration.supportedEntryType).distinguishMode(functionConfiguration.distinguishMode)
                .currentEntryType(currentEntryType).menuConfigurationService(menuConfigurationService).preferences(
                        preferences);
    }

    /**
     * Gets base range configuration builder.<br>
     *
     * @return The range configuration builder.
     */
    protected final RangeConfigurationBuilder getBaseRangeConfigurationBuilder() {
        return RangeConfigurationBuilder.builder().name(functionConfiguration.name).persistType(
                functionConfiguration.persistType).supportedCamera(functionConfiguration.supportedCamera)
                .supportedEntryType(functionConfiguration.supportedEntryType).distinguishMode(
                        functionConfiguration.distinguishMode).currentEntryType(currentEntryType).preferences(
                                preferences);
    }

    /**
     * Gets base tip configuration builder.<br>
     *
     * @return The tip configuration builder.
     */
    protected final TipConfigurationBuilder getBaseTipConfigurationBuilder() {
        // The "tips_" prefix keeps the tip's name distinct from the option configuration built
        // with the same function name.
        return TipConfigurationBuilder.builder().name("tips_" + functionConfiguration.name).supportedCamera(
                functionConfiguration.supportedCamera).supportedEntryType(functionConfiguration.supportedEntryType).
                preferences(preferences);
    }

    /**
     * Get the configuration of the FunctionBase.<br>
     *
     * @return The configuration instance.
     */
    @Override
    public Configuration getConfiguration() {
        // Entries for configurations a subclass never set are null and are passed as they are.
        ConfigurationItem[] items = new ConfigurationItem[] {optionConfiguration, tipConfiguration,
                rangeConfiguration, functionConfiguration};
        return ConfigurationBuilder.of(items);
    }

    /**
     * Gets resources.<br>
     *
     * @param context The host context.
     * @return The resources.
     */
    public Resources getResources(Context context) {
        // The Resources object is built once from the first context passed in. Later calls return
        // it even if a different context is given.
        if (resources != null) {
            return resources;
        }
        Resources hostResource = context.getResources();
        // This pairs the bundle's assets with the host's display metrics and configuration, so
        // density and locale match the host.
        resources = new Resources(assetManager, hostResource.getDisplayMetrics(), hostResource.getConfiguration());
        return resources;
    }

    /**
     * Not implemented here, subclasses which provide UI override this method.
     *
     * @return The UIs to be displayed.
     */
    @Override
    public List<UiElement> getUiElements() {
        // This returns null, not an empty list, so callers must handle null.
        return null;
    }

    @Override
    public void init(CameraEnvironment cameraEnvironment) {
        context = cameraEnvironment.get(Context.class);
        // This cast requires the Context from the camera environment to be an Activity; otherwise
        // it throws ClassCastException.
        currentEntryType = ActivityUtil.getCameraEntryType((Activity) context);

        if (bundleContext != null) {
            pluginContext = new PluginContext(context, assetManager, getResources(context));
        } else {
            pluginContext = new PluginContext(context, context.getAssets(), context.getResources());
        }

        cameraService = cameraEnvironment.get(CameraService.class);
        uiController = cameraEnvironment.get(UIController.class);

        bus = cameraEnvironment.get(Bus.class);

        platformService = cameraEnvironment.get(PlatformService.class);

        // The preference file name comes from both the plugin and bundle contexts, so two bundles
        // never share a file.
        if (bundleContext != null) {
            // Each plugin bundle uses its own sharedPreferences.
            SharedPreferences sharedPreferences = pluginContext.getSharedPreferences(
                    PluginUtil.generatePreferencesName(pluginContext, bundleContext), Context.MODE_PRIVATE);
            this.preferences = sharedPreferences;
        } else {
            preferences = cameraEnvironment.get(SharedPreferences.class);
        }
        extraInfoCarrierBundle = cameraEnvironment.get(Bundle.class);
        // This must follow the platformService assignment above, or it would dereference null.
        menuConfigurationService = platformService.getService(MenuConfigurationService.class);
    }

    /**
     * Init option configuration.<br>
     *
     * @return The initialized option configuration.<br> Subclasses may override this method.
     */
    protected OptionConfiguration initOptionConfiguration() {
        return null;
    }

    /**
     * Checks whether the feature is available according to the SilentCameraCharacteristics.
     *
     * @param characteristics The SilentCameraCharacteristics.
     * @return whether the feature is available
     */
    @Override
    public boolean isAvailable(SilentCameraCharacteristics characteristics) {
        // By default the function is available on every camera.
        return true;
    }

    /**
     * load Resources.<br>
     *
     * @param featureBinderPath The feature binder path.
     */
    protected void loadResources(String featureBinderPath) {
        try {
            // AssetManager is built and given the bundle path through reflection. On any failure
            // the stack trace is printed and construction goes on, leaving assetManager null or
            // without the bundle path.
            assetManager = AssetManager.class.newInstance();
            assetManager.getClass().getMethod("addAssetPath", String.class).invoke(assetManager, featureBinderPath);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * on Camera Opened
     *
     * @param silentCameraCharacteristics silentCameraCharacteristics
     */
    @Override
    public void onCameraOpened(SilentCameraCharacteristics silentCameraCharacteristics) {
    }

    @Override
    public void onSessionAvailable(boolean isSessionAvailable) {
        this.sessionAvailable = isSessionAvailable;
    }

    /**
     * Pre attach
     *
     * @param aMode the current mode
     */
    @Override
    public void preAttach(Mode aMode) {
        Log.d(getClass().getSimpleName(), "preAttach(" + Integer.toHexString(hashCode()) + ")");
        mode = aMode;
    }

    /**
     * Refreshes the option and range configuration values and updates their selection when changed.
     */
    public void refreshConfigurationValue() {
        // Each configuration may be null when a subclass does not provide it. Selection is updated
        // only when refreshValue reports a change.
        if (optionConfiguration != null && optionConfiguration.refreshValue()) {
            optionConfiguration.updateSelection(true);
        }
        if (rangeConfiguration != null && rangeConfiguration.refreshValue()) {
            rangeConfiguration.updateSelection(true);
        }
    }
}
