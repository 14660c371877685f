/*
 * Loads a plugin file's resources apart from the host's own. createAssetManager makes a new
 * AssetManager and reflectively calls its addAssetPath method with the given path. createResources
 * wraps that manager in Resources that use the host context's display metrics and configuration.
 * Call createAssetManager first and pass its result to createResources only if it is non-null.
 */
package com.huawei.pluginmarket.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.huawei.camera2.utils.Log;

import java.lang.reflect.Method;

/**
 * Plugin package manager.
 */
public class PluginPackageManager {
    private static final String TAG = PluginPackageManager.class.getSimpleName();

    private Context mContext;

    public PluginPackageManager(Context context) {
        this.mContext = context;
    }

    /**
     * Create asset manager.
     * @param assetPath the path of asset resource
     * @return manager assetmanager
     */
    public AssetManager createAssetManager(String assetPath) {
        String methodName = "addAssetPath";
        try {
            // Class.newInstance invokes the no-argument constructor reflectively, and any
            // exception it throws goes to the catch blocks below.
            AssetManager assetManager = AssetManager.class.newInstance();
            Method method = assetManager.getClass().getMethod(methodName,
                    String.class);
            // The method's return value is ignored, so a path that cannot be added is not detected
            // here.
            method.invoke(assetManager, assetPath);
            return assetManager;
        } catch (RuntimeException e) {
            Log.e(TAG, "createAssetManager RuntimeException." + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.e(TAG, "createAssetManager Exception." + e.getMessage());
            return null;
        }
    }

    /**
     * Create resources.
     * @param am assetManager
     * @return resource
     */
    public Resources createResources(AssetManager am) {
        Resources currentResources = this.mContext.getResources();
        // The plugin's resources get the host's current screen density and configuration, so
        // plugin resources resolve their qualifiers as the host's do.
        return new Resources(am, currentResources.getDisplayMetrics(),
                currentResources.getConfiguration());
    }
}
