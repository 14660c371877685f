/*
 * Handles package broadcasts and plugin-market broadcasts and passes them to a BundleController,
 * which installs, shows or uninstalls camera plugins. Package add and remove events are only acted
 * on for the two plugin package prefixes. For an added package, the APK path is looked up through
 * the PackageManager. A removed package is uninstalled, and its data is cleared unless the removal
 * is part of a replace. The custom mode-plugin actions carry a mode name, file path or file name
 * in their extras and hand it directly to the controller.
 */
package com.huawei.camera2.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.huawei.bundle.BundleController;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PluginUtil;

import java.io.File;
import java.util.List;

/**
 * Plugin install receiver.
 */
public class PluginInstallReceiver extends BroadcastReceiver {
    /**
     * Controller that gets every install, show and uninstall request; it is set once in the
     * constructor.
     */
    private BundleController mBundleController;
    /**
     * Whether the last handled package removal was part of a replace, read from EXTRA_REPLACING;
     * it decides whether plugin data is cleared after uninstalling.
     */
    private boolean isReplace = false;

    /**
     * Create new PluginInstallReceiver instance.
     * @param bundleController The bundle controller.
     */
    public PluginInstallReceiver(BundleController bundleController) {
        mBundleController = bundleController;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action are ignored before any logging or dispatch.
        if (null == action) {
            return;
        }

        Log.d("osgi NCAM_PluginInstallReceiver", " onReceive action is " + intent.getAction());
        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            String pkgName = intent.getDataString();
            if (null == pkgName) {
                return;
            }
            // Package broadcasts carry a data string of the form package:<name>, so keeping
            // everything after the first colon leaves the bare name. If there is no colon, indexOf
            // gives -1 and the whole string is kept.
            pkgName = pkgName.substring(pkgName.indexOf(":") + 1);
            if (pkgName.startsWith("com.huawei.camera2.function")
                    || pkgName.startsWith("com.huawei.camera2.mode")) {
                Log.d("osgi NCAM_PluginInstallReceiver", "Plugin Start " + pkgName);
                PackageManager packageManager = AppUtil.getApplicationContext().getPackageManager();
                List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
                // Scans installed packages for the first one whose name contains the added name
                // and whose APK file can be found. The break stops after that one, so only a
                // single install is requested, with an empty mode name.
                for (PackageInfo pkgInfo : packageInfoList) {
                    if (pkgInfo.packageName.contains(pkgName)) {
                        File file = PluginUtil.getAPKFileByPackageName(context, pkgInfo.packageName);
                        if (file != null) {
                            String apkFilePaht = file.getAbsolutePath();
                            mBundleController.installPlugin(apkFilePaht, "");
                            break;
                        }
                    }
                }
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            String pkgName = intent.getDataString();
            if (null == pkgName) {
                Log.e("osgi NCAM_PluginInstallReceiver", "packageName is null");
                return;
            }
            pkgName = pkgName.substring(pkgName.indexOf(":") + 1);
            if (pkgName.startsWith("com.huawei.camera2.function")
                    || pkgName.startsWith("com.huawei.camera2.mode")) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // EXTRA_REPLACING is true when the package is removed as part of an update. In
                    // that case the plugin is uninstalled but its data is kept for the version
                    // being reinstalled.
                    isReplace = extras.getBoolean(Intent.EXTRA_REPLACING);
                }
                Log.d("osgi NCAM_PluginInstallReceiver", "Plugin remove " + pkgName
                        + "  isReplace:" + (isReplace ? "true" : "false"));
                // Uninstall runs on every matching removal; the data clearing below runs only on a
                // real removal.
                mBundleController.unInstallPlugin(pkgName);
                if (!isReplace) {
                    PluginUtil.clearPluginData(context, pkgName);
                }
            }
        } else if (action.equals("com.huawei.action_MODE_PLUGIN_ADD")) {
            Log.d("osgi NCAM_PluginInstallReceiver", "add plugin mode in plugin market");
            Bundle bundle = intent.getExtras();
            if (null == bundle) {
                return;
            }
            String modeName = bundle.getString("modeName");
            // The mode name is passed exactly as read from the extras, which may be null if the
            // key is absent.
            mBundleController.showPlugin(modeName);
        } else if (action.equals("com.huawei.action_MODE_PLUGIN_INSTALL")) {
            Log.d("osgi NCAM_PluginInstallReceiver", "install plugin mode in plugin market");
            Bundle bundle = intent.getExtras();
            if (null == bundle) {
                return;
            }
            String apkFilePath = bundle.getString("modePluginFilePath");
            String modeName = bundle.getString("modeName");
            // The path from the extras is turned into an absolute path, then installed under the
            // given mode name.
            File file = new File(apkFilePath);
            mBundleController.installPlugin(file.getAbsolutePath(), modeName);
        } else if (action.equals("com.huawei.action_MODE_PLUGIN_REMOVE")) {
            Log.d("osgi NCAM_PluginInstallReceiver", "delete plugin file");
            Bundle bundle = intent.getExtras();
            if (null == bundle) {
                return;
            }
            String pluginFileName = bundle.getString("pluginFileName");
            // This branch uninstalls by the plugin file name from the extras, while the
            // package-removal branch passes a package name.
            mBundleController.unInstallPlugin(pluginFileName);
        } else if (action.equals("com.huawei.action_MODE_PLUGIN_DIRECTORY_REMOVE")) {
            // This action is only logged; no controller call is made.
            Log.d("osgi NCAM_PluginInstallReceiver", "plugin directory is deleted");
        }
    }
}
