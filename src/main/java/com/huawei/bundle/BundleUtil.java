/*
 * Resolves the plugin directories: a private one under the app's files directory and one under
 * app-specific external storage, each with a named subfolder. Every getter creates missing folders
 * and returns the File even if creation fails.
 */
package com.huawei.bundle;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class BundleUtil {
    public static final File sdCard = Environment.getExternalStorageDirectory();

    public static File getBundlePath(Context context, String bundleName) {
        Log.d("BundleUtil", "getBundlePath");
        File pluginsDir = new File(getCameraPluginsPath(context), bundleName);
        // mkdirs also returns false when the folder already exists, so this log appears on every
        // later call and does not always mean failure.
        if (!pluginsDir.mkdirs()) {
            Log.e("BundleUtil", "Directory not created");
        }
        Log.d("BundleUtil", "plugin path  is " + pluginsDir.getPath());
        return pluginsDir;
    }

    public static File getCameraPluginsPath(Context context) {
        Log.d("BundleUtil", "getCameraPluginsPath");
        File cameraDir = new File(context.getFilesDir(), "cameraplugins");
        if (!cameraDir.mkdirs()) {
            Log.e("BundleUtil", "Directory not created");
        }
        return cameraDir;
    }

    public static File getExternalBundlePath(Context context, String bundleName) {
        Log.d("BundleUtil", "getExternalBundlePath");
        File pluginsDir = new File(context.getExternalFilesDir("cameraplugins"), bundleName);
        if (!pluginsDir.mkdirs()) {
            Log.e("BundleUtil", "Directory not created");
        }
        Log.d("BundleUtil", "external plugin path  is " + pluginsDir.getPath());
        return pluginsDir;
    }
}
