/*
 * Wraps one mode plugin, taken either from an OSGi service reference or passed in directly, and
 * runs its lifecycle together with the function plugins attached to it. active() starts the plugin
 * and attaches the selected functions. It merges their configurations into the mode's
 * configuration and builds a map from location to UI elements. refreshFunctions() compares a new
 * function list with the loaded one, then attaches what was added and detaches what was removed.
 * deactive() detaches the functions and clears the element map and the per-location listeners.
 * Each rendered option and range sends its change events through one shared listener, which passes
 * them on by location.
 */
package com.huawei.camera2.plugin.mode;

import android.content.Context;
import android.util.ArrayMap;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.plugin.ModePlugin;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiControllerUtil;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.plugin.function.FunctionPluginWrap;
import com.huawei.camera2.ui.render.MenuConfigurationRender;
import com.huawei.camera2.ui.render.RangeConfigurationRender;
import com.huawei.camera2.ui.render.RenderFactory;
import com.huawei.camera2.utils.CollectionUtil;
import com.huawei.camera2.utils.Log;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

public class ModePluginWrap {
    private static final String TAG = "osgi NCAM_" + ModePluginWrap.class.getSimpleName();

    /**
     * Null when built with the direct constructor; isBuiltin and equals depend on that.
     */
    public ServiceReference reference;
    public ModePlugin plugin;
    public String symbolicName;
    public String version;

    /**
     * Set by active and cleared by deactive, so each runs its body once per cycle;
     * refreshFunctions does nothing until it is true.
     */
    private boolean initialized = false;
    /**
     * Stored by active and read by getContext and renderConfiguration, which need it to be set
     * first.
     */
    private CameraEnvironment cameraEnvironment = null;

    /**
     * Groups UI elements by screen location; set to null by deactive and rebuilt on demand in
     * getUiElements.
     */
    private Map<Location, List<UiElement>> uiElementsMap;
    private Configuration configuration;
    private ModeConfiguration modeConfiguration;
    /**
     * active replaces this with the caller's list, so the later addAll and removeAll in
     * refreshFunctions also change that caller-owned list.
     */
    private List<FunctionPluginWrap> loadedFunctions = new ArrayList<>();
    /**
     * Holds one listener per location; a second registration for the same location replaces the
     * first.
     */
    private ArrayMap<Location, MenuConfiguration.MenuConfigurationChangeListener> itemChangeListeners = new ArrayMap<>();
    /**
     * Registered on every option and range that renderConfiguration handles; it forwards each
     * change to the listener for that configuration's location and drops it when none is set.
     */
    private MenuConfiguration.MenuConfigurationChangeListener totalItemsChangeListener =
            new MenuConfiguration.MenuConfigurationChangeListener() {
                @Override
                public void changed(MenuConfiguration menuConfiguration) {
                    MenuConfiguration.MenuConfigurationChangeListener listener = itemChangeListeners.get(menuConfiguration.getLocation());
                    if (listener != null) {
                        listener.changed(menuConfiguration);
                    }
                }
            };

    /**
     * Takes the plugin instance and the Bundle-SymbolicName and Bundle-Version headers from the
     * owning bundle; with a null reference or bundle those fields stay null.
     */
    public ModePluginWrap(ServiceReference<ModePlugin> reference) {
        if (reference != null) {
            this.reference = reference;
            Bundle bundle = reference.getBundle();
            if (bundle != null) {
                Dictionary dictionary = bundle.getHeaders();
                plugin = bundle.getBundleContext().getService(reference);
                symbolicName = (String) dictionary.get("Bundle-SymbolicName");
                version = (String) dictionary.get("Bundle-Version");
            }
        }
    }

    public ModePluginWrap(ModePlugin plugin, String symbolicName, String version) {
        this.plugin = plugin;
        this.symbolicName = symbolicName;
        this.version = version;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ModePluginWrap that = (ModePluginWrap) obj;
        // When both sides have a reference, compareTo alone decides; if only one has a reference,
        // the name, version and plugin comparison below is used.
        if (reference != null && that.reference != null) {
            return reference.compareTo(that.reference) == 0;
        } else {
            if (!symbolicName.equals(that.symbolicName)) {
                return false;
            }
            if (!version.equals(that.version)) {
                return false;
            }

            if (!plugin.equals(that.plugin)) {
                return false;
            }
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination; a missing reference contributes 0.
        int result = reference != null ? reference.hashCode() : 0;
        result = 31 * result + symbolicName.hashCode();
        result = 31 * result + version.hashCode();
        result = 31 * result + plugin.hashCode();
        return result;
    }

    /**
     * Must run before isSupportCamera, isVideo and getModeConfiguration, because it caches the
     * mode configuration they read.
     */
    public void init(CameraEnvironment cameraEnvironment, PluginManagerController pluginManagerController) {
        plugin.init(cameraEnvironment, pluginManagerController);
        modeConfiguration = plugin.getConfiguration().getModeConfiguration();
    }

    public boolean isSupportCamera(int cameraId) {
        // Bitmask test that every bit of cameraId is in supportedCamera: with supportedCamera
        // 0b011, cameraId 0b010 gives 0b010, which matches, so true; cameraId 0b100 gives 0, so
        // false.
        return (cameraId & getModeConfiguration().supportedCamera) == cameraId;
    }

    public boolean isAvailable(SilentCameraCharacteristics characteristics) {
        // A null characteristics object returns false without asking the plugin.
        return characteristics != null && plugin.isAvailable(characteristics);
    }

    public boolean isBuiltin() {
        // Built-in means created without an OSGi reference, that is, by the direct constructor.
        if (reference == null) {
            return true;
        }
        return false;
    }

    /**
     * A function counts as selected when it is in functions or its configuration has alwaysAttach.
     * Selected functions are pre-attached before the UI elements are built and attached after.
     * Every loaded function, selected or not, has its UI rendered and its configuration merged.
     */
    public void active(CameraEnvironment cameraEnvironment, List<FunctionPluginWrap> loadedFunctions, List<FunctionPluginWrap> functions) {
        synchronized (this) {
            this.cameraEnvironment = cameraEnvironment;
            // Both fields are stored even when already initialized, where the rest of the body is
            // skipped.
            this.loadedFunctions = loadedFunctions;
            if (!initialized) {
                Log.begin(TAG, plugin.getClass().getSimpleName() + " active");
                plugin.active();

                for (FunctionPluginWrap fucntion : loadedFunctions) {
                    if (CollectionUtil.contains(functions, fucntion) || fucntion.getFunctionConfiguration().alwaysAttach) {
                        fucntion.preAttach(plugin.getMode());
                    }
                }

                // The plugin's own configuration object becomes the shared one; the function
                // configurations are added into it in the loop below.
                configuration = plugin.getConfiguration();

                initUiElements();

                for (FunctionPluginWrap fucntion : loadedFunctions) {
                    if (CollectionUtil.contains(functions, fucntion) || fucntion.getFunctionConfiguration().alwaysAttach) {
                        // 对于required的fucntion进行attach
                        fucntion.attach(plugin.getMode());
                    } else {
                        // 对于非required的fucntion，仅通知changeMode
                        fucntion.changeMode(plugin.getMode());
                    }

                    // 需要得到function新添加的configuration
                    configuration.add(fucntion.plugin.getConfiguration());
                }
                Log.end(TAG, plugin.getClass().getSimpleName() + " active");
                initialized = true;
            }
        }
    }

    /**
     * Adds are handled before removes. With loaded [A,B] and new [B,C]: the add diff is [C], which
     * is attached and appended, making loaded [A,B,C]. The remove diff is then [A,B,C] minus
     * [B,C], which is [A].
     */
    public void refreshFunctions(List<FunctionPluginWrap> newFunctions) {
        synchronized (this) {
            if (initialized) {
                List<FunctionPluginWrap> addFunctions = CollectionUtil.subtraction(newFunctions, loadedFunctions);
                if (addFunctions.size() > 0) {
                    processAddedFunctions(addFunctions);
                } else {
                    Log.e(TAG, "refreshFunctions with no function added");
                }
                List<FunctionPluginWrap> removedFunctions = CollectionUtil.subtraction(loadedFunctions, newFunctions);
                if (removedFunctions.size() > 0) {
                    processRemovedFunctions(removedFunctions);
                } else {
                    Log.e(TAG, "refreshFunctions with no function removed");
                }
            } else {
                Log.e(TAG, "refreshFunctions must after initialized");
            }
        }
    }

    /**
     * Detaches functions by the same selection rule as active, then stops the plugin.
     * configuration and loadedFunctions are kept; only the element map and the location listeners
     * are cleared.
     */
    public void deactive(List<FunctionPluginWrap> functions) {
        synchronized (this) {
            if (initialized) {
                Log.begin(TAG, plugin.getClass().getSimpleName() + " deactive");
                for (FunctionPluginWrap fucntion : loadedFunctions) {
                    if (CollectionUtil.contains(functions, fucntion) || fucntion.getFunctionConfiguration().alwaysAttach) {
                        fucntion.detach();
                    }
                }

                plugin.deactive();

                initialized = false;
                if (uiElementsMap != null) {
                    uiElementsMap.clear();
                    uiElementsMap = null;
                }
                itemChangeListeners.clear();
                Log.end(TAG, plugin.getClass().getSimpleName() + " deactive");
            }
        }
    }

    public List<UiElement> getUiElements(Location location) {
        synchronized (this) {
            // uiElementsMap可能已经被清空,则需要重新获取uiElements
            if (uiElementsMap == null) {
                initUiElements();
            }
            if (uiElementsMap != null) {
                List<UiElement> uiElementList = uiElementsMap.get(location);
                // A location with no elements gets a fresh empty list, so callers get null only if
                // the rebuild left the map null.
                return uiElementList != null ? uiElementList : new CopyOnWriteArrayList<UiElement>();
            } else {
                return null;
            }
        }
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("IS2_INCONSISTENT_SYNC")
    public Configuration getConfiguration() {
        synchronized (this) {
            return configuration;
        }
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("IS2_INCONSISTENT_SYNC")
    public Context getContext() {
        // Reads the context from the environment that active stored.
        return cameraEnvironment.get(Context.class);
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("IS2_INCONSISTENT_SYNC")
    public boolean onBackPressed() {
        // Loaded functions are asked first, in list order, and the first one that handles the
        // event stops the search; the mode plugin is asked only if none does.
        for (FunctionPluginWrap fucntion : loadedFunctions) {
            if (fucntion.plugin.onBackPressed()) {
                return true;
            }
        }
        return plugin.onBackPressed();
    }

    private void processAddedFunctions(List<FunctionPluginWrap> addFunctions) {
        if (addFunctions.size() <= 0) {
            Log.d(TAG, "refreshFunctions with no function added");
            return;
        }
        // Every added function is pre-attached and its UI collected into the map before any of
        // them is attached, the same order that active uses.
        List<UiElement> newUiElementList = new ArrayList<>();
        for (FunctionPluginWrap fucntion : addFunctions) {
            fucntion.preAttach(plugin.getMode());
            newUiElementList.addAll(getUiElements(fucntion));
        }
        UiControllerUtil.addUiElementListToMap(uiElementsMap, newUiElementList);

        for (FunctionPluginWrap fucntion : addFunctions) {
            Log.begin(TAG, fucntion.plugin.getClass().getSimpleName() + " attach");
            fucntion.attach(plugin.getMode());
            Log.end(TAG, fucntion.plugin.getClass().getSimpleName() + " attach");
            configuration.add(fucntion.plugin.getConfiguration());
        }

        // These are appended only after attaching, so loadedFunctions lists only functions that
        // went through this whole sequence.
        loadedFunctions.addAll(addFunctions);
    }

    private void processRemovedFunctions(List<FunctionPluginWrap> removedFunctions) {
        if (removedFunctions.size() <= 0) {
            Log.d(TAG, "refreshFunctions with no function removed");
            return;
        }
        List<UiElement> oldUiElementList = new ArrayList<>();
        for (FunctionPluginWrap fucntion : removedFunctions) {
            // Takes the elements already stored on each option and range configuration instead of
            // rendering again, so the same instances can be removed from the map.
            oldUiElementList.addAll(getUiElementsToRemove(fucntion));
        }
        UiControllerUtil.removeUiElementListFromMap(uiElementsMap, oldUiElementList);

        for (FunctionPluginWrap fucntion : removedFunctions) {
            Log.begin(TAG, fucntion.plugin.getClass().getSimpleName() + " detach");
            // Calls the plugin's own detach directly, not the wrapper's detach that deactive uses.
            fucntion.plugin.detach();
            Log.end(TAG, fucntion.plugin.getClass().getSimpleName() + " detach");
            configuration.remove(fucntion.plugin.getConfiguration());
        }

        loadedFunctions.removeAll(removedFunctions);
    }

    public boolean isVideo() {
        // Returns false until init has cached the mode configuration.
        return modeConfiguration == null ? false : ModeType.VIDEO_CAPTURE == modeConfiguration.modeType;
    }

    public void setOnItemChangeListener(Location location, MenuConfiguration.MenuConfigurationChangeListener itemListener) {
        itemChangeListeners.put(location, itemListener);
    }

    public ModeConfiguration getModeConfiguration() {
        return modeConfiguration;
    }

    /**
     * Rendering the function's configuration also registers the shared change listener on each
     * option and range in it.
     */
    private List<UiElement> getUiElements(FunctionPluginWrap functionPluginWrap) {
        List<UiElement> uiElementList = new ArrayList<>();
        Configuration pluginConfiguration = functionPluginWrap.plugin.getConfiguration();
        if (pluginConfiguration != null) {
            uiElementList.addAll(renderConfiguration(pluginConfiguration));
        }
        List<UiElement> elementList = functionPluginWrap.plugin.getUiElements();
        if (elementList != null) {
            uiElementList.addAll(elementList);
        }
        return uiElementList;
    }

    private List<UiElement> getUiElementsToRemove(FunctionPluginWrap functionPluginWrap) {
        List<UiElement> uiElementList = new ArrayList<>();
        Configuration pluginConfiguration = functionPluginWrap.plugin.getConfiguration();
        if (pluginConfiguration != null) {
            for (OptionConfiguration option : pluginConfiguration.getOptionConfigurations()) {
                if (option.getUiElement() != null) {
                    uiElementList.add(option.getUiElement());
                }
            }
            for (RangeConfiguration range : pluginConfiguration.getRangeConfigurations()) {
                if (range.getUiElement() != null) {
                    uiElementList.add(range.getUiElement());
                }
            }
        }
        List<UiElement> elementList = functionPluginWrap.plugin.getUiElements();
        if (elementList != null) {
            uiElementList.addAll(elementList);
        }
        return uiElementList;
    }

    /**
     * The order is the mode plugin's own elements, then its rendered configuration, then each
     * loaded function's rendered configuration and elements. All of them go into one list, which
     * is then split into a map by location.
     */
    private void initUiElements() {
        Log.begin(TAG, "initUiElements");
        List<UiElement> uiElementList = new ArrayList<>();
        Log.begin(TAG, "getUiElements");
        List<UiElement> pluginElements = plugin.getUiElements();
        Log.end(TAG, "getUiElements");
        if (pluginElements != null) {
            uiElementList.addAll(pluginElements);
        }
        Log.begin(TAG, "plugin.getConfiguration");
        Configuration pluginConfiguration = plugin.getConfiguration();
        if (pluginConfiguration != null) {
            List<UiElement> renderList = renderConfiguration(pluginConfiguration);
            uiElementList.addAll(renderList);
        }
        Log.end(TAG, "plugin.getConfiguration");
        for (FunctionPluginWrap functionPluginWrap : loadedFunctions) {
            uiElementList.addAll(getUiElements(functionPluginWrap));
        }
        uiElementsMap = UiControllerUtil.uiElementListToMap(uiElementList);
        Log.end(TAG, "initUiElements");
    }

    private TipConfiguration.HintContent getHintContent(Configuration configuration) {
        // Only the first tip that has hint content counts, so each plugin adds at most one hint.
        if (configuration != null) {
            for (TipConfiguration tip : configuration.getTipConfigurations()) {
                if (tip.getHintContent() != null) {
                    return tip.getHintContent();
                }
            }
        }
        return null;
    }

    /**
     * The mode plugin's hint comes first, then one from each loaded function in list order;
     * plugins with no hint are skipped.
     */
    public List<TipConfiguration.HintContent> getHintContents() {
        List<TipConfiguration.HintContent> hints = new ArrayList<>();
        TipConfiguration.HintContent hintContent = getHintContent(plugin.getConfiguration());
        if (hintContent != null) {
            hints.add(hintContent);
        }
        for (FunctionPluginWrap functionPluginWrap : loadedFunctions) {
            hintContent = getHintContent(functionPluginWrap.plugin.getConfiguration());
            if (hintContent != null) {
                hints.add(hintContent);
            }
        }
        return hints;
    }

    private List<UiElement> renderConfiguration(Configuration pluginConfiguration) {
        List<UiElement> uiElements = new ArrayList<>();
        // A new factory is built on each call from the environment's Bus and PlatformService.
        final RenderFactory renderFactory = new RenderFactory(cameraEnvironment.get(Bus.class), cameraEnvironment.get(PlatformService.class));

        for (OptionConfiguration option : pluginConfiguration.getOptionConfigurations()) {
            // The renderer is chosen by the option's location and type. A missing renderer, or a
            // render that returns null, adds no element.
            MenuConfigurationRender menuConfigurationRender = renderFactory.getMenuConfigurationRender(option.getLocation(), option.getType());
            if (menuConfigurationRender != null) {
                UiElement uiElement = menuConfigurationRender.render(getContext(), option);
                if (uiElement != null) {
                    uiElements.add(uiElement);
                }
            }
            // The shared listener is registered even when no element was rendered, so change
            // events still reach the location listener.
            option.addConfigurationChangeListener(totalItemsChangeListener);
        }

        for (RangeConfiguration range : pluginConfiguration.getRangeConfigurations()) {
            RangeConfigurationRender rangeConfigurationRender = renderFactory.getRangeConfigurationRender(range.getLocation(), range.getType());
            if (rangeConfigurationRender != null) {
                UiElement uiElement = rangeConfigurationRender.render(getContext(), range);
                if (uiElement != null) {
                    uiElements.add(uiElement);
                }
            }
            // Same as for options: a range with no renderer still passes its changes to the
            // listener for its location.
            range.addConfigurationChangeListener(totalItemsChangeListener);
        }
        return uiElements;
    }
}
