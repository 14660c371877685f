/*
 * Static helpers for plugin data kept by a host context: a plugin's preference name is its OSGi
 * bundle's symbolic name, clearPluginData empties and then deletes the preference XML that
 * getPreferenceFileByName locates for a name, and getAPKFileByPackageName maps an installed
 * package to its APK file.
 */
package com.huawei.camera2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager.NameNotFoundException;

import java.io.File;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class PluginUtil {
    private static final String TAG = ("osgi NCAM_" + PluginUtil.class.getName());
    private static Map<String, Bundle> fileNameAndBundleMap = null;

    public static String generatePreferencesName(Context context, BundleContext bundleContext) {
        Log.begin(TAG, "generatePreferencesName");
        String name = bundleContext.getBundle().getSymbolicName();
        Log.end(TAG, "generatePreferencesName:" + name);
        return name;
    }

    public static void clearPluginData(Context mainContext, String name) {
        File prefFile = getPreferenceFileByName(mainContext, name);
        // Clearing through SharedPreferences before deleting empties the instance the context may
        // keep in memory as well; commit writes synchronously, and only after that is the file
        // removed.
        if (prefFile.exists()) {
            SharedPreferences settings = mainContext.getSharedPreferences(name, 0);
            if (settings != null) {
                Editor editor = settings.edit();
                editor.clear();
                editor.commit();
            }
            if (!prefFile.delete()) {
                Log.d(TAG, "delete xml failed");
            }
        }
    }

    /**
     * Returns null when the package is not installed, so callers must null-check.
     */
    public static File getAPKFileByPackageName(Context context, String packageNameToQuery) {
        try {
            return new File(context.getPackageManager().getApplicationInfo(packageNameToQuery, 0).sourceDir);
        } catch (NameNotFoundException e) {
            Log.e(TAG, "exception:name not found:" + packageNameToQuery + " exception:" + e.getMessage());
            return null;
        }
    }

    public static File getPreferenceFileByName(Context mainContext, String name) {
        return new File("/data/data/" + mainContext.getPackageName() + "/shared_prefs/" + name + ".xml");
    }
}
