/*
 * Implements PluginInfoModel by forwarding every call, with unchanged arguments and return values,
 * to the RemotePluginInfoModel supplied at construction. It adds no caching, checks or threading
 * of its own. When and on which thread listener callbacks fire, and what the calls do, depend
 * entirely on that remote model. A shared instance is available through getInstance, and the
 * public constructor also allows separate instances.
 */
package com.huawei.pluginmarket.model;

import android.content.Context;

import com.huawei.pluginmarket.model.network.OnDownloadPluginFileListener;
import com.huawei.pluginmarket.model.network.OnDownloadPluginResFileListener;
import com.huawei.pluginmarket.model.source.remote.RemotePluginInfoModel;

import java.util.List;

/**
 * PluginInfoModelImpl class.
 */
public class PluginInfoModelImpl implements PluginInfoModel {
    private Context mContext;

    private RemotePluginInfoModel mRemotePluginInfoModel;

    /**
     * volatile ensures a thread reading a non-null reference sees a fully constructed object.
     */
    private static volatile PluginInfoModelImpl mInstance = null;

    /**
     * Get the single instance.
     *
     * @param context context
     * @param model   remote PluginInfoModel
     * @return instance
     */
    public static PluginInfoModelImpl getInstance(Context context,
                                                  RemotePluginInfoModel model) {
        // The context and model are used only while no instance exists. Once one is stored, later
        // calls return it and ignore their arguments, even if they pass a different model.
        if (mInstance == null) {
            synchronized (PluginInfoModelImpl.class) {
                mInstance = new PluginInfoModelImpl(context, model);
            }
        }
        return mInstance;
    }

    /**
     * Direct construction creates an instance independent of the one held by getInstance.
     */
    public PluginInfoModelImpl(Context context,
                               RemotePluginInfoModel model) {
        this.mContext = context;
        this.mRemotePluginInfoModel = model;
    }

    @Override
    public void loadPluginInfoList(final OnLoadPluginDataListener
                                           pluginDataListener) {
        // The listener is handed over as is, so callbacks come straight from the remote model.
        mRemotePluginInfoModel.loadPluginInfoList(pluginDataListener);
    }

    @Override
    public void loadLocalPluginInfoList(final OnLoadPluginDataListener
                                                pluginDataListener) {
        mRemotePluginInfoModel.loadLocalPluginInfoList(pluginDataListener);
    }

    @Override
    public void loadPresetPluginInfoList(final OnLoadPluginDataListener
                                                 pluginDataListener) {
        mRemotePluginInfoModel.loadPresetPluginInfoList(pluginDataListener);
    }

    @Override
    public void loadPluginFile(String pluginFileDirPath, long fileLength,
                               String fileKey, String pluginFileName,
                               OnDownloadPluginFileListener
                                       downloadPluginFileListener,
                               String pluginDownloadUrl) {
        // All six arguments keep their order, including the URL that the remote model receives
        // last.
        mRemotePluginInfoModel.loadPluginFile(pluginFileDirPath, fileLength,
                fileKey, pluginFileName, downloadPluginFileListener, pluginDownloadUrl);
    }

    @Override
    public String copyPluginFileToInstallDirectoy(String sourceFilePath) {
        // Returns the remote model's path string unchanged, including any null or empty value it
        // produces.
        return mRemotePluginInfoModel.copyPluginFileToInstallDirectoy
                (sourceFilePath);
    }

    @Override
    public void loadPluginResFile(PluginInfo pluginInfo,
                                  OnDownloadPluginResFileListener listener) {
        mRemotePluginInfoModel.loadPluginResFile(pluginInfo, listener);
    }

    @Override
    public void cancelLoadingPluginFile(String downloadPluginFileUrl,
                                        final OnCancelLoadPluginFileListener
                                                listener) {
        // Any onSuccess callback comes from the remote model.
        mRemotePluginInfoModel.cancelLoadingPluginFile(downloadPluginFileUrl,
                listener);
    }

    @Override
    public void clearAllLoadingPluginFileTask() {
        mRemotePluginInfoModel.clearAllLoadingPluginFileTask();
    }

    @Override
    public void loadPictureList(List<String> pictureIdList,
                                OnLoadPluginPictureUrlListener listener) {
        mRemotePluginInfoModel.loadPictureList(pictureIdList, listener);
    }

    @Override
    public void updatePluginFileDownloads(String plugDownloadUrl) {
        mRemotePluginInfoModel.updatePluginFileDownloads(plugDownloadUrl);
    }

    @Override
    public void addProgressListener(ProgressListener progressListener) {
        // Registration is delegated, so progress updates reach the listener only through the
        // remote model.
        mRemotePluginInfoModel.addProgressListener(progressListener);
    }
}
