/*
 * Base for plugin capture modes. The constructor loads the plugin package from the bundle
 * location, and init then pulls context, services, bus and preferences from the CameraEnvironment.
 * It also builds a PluginContext backed by either the plugin's resources or the host's. active
 * adds a listener that keeps isCapturing true from prepare until completion, cancel or failure,
 * and onBackPressed reads that flag before switching to backToModeName. Subclasses supply getMode,
 * and init must run before active and onBackPressed.
 */
package com.huawei.camera2.modebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.hardware.camera2.TotalCaptureResult;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.ConfigurationBuilder;
import com.huawei.camera2.api.internal.TipConfigurationBuilder;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.api.plugin.ModePlugin;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PluginContext;
import com.huawei.camera2.utils.PluginUtil;

import java.lang.reflect.Method;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Base class for modes with only Preview&amp;Capture
 */
public abstract class CaptureMode implements ModePlugin {
    private static final String TAG = "osgi NCAM_" + CaptureMode.class.getSimpleName();
    /**
     * PluginManagerController for switching mode
     */
    protected PluginManagerController pluginManagerController;
    /**
     * CameraService
     */
    protected CameraService cameraService;
    /**
     * Event bus
     */
    protected Bus bus;
    /**
     * Mode Base info
     */
    protected ModeConfiguration attributes;
    /**
     * Mode's UIController
     */
    protected UIController uiController;
    /**
     * Mode's Context
     */
    protected Context context;
    /**
     * Shared preferences
     */
    protected SharedPreferences preferences;
    /**
     * Remind configuration
     */
    protected TipConfiguration tipConfiguration;
    /**
     * current CameraCharacteristics
     */
    protected SilentCameraCharacteristics cameraCharacteristics;
    /**
     * plugin context
     */
    protected PluginContext pluginContext;
    /**
     * capture status
     */
    protected boolean isCapturing = false;
    /**
     * plugin resources
     */
    protected Resources resources;
    /**
     * plugin asset manager
     */
    protected AssetManager assetManager;
    /**
     * bundle context
     */
    protected BundleContext bundleContext;
    /**
     * Platform service
     */
    protected PlatformService platformService;
    /**
     * isCapturing goes true at prepare and false on completed, canceled, prepare-failed and
     * failed. The started and post-process events leave it unchanged.
     */
    private Mode.CaptureFlow.CaptureProcessCallback captureStatusCallback = new Mode.CaptureFlow.CaptureProcessCallback() {
        @Override
        public void onCaptureProcessPrepare() {
            Log.d(TAG, "onCaptureProcessPrepare");
            isCapturing = true;
        }

        @Override
        public void onCaptureProcessStarted(Mode.UserEventType userEventType) {
            Log.d(TAG, "onCaptureProcessStarted");
        }

        @Override
        public void onCaptureProcessCompleted(CaptureParameter multiParam, TotalCaptureResult dataObj) {
            Log.d(TAG, "onCaptureProcessCompleted");
            isCapturing = false;
        }

        @Override
        public void onCaptureProcessCanceled() {
            Log.d(TAG, "onCaptureProcessCanceled");
            isCapturing = false;
        }

        @Override
        public void onCaptureProcessPrepareFailed() {
            Log.d(TAG, "onCaptureProcessPrepareFailed");
            isCapturing = false;
        }

        @Override
        public void onCapturePostProcessCompleted() {
            Log.d(TAG, "onCapturePostProcessCompleted");
        }

        @Override
        public void onCapturePostProcessCanceled() {
            Log.d(TAG, "onCapturePostProcessCanceled");
        }

        @Override
        public void onCaptureProcessFailed(CaptureFailure errorInfo) {
            Log.d(TAG, "onCaptureProcessFailed");
            isCapturing = false;
        }
    };

    /**
     * Constructor
     *
     * @param bundleContext plugin context
     */
    public CaptureMode(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        // Without a bundle no AssetManager is created, and init falls back to the host context's
        // assets and resources.
        if (null != bundleContext) {
            final String location = bundleContext.getBundle().getLocation();
            loadResources(location);
        }
    }

    /**
     * Load plugin resources
     *
     * @param packagePath plugin package path
     */
    private void loadResources(String packagePath) {
        // Builds an AssetManager by reflection and adds the plugin path through addAssetPath. If
        // this fails it only logs, leaving assetManager null or without the plugin path.
        try {
            assetManager = AssetManager.class.newInstance();
            final Method addAssetPath = assetManager.getClass().getMethod("addAssetPath", String.class);
            addAssetPath.invoke(assetManager, packagePath);
        } catch (Exception e) {
            Log.e(TAG, "loadResources exception:" + e.getMessage());
        }
    }

    /**
     * Get the plugin resources
     *
     * @param context context
     * @return plugin Resources
     */
    private Resources getResources(Context context) {
        // Cached after the first call. It combines the plugin asset manager with the host's
        // display metrics and configuration.
        if (resources != null) {
            return resources;
        }

        final Resources res = context.getResources();
        resources = new Resources(assetManager, res.getDisplayMetrics(), res.getConfiguration());
        return resources;
    }

    @Override
    public void active() {
        Log.d(TAG, this.getClass().getSimpleName() + " active.");

        isCapturing = false;
        // getMode must return a mode with a capture flow by now, so this needs init to have run
        // first.
        getMode().getCaptureFlow().addCaptureProcessCallback(captureStatusCallback);
    }

    /**
     * 返回Photo模式名称
     */
    protected String getBackToModeName() {
        return "com.huawei.camera2.mode.photo.PhotoMode";
    }

    /**
     * Create the base Tip Builder
     *
     * @return Tip Builder
     */
    final protected TipConfigurationBuilder getBaseTipConfigurationBuilder() {
        // Names the tip after the concrete class and stores it in the preferences set by init, so
        // subclasses each get separate tip state.
        return TipConfigurationBuilder.builder().name("tips_" + getClass().getSimpleName()).preferences(preferences);
    }

    @Override
    public Configuration getConfiguration() {
        return ConfigurationBuilder.of();
    }

    @Override
    public void init(CameraEnvironment cameraEnvironment, PluginManagerController pluginCtrl) {
        this.context = cameraEnvironment.get(Context.class);
        if (null != bundleContext) {
            // Plugin modes load resources from their own package, while modes built without a
            // bundle share the host's.
            this.pluginContext = new PluginContext(context, assetManager, getResources(context));
        } else {
            this.pluginContext = new PluginContext(context, context.getAssets(), context.getResources());
        }
        this.cameraService = cameraEnvironment.get(CameraService.class);
        this.uiController = cameraEnvironment.get(UIController.class);
        this.bus = cameraEnvironment.get(Bus.class);
        if (bundleContext != null) {
            // Plugin modes get their own private preferences file, named from the plugin and
            // bundle.
            this.preferences = pluginContext.getSharedPreferences(PluginUtil.generatePreferencesName(pluginContext, bundleContext), Context.MODE_PRIVATE);
        } else {
            this.preferences = cameraEnvironment.get(SharedPreferences.class);
        }
        this.platformService = cameraEnvironment.get(PlatformService.class);
        this.pluginManagerController = pluginCtrl;
        // A fresh configuration on every init. backToModeName stays null unless a subclass sets
        // it, so onBackPressed returns false until then.
        this.attributes = new ModeConfiguration();
    }

    @Override
    public boolean onBackPressed() {
        // Returns false when not initialised or when there is no back target. Otherwise it
        // consumes the event, switching mode only when no capture is in progress.
        if (pluginManagerController == null) {
            return false;
        }
        if (attributes.backToModeName == null) {
            return false;
        }

        if (!isCapturing) {
            pluginManagerController.setCurrentModeGroup(attributes.backToModeName);
        }
        Log.d(TAG, "onBackPressed, isCapturing = " + isCapturing);
        return true;
    }

    @Override
    public void deactive() {
        Log.d(TAG, this.getClass().getSimpleName() + " deactive.");
    }

    @Override
    public void destroy() {
        // Only these three references are cleared; bus, services and preferences stay set.
        context = null;
        cameraService = null;
        uiController = null;
    }

    @Override
    public List<UiElement> getUiElements() {
        // The base class adds no elements; callers that extend this list must handle null.
        return null;
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics characteristics) {
        this.cameraCharacteristics = characteristics;
    }
}
