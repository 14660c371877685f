/*
 * Keeps the list of loaded external camera plugins. It can look entries up by APK file name or by
 * bundle symbolic name and remove them by file name. It can also find entries whose APK no longer
 * exists in a plugin folder. Each method that reads or changes the list synchronizes on this
 * instance. filterNotExistPluginInfoList only reports missing entries and does not remove them;
 * the caller removes them with removePluginInfo and clears their stored data with clearPluginInfo.
 */
package com.huawei.camera2.plugin;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PluginUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.Bundle;

public class CameraExternalPluginInfoManagerImpl implements ICameraExternalPluginInfoManager {

    private List<CameraExternalPluginInfo> cameraPluginList = new CopyOnWriteArrayList<>();

    @Override
    public void addPluginInfo(CameraExternalPluginInfo pluginInfo) {
        synchronized (this) {
            // CameraExternalPluginInfo does not override equals, so contains only finds the same
            // object. Two separate infos with one file name can both be stored.
            if (pluginInfo == null || cameraPluginList.contains(pluginInfo)) {
                return;
            }
            cameraPluginList.add(pluginInfo);
        }
    }

    @Override
    public CameraExternalPluginInfo getPluginInfo(String pluginFileName) {
        synchronized (this) {
            int size = cameraPluginList.size();
            for (int i = 0; i < size; i++) {
                CameraExternalPluginInfo info = cameraPluginList.get(i);
                // Returns the first entry whose non-empty file name equals the argument. A null
                // argument never matches, so the method then returns null.
                if (!TextUtils.isEmpty(info.getPluginFileName()) && info.getPluginFileName().equals(pluginFileName)) {
                    return info;
                }
            }
        }
        return null;
    }

    @Override
    public void removePluginInfo(String pluginFileName) {
        synchronized (this) {
            // A null or empty name can never match a stored entry, since entries with empty names
            // are skipped, so the scan is not run.
            if (TextUtils.isEmpty(pluginFileName)) {
                return;
            }

            int size = cameraPluginList.size();
            for (int i = 0; i < size; i++) {
                CameraExternalPluginInfo info = cameraPluginList.get(i);
                if (info != null
                        && !TextUtils.isEmpty(info.pluginFileName)
                        && info.pluginFileName.equals(pluginFileName)) {
                    // Only the first match is removed. The break is needed because size was cached
                    // before the loop and removing an entry shifts later indices down.
                    cameraPluginList.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * The folder is listed again on every call. A name counts only when it ends in .apk and equals
     * pluginFileName exactly.
     */
    private boolean findPlugin(String pluginPath, String pluginFileName) {
        boolean pluginExist = false;
        File pluginFile = new File(pluginPath);
        File[] apkFiles = pluginFile.listFiles();
        // listFiles returns null when the path is not a readable directory. The method then
        // returns false, so the caller treats every stored plugin as missing.
        if (apkFiles != null) {
            List<File> apkList = Arrays.asList(apkFiles);
            for (File apk : apkList) {
                if (apk.getName().endsWith(".apk")) {
                    if (apk.getName().equals(pluginFileName)) {
                        pluginExist = true;
                        break;
                    }
                }
            }
        } else {
            Log.d("CameraExternalPluginInfoManager", "can not get list files from plugin path.");
        }
        return pluginExist;
    }

    @Override
    public List<CameraExternalPluginInfo> filterNotExistPluginInfoList(String pluginPath) {
        synchronized (this) {
            Log.d("CameraExternalPluginInfoManager", "filter  not exist camera external plugin");
            Log.d("CameraExternalPluginInfoManager", "pluginPath is " + pluginPath);
            List<CameraExternalPluginInfo> notExistPluginList = new ArrayList<>();

            // A copy-on-write iterator walks a snapshot of the list, and the lock keeps other
            // methods of this class from changing it meanwhile.
            Iterator<CameraExternalPluginInfo> iterator = cameraPluginList.iterator();
            while (iterator.hasNext()) {
                CameraExternalPluginInfo pluginInfo = iterator.next();
                if (pluginInfo != null) {
                    String pluginFileName = pluginInfo.getPluginFileName();
                    Log.d("CameraExternalPluginInfoManager", "pluginFileName is " + pluginFileName);
                    // Each entry triggers a fresh listing of the folder. With 3 stored plugins,
                    // the folder is listed 3 times.
                    if (!findPlugin(pluginPath, pluginFileName)) {
                        Log.d("CameraExternalPluginInfoManager",
                                "pluginFileName " + pluginFileName + " has been removed");
                        notExistPluginList.add(pluginInfo);
                    }
                }
            }
            return notExistPluginList;
        }
    }

    @Override
    public void clearPluginInfo(Context context, CameraExternalPluginInfo pluginInfo) {
        // pluginInfo must not be null. This method does not lock, since it only reads the info's
        // bundle and does not touch the list.
        Bundle bundle = pluginInfo.getBundle();
        if (bundle != null) {
            String symbolicName = bundle.getSymbolicName();
            if (symbolicName != null) {
                // Stored plugin data is keyed by the bundle's symbolic name, so a bundle without
                // one has nothing cleared.
                PluginUtil.clearPluginData(context, symbolicName);
            }
        }
    }

    @Override
    public CameraExternalPluginInfo getPluginInfoBySymbolicName(String symbolicName) {
        synchronized (this) {
            int size = cameraPluginList.size();
            for (int i = 0; i < size; i++) {
                CameraExternalPluginInfo info = cameraPluginList.get(i);
                if (info != null) {
                    Bundle bundle = info.getBundle();
                    // Null bundles and null symbolic names are skipped, and the first bundle whose
                    // name matches is returned.
                    if (bundle != null
                            && bundle.getSymbolicName() != null
                            && bundle.getSymbolicName().equals(symbolicName)) {
                        return info;
                    }
                }
            }
        }
        return null;
    }
}
