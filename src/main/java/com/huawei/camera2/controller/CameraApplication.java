/*
 * Process-wide Application. onCreate sets the cold-start flag and then initialises preferences,
 * AppUtil and the performance report in a fixed order. The plugin info calls are all forwarded to
 * one CameraExternalPluginInfoManagerImpl that lives as long as the process. Activities read and
 * clear the cold-start flag through getColdStartFlag and clearColdStartFlag.
 */
package com.huawei.camera2.controller;

import android.app.Application;
import android.content.Context;

import com.huawei.camera2.plugin.CameraExternalPluginInfo;
import com.huawei.camera2.plugin.CameraExternalPluginInfoManagerImpl;
import com.huawei.camera2.plugin.ICameraExternalPluginInfoManager;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CameraPerformanceRadar;
import com.huawei.camera2.utils.PreferencesUtil;

import java.util.List;

/**
 * The camera's Application. It initialises the app-wide utilities, keeps the cold-start flag until
 * the first preview frame clears it, and holds the external plugin infos for the whole process.
 */
public class CameraApplication extends Application implements ICameraExternalPluginInfoManager {
    /**
     * True from the process start until CameraActivity draws its first preview frame.
     */
    private boolean coldStartFlag;

    /**
     * Created with the Application object, so plugin infos outlive any activity and are shared by
     * all of them.
     */
    private ICameraExternalPluginInfoManager pluginInfoManager = new CameraExternalPluginInfoManagerImpl();

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity is created, so every activity sees the
        // flag already set.
        coldStartFlag = true;
        // AppUtil reads its cached screen info from the preferences, so they are opened first.
        PreferencesUtil.init(this);
        AppUtil.initialize(this);
        // Reported only after the utilities above are ready.
        CameraPerformanceRadar.reportCameraApplicationOnCreate();
    }

    public boolean getColdStartFlag() {
        return coldStartFlag;
    }

    /**
     * Only onCreate sets the flag, so once cleared it stays false until the process restarts.
     */
    public void clearColdStartFlag() {
        coldStartFlag = false;
    }

    /**
     * Each plugin call below is a plain pass-through; adding, finding, filtering and clearing
     * behave exactly as in the manager.
     */
    @Override
    public void addPluginInfo(CameraExternalPluginInfo pluginInfo) {
        pluginInfoManager.addPluginInfo(pluginInfo);
    }

    @Override
    public CameraExternalPluginInfo getPluginInfo(String pluginFileName) {
        return pluginInfoManager.getPluginInfo(pluginFileName);
    }

    @Override
    public CameraExternalPluginInfo getPluginInfoBySymbolicName(String symbolicName) {
        return pluginInfoManager.getPluginInfoBySymbolicName(symbolicName);
    }

    @Override
    public void removePluginInfo(String pluginFileName) {
        pluginInfoManager.removePluginInfo(pluginFileName);
    }

    @Override
    public List<CameraExternalPluginInfo> filterNotExistPluginInfoList(String pluginLoadPath) {
        return pluginInfoManager.filterNotExistPluginInfoList(pluginLoadPath);
    }

    @Override
    public void clearPluginInfo(Context context, CameraExternalPluginInfo pluginInfo) {
        pluginInfoManager.clearPluginInfo(context, pluginInfo);
    }
}
