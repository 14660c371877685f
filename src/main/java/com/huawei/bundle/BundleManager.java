/*
 * Runs an embedded Felix OSGi framework and manages camera plugin bundles packaged as .apk files.
 * launchFramework must run first: it builds the launch config from two export property files on
 * the class path and starts the framework. After that, initExtensionPoints sets up trackers that
 * hand ModePlugin and FunctionPlugin services to the PluginManager, and initAllBundles copies
 * preset and external plugin files into the private plugins directory and installs every .apk
 * there. Each installed bundle is recorded on the CameraApplication as a CameraExternalPluginInfo
 * keyed by file name, and id lookup, refresh and uninstall all go through that record. Once
 * onDestory clears the application reference, id lookups return -1 and no new records are kept.
 */
package com.huawei.bundle;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.huawei.camera2.api.plugin.FunctionPlugin;
import com.huawei.camera2.api.plugin.ModePlugin;
import com.huawei.camera2.controller.CameraApplication;
import com.huawei.camera2.plugin.CameraExternalPluginInfo;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.function.FuncExtensionPoint;
import com.huawei.camera2.plugin.mode.ModeExtensionPoint;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;

public class BundleManager implements BundleController {
    private CameraApplication cameraApplication;
    /**
     * Null until launchFramework runs and again after a successful quitFramework;
     * getBundleContext, stopBundle, unInstallBundle and the extension point setup all reach it
     * directly, so they expect it to be set.
     */
    private Framework framework;
    private boolean isStartupModeExitedInBuiltin;
    private String startupMode;

    public BundleManager(boolean isStartupModeExitedInBuiltin, String startupMode, Context context) {
        this.isStartupModeExitedInBuiltin = isStartupModeExitedInBuiltin;
        this.startupMode = startupMode;
        // The context passed in must be the CameraApplication instance, or this cast throws
        // ClassCastException.
        this.cameraApplication = (CameraApplication) context;
    }

    /**
     * The extra system packages value is the host export list followed by the dev kit list, so
     * bundles can import those packages from the app class path; if either file lacks the key, an
     * empty map is returned and the framework starts with its defaults.
     */
    private Map<String, String> createFrameworkConfig() {
        Map<String, String> configMap = new ArrayMap();
        Properties finalProps = new Properties();
        Properties hwCameraProps = loadExportProperties("assets/hwcamera_export.properties");
        Properties devKitProps = loadExportProperties("assets/devkit_export.properties");
        String pkgHwCamera = hwCameraProps.getProperty("org.osgi.framework.system.packages.extra");
        String pkgDevKit = devKitProps.getProperty("org.osgi.framework.system.packages.extra");
        // A missing list in either file gives no config at all, not a partial one.
        if (pkgHwCamera == null) {
            return configMap;
        }
        if (pkgDevKit == null) {
            return configMap;
        }
        // A comma is added only when the first list does not already end with one, so "a.b" with
        // "c.d" and "a.b," with "c.d" both give "a.b,c.d" with no empty entry.
        if (!pkgHwCamera.endsWith(",")) {
            finalProps.put("org.osgi.framework.system.packages.extra", pkgHwCamera + "," + pkgDevKit);
        } else {
            finalProps.put("org.osgi.framework.system.packages.extra", pkgHwCamera + pkgDevKit);
        }
        // The framework cache is wiped on its first init, so bundles from an earlier run are not
        // carried over and are installed again from the plugins directory.
        finalProps.put("org.osgi.framework.storage.clean", "onFirstInit");
        try {
            // The storage location is the temp directory, found by creating a throwaway temp file
            // and taking its parent; if that fails, the parent class loader setting is skipped
            // too, because both lines share one try.
            finalProps.put("org.osgi.framework.storage", File.createTempFile("osgi", "launcher").getParent());
            finalProps.put("org.osgi.framework.bundle.parent", "app");
        } catch (IOException ex) {
            Log.d("osgi", "creating storage", ex);
        }
        // Copied into the String map that the framework factory takes.
        for (String key : finalProps.stringPropertyNames()) {
            configMap.put(key, finalProps.getProperty(key));
        }
        return configMap;
    }

    // Action 0 copies the directory's plugin files to the install directory, action 1 installs them.
    private void filterPluginFileFromBundleDirectory(File bundleDirectory, int restoreBundlesOnLaunch) {
        // listFiles returns null when the path is not a readable directory.
        File[] pluginlists = bundleDirectory.listFiles();
        if (pluginlists == null) {
            return;
        }
        List<File> filelist = Arrays.asList(pluginlists);
        if (filelist.size() == 0) {
            return;
        }
        for (File pluginFile : filelist) {
            // Leftover .tempplugin files are deleted whatever the action; files with other endings
            // are left alone.
            if (pluginFile.getName().endsWith(".tempplugin")) {
                if (pluginFile.delete()) {
                    Log.d("BundleManager", "delete temp file");
                }
            } else if (pluginFile.getName().endsWith(".apk")) {
                switch (restoreBundlesOnLaunch) {
                    case 0:
                        // The target is the same file name inside the private plugins directory;
                        // if a file of that name is already there, nothing is copied and the
                        // source is kept.
                        File bundleFile = new File(BundleUtil.getBundlePath(AppUtil.getApplicationContext(), "plugins").getPath(), pluginFile.getName());
                        Log.i("BundleManager", "bundleFile is " + bundleFile.getPath());
                        if (!bundleFile.exists()) {
                            String copyResult = FileUtil.copyFileToInstallDirectoy(bundleDirectory.getPath() + File.separator + pluginFile.getName(), BundleUtil.getBundlePath(AppUtil.getApplicationContext(), "plugins").getPath());
                            Log.i("BundleManager", "result is " + copyResult);
                            // The source is deleted only when the copy reports a non-empty result,
                            // so a failed copy leaves the external file in place.
                            if (!TextUtils.isEmpty(copyResult) && pluginFile.delete()) {
                                Log.i("BundleManager", "delete complete");
                            }
                            break;
                        }
                        break;
                    case 1:
                        // Installs by full path, and installBundle takes the file name as the text
                        // after the plugins directory, so this action suits that directory only.
                        installBundle(bundleDirectory.getPath() + File.separator + pluginFile.getName());
                        break;
                    default:
                        Log.w("BundleManager", "invalid action");
                        break;
                }
            }
        }
    }

    private BundleContext getBundleContext() {
        return this.framework.getBundleContext();
    }

    /**
     * Snapshot of the bundle's id, location, Bundle-Name header, symbolic name and version; null
     * in, null out.
     */
    private BundleData getBundleData(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        BundleData bd = new BundleData();
        bd.id = bundle.getBundleId();
        bd.location = bundle.getLocation();
        bd.name = getBundleName(bundle);
        bd.symbolName = bundle.getSymbolicName();
        bd.version = bundle.getVersion().toString();
        return bd;
    }

    private String getBundleName(Bundle bundle) {
        if (bundle != null) {
            // Reads the Bundle-Name manifest header, which is null when the manifest has none.
            return (String) bundle.getHeaders().get("Bundle-Name");
        }
        return "";
    }

    /**
     * Creates the directory if needed, then installs and starts every .apk in it; an empty path
     * does nothing.
     */
    private void initBundlesWithPath(String bundlePath) {
        Log.d("BundleManager", "bundlePath is " + bundlePath);
        if (TextUtils.isEmpty(bundlePath)) {
            return;
        }
        File bundlesDir = new File(bundlePath);
        if (!bundlesDir.exists()) {
            boolean isMkDir = bundlesDir.mkdirs();
            Log.d("BundleManager", "bundle path file make dirs success = " + isMkDir);
        }
        filterPluginFileFromBundleDirectory(bundlesDir, 1);
    }

    /**
     * The order matters: preset mode plugins are copied in from the system folder on first entry,
     * external plugin files are moved in, and only then is the private directory scanned, so files
     * from both earlier steps are installed in this same pass.
     */
    private void initCoreBundles(Context context) {
        String modes = CustomConfigurationUtil.custModePosition();
        // Because of short-circuiting, isFirstEntryCamera runs, and writes its marker, only when a
        // custom mode list is set.
        if (!modes.equals("") && isFirstEntryCamera()) {
            // Each comma-separated name becomes a lower-case .apk file name, e.g. "Foo,Bar" copies
            // foo.apk and bar.apk; Locale.US keeps the lower-casing the same on every device
            // locale.
            String[] modearray = modes.split(",");
            int modelenth = modearray.length;
            String appFilePath = BundleUtil.getBundlePath(context, "plugins").getPath();
            for (int i = 0; i < modelenth; i++) {
                Log.d("BundleManager", "cust position for " + modearray[i]);
                FileUtil.copyFileToInstallDirectoy("/system/cameraplugins/apk/" + modearray[i].toLowerCase(Locale.US) + ".apk", appFilePath);
            }
        }
        File externalFilePath = BundleUtil.getExternalBundlePath(context, "plugins");
        File appFilePath2 = BundleUtil.getBundlePath(context, "plugins");
        moveExternalPluginFileToInstallDirectoy(externalFilePath, appFilePath2);
        initBundlesWithPath(appFilePath2.getPath());
    }

    private void initModeExtensionPoint(PluginManager pmgr) {
        if (this.framework.getBundleContext() == null) {
            return;
        }
        // open(true) tracks all ModePlugin services, including ones registered before the tracker
        // opened, and passes each one to ModeExtensionPoint.
        new ServiceTracker(this.framework.getBundleContext(), ModePlugin.class, new ModeExtensionPoint(pmgr)).open(true);
    }

    private void initParamExtensionPoint(PluginManager pmgr) {
        if (this.framework.getBundleContext() == null) {
            return;
        }
        // Same as the mode tracker, but for FunctionPlugin services routed to FuncExtensionPoint.
        new ServiceTracker(this.framework.getBundleContext(), FunctionPlugin.class, new FuncExtensionPoint(pmgr)).open(true);
    }

    /**
     * Returns true only on the first call: that call writes the done marker to the
     * persist_never_restore store, and every later call reads it back and returns false.
     */
    private boolean isFirstEntryCamera() {
        String valueStr = PreferencesUtil.readString("persist_never_restore", "first_entry_camera", null);
        if ("done".equals(valueStr)) {
            return false;
        }
        PreferencesUtil.writeString("persist_never_restore", "first_entry_camera", "done");
        return true;
    }

    /**
     * Does nothing unless both directories exist; after the copy, deleting the external directory
     * only works once it is empty, e.g. when every file in it was moved.
     */
    private void moveExternalPluginFileToInstallDirectoy(File externalFilePath, File appFilePath) {
        if (!externalFilePath.exists()) {
            return;
        }
        if (!appFilePath.exists()) {
            return;
        }
        filterPluginFileFromBundleDirectory(externalFilePath, 0);
        if (externalFilePath.delete()) {
            Log.i("BundleManager", "moveExternalPluginFileToInstallDirectoy complete");
        }
    }

    /**
     * Looks the file name up in the application's plugin records; -1 means there is no application
     * or no record.
     */
    public long getBundleId(String pluginFileName) throws StringException {
        if (this.cameraApplication == null) {
            return -1;
        }
        CameraExternalPluginInfo pluginInfo = this.cameraApplication.getPluginInfo(pluginFileName);
        if (pluginInfo == null) {
            return -1;
        }
        return getBundleData(pluginInfo.getBundle()).id;
    }

    public Framework getFramework() {
        return this.framework;
    }

    /**
     * Installs bundles at its end, so the framework must already be launched.
     */
    public void initAllBundles(Context context) {
        initCoreBundles(context);
    }

    public void initExtensionPoints(PluginManager pmgr) {
        initModeExtensionPoint(pmgr);
        initParamExtensionPoint(pmgr);
    }

    /**
     * Installs the file and starts the bundle at once, using the path as the bundle location.
     * Returns false when the framework or its context is missing, the file cannot be opened, or
     * install or start fails, and the stream is closed in finally either way.
     */
    public boolean installBundle(String pluginFilePath) {
        Log.d("osgi", "installing bundle " + pluginFilePath);
        InputStream bundleData = null;
        try {
            bundleData = new FileInputStream(pluginFilePath);
            if (this.framework == null) {
                return false;
            } else if (this.framework.getBundleContext() == null) {
                return false;
            } else {
                Bundle bundle = this.framework.getBundleContext().installBundle(pluginFilePath, bundleData);
                Log.d("osgi", "bundle " + pluginFilePath + " installed");
                bundle.start();
                // Expects the path to lie inside the private plugins directory, e.g.
                // ".../cameraplugins/plugins/foo.apk" gives foo.apk.
                String fileName = pluginFilePath.split(BundleUtil.getBundlePath(AppUtil.getApplicationContext(), "plugins").getPath() + "/")[1];
                Log.d("BundleManager", "install plugin,fileName is " + fileName);
                String symbolicName = bundle.getSymbolicName();
                Log.d("BundleManager", "bundle symbolicName is " + symbolicName);
                if (this.cameraApplication != null) {
                    // This record is what later lets getBundleId, refresh and uninstall find the
                    // bundle by its file name.
                    this.cameraApplication.addPluginInfo(new CameraExternalPluginInfo(fileName, pluginFilePath, bundle));
                }
                Log.d("osgi", "bundle " + pluginFilePath + " started");
                return true;
            }
        } catch (IOException | BundleException e) {
            Log.e("osgi", "install bundle failed", e);
            return false;
        } finally {
            if (bundleData != null) {
                try {
                    bundleData.close();
                } catch (IOException ioe) {
                    Log.e("osgi", ioe.toString());
                }
            }
        }
    }

    @Override
    public boolean installPlugin(String pluginFilePath, String modeName) {
        // The mode name plays no part in the install itself.
        return installBundle(pluginFilePath);
    }

    /**
     * Replaces any earlier framework instance; it must run before bundles are installed or
     * extension points are set up.
     */
    public void launchFramework() {
        Log.d("osgi", "finding framework factory");
        this.framework = new FrameworkFactory().newFramework(createFrameworkConfig());
        try {
            Log.d("osgi", "framework starting");
            this.framework.start();
            Log.d("osgi", "framework started");
        } catch (BundleException e) {
            Log.d("osgi", "framework start failed", e);
        }
    }

    /**
     * Resolves the path through this class's class loader. An empty Properties is returned when
     * the loader or resource is missing or loading fails, which makes createFrameworkConfig fall
     * back to an empty config.
     */
    public Properties loadExportProperties(String path) {
        ClassLoader classLoader = BundleManager.class.getClassLoader();
        URL exportURL = null;
        InputStream exportStream = null;
        if (classLoader != null) {
            exportURL = classLoader.getResource(path);
            Log.d("BundleManager", "loadExportProperties propURL = " + exportURL);
        }
        Properties exportProperties = new Properties();
        if (exportURL == null) {
            return exportProperties;
        }
        try {
            exportStream = exportURL.openConnection().getInputStream();
            exportProperties.load(exportStream);
            // Closed here on success and in the catch on failure.
            exportStream.close();
        } catch (Exception ex) {
            if (exportStream != null) {
                try {
                    exportStream.close();
                } catch (IOException ee) {
                }
            }
            Log.e("BundleManager", "Unable to load export configuration properties.", ex);
        }
        return exportProperties;
    }

    public void onDestory() {
        this.cameraApplication = null;
    }

    /**
     * The field is cleared only after a successful stop; if stop throws, the reference is kept.
     */
    public void quitFramework() {
        Log.d("osgi", "quitFramework");
        try {
            if (this.framework != null) {
                this.framework.stop();
                this.framework = null;
            }
        } catch (BundleException e) {
            Log.d("osgi", "framework stop failed", e);
        }
    }

    /**
     * Takes the records the application filters against the plugins directory path; for each one
     * it clears the record, then stops and uninstalls its bundle. Nothing happens without an
     * application or when the list is null or empty.
     */
    public void refreshAllBundles(Context context) {
        if (this.cameraApplication == null) {
            return;
        }
        File appFilePath = BundleUtil.getBundlePath(context, "plugins");
        List<CameraExternalPluginInfo> pluginInfoList = this.cameraApplication.filterNotExistPluginInfoList(appFilePath.getPath());
        if (pluginInfoList == null || pluginInfoList.size() == 0) {
            return;
        }
        for (CameraExternalPluginInfo pluginInfo : pluginInfoList) {
            if (pluginInfo != null) {
                this.cameraApplication.clearPluginInfo(context, pluginInfo);
                String pluginFileName = pluginInfo.getPluginFileName();
                Log.d("BundleManager", "uninstall plugin, pluginFileName is " + pluginFileName);
                unInstallPlugin(pluginFileName);
            }
        }
    }

    @Override
    public boolean showPlugin(String pluginFileName) {
        // Only stores the file name as visible in persistent preferences and always returns true;
        // nothing is loaded here.
        PreferencesUtil.writeString("persist_never_restore", pluginFileName, "visible");
        return true;
    }

    /**
     * A bundle id with no bundle is ignored; a stop failure is rethrown as StringException
     * carrying the id.
     */
    public void stopBundle(long bundleId) throws StringException {
        try {
            Log.d("BundleManager", "bundleId is " + bundleId);
            Bundle extBundle = getBundleContext().getBundle(bundleId);
            if (extBundle != null) {
                Log.d("BundleManager", "bundle is not null");
                extBundle.stop();
            }
        } catch (BundleException e) {
            throw new StringException("Error occur when stop bundle id = " + bundleId);
        }
    }

    public boolean unInstallBundle(String pluginFileName) {
        try {
            // Finds the bundle through the record's id and uninstalls it, then drops the record.
            Bundle extBundle = getBundleContext().getBundle(getBundleId(pluginFileName));
            if (extBundle != null) {
                extBundle.uninstall();
            }
            if (this.cameraApplication != null) {
                this.cameraApplication.removePluginInfo(pluginFileName);
            }
            return true;
        } catch (StringException e) {
            Log.e("BundleManager", e.getMessage());
            return false;
        } catch (BundleException e) {
            throw new RuntimeException("Error occur when uninstallBundle " + pluginFileName);
        }
    }

    @Override
    public boolean unInstallPlugin(String pluginFileName) {
        try {
            // Stopping first is best effort: a failure is logged and the uninstall still runs.
            long bundleId = getBundleId(pluginFileName);
            Log.d("BundleManager", "stopBundle");
            stopBundle(bundleId);
        } catch (StringException e) {
            Log.e("BundleManager", "get bundle exception." + e.getMessage());
        }
        return unInstallBundle(pluginFileName);
    }
}
