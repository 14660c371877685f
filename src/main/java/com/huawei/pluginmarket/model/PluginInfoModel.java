/*
 * Defines the plugin market's data operations: loading remote, local and preset plugin lists,
 * downloading plugin and resource files, cancelling or clearing downloads, resolving picture URLs,
 * updating download counts and registering progress listeners. Results arrive through listener
 * callbacks, except copyPluginFileToInstallDirectoy, which returns a String.
 */
package com.huawei.pluginmarket.model;

import com.huawei.pluginmarket.model.network.OnDownloadPluginFileListener;
import com.huawei.pluginmarket.model.network.OnDownloadPluginResFileListener;

import java.util.List;

public interface PluginInfoModel {

    void loadPluginInfoList(OnLoadPluginDataListener pluginDataListener);

    void loadLocalPluginInfoList(OnLoadPluginDataListener pluginDataListener);

    void loadPresetPluginInfoList(OnLoadPluginDataListener pluginDataListener);

    void loadPluginFile(String pluginFileDirPath, long fileLength,
                        String fileKey, String pluginFileName,
                        OnDownloadPluginFileListener downloadPluginFileListener,
                        String pluginDownloadUrl);

    String copyPluginFileToInstallDirectoy(String sourceFilePath);

    void loadPluginResFile(PluginInfo PluginInfo,
                           OnDownloadPluginResFileListener listener);

    /**
     * Completion is reported through OnCancelLoadPluginFileListener, whose only callback is
     * onSuccess.
     */
    void cancelLoadingPluginFile(String downloadPluginFileUrl,
                                      final OnCancelLoadPluginFileListener listener);

    void clearAllLoadingPluginFileTask();

    void loadPictureList(List<String> pictureIdList,
                         OnLoadPluginPictureUrlListener listener);

    void updatePluginFileDownloads(String plugDownloadUrl);

    void addProgressListener(ProgressListener progressListener);
}
