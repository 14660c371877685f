/*
 * Contract for tracking external camera plugins: add entries, look them up by file name or bundle
 * symbolic name, remove them, find entries whose files are gone, and clear a plugin's stored data.
 */
package com.huawei.camera2.plugin;

import android.content.Context;

import java.util.List;

public interface ICameraExternalPluginInfoManager {

    void addPluginInfo(CameraExternalPluginInfo pluginInfo);

    CameraExternalPluginInfo getPluginInfo(String pluginFileName);

    CameraExternalPluginInfo getPluginInfoBySymbolicName(String symbolicName);

    void removePluginInfo(String pluginFileName);

    List<CameraExternalPluginInfo> filterNotExistPluginInfoList(String pluginLoadPath);

    void clearPluginInfo(Context context, CameraExternalPluginInfo pluginInfo);
}
