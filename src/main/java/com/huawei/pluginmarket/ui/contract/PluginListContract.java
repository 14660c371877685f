package com.huawei.pluginmarket.ui.contract;

import android.util.ArrayMap;

import com.huawei.pluginmarket.model.PluginInfo;
import com.huawei.pluginmarket.ui.BasePresenter;
import com.huawei.pluginmarket.ui.BaseView;

import java.util.List;

/**
 * Contract between the plugin list view and its presenter.
 */
public interface PluginListContract {
    /**
     * The plugin list screen.
     */
    interface PluginListView extends BaseView<PluginListPresenter> {
        /**
         * @return whether the view is attached and may be updated
         */
        boolean isActive();

        /**
         * @param active whether a load is running
         */
        void setLoading(boolean active);

        /**
         * Replaces the list with one loaded while the network is up.
         *
         * @param pluginList plugins
         */
        void updatePluginList(List<PluginInfo> pluginList);

        /**
         * Shows a list loaded while the network is down.
         *
         * @param pluginList plugins
         */
        void showPluginList(List<PluginInfo> pluginList);

        /**
         * @param errorMessage text of the toast
         */
        void showErrorToast(String errorMessage);

        /**
         * @param emptyString text shown instead of the list
         */
        void showEmptyView(String emptyString);

        /**
         * Opens the detail page of a plugin.
         *
         * @param info plugin
         * @param position its row
         */
        void showPluginDetailView(PluginInfo info, int position);

        /**
         * @param active whether the progress bar shows
         */
        void showProgressBar(boolean active);

        /**
         * @param name plugin mode name
         * @param status new status
         */
        void updatePluginStatus(String name, int status);

        /**
         * @param pluginId plugin mode name
         * @param resource texts by their resource names
         */
        void updatePluginDescription(String pluginId, ArrayMap<String, String> resource);

        /**
         * @param name plugin mode name
         * @param progress percent downloaded
         */
        void updatePluginDownloadProgress(String name, int progress);
    }

    /**
     * The plugin list presenter.
     */
    interface PluginListPresenter extends BasePresenter {
        /**
         * Shows or installs a preset plugin mode.
         *
         * @param modeName plugin mode name
         * @param pluginFilePath preset plugin file, empty for a built-in mode
         */
        void showPluginMode(String modeName, String pluginFilePath);

        /**
         * @param pluginInfo plugin whose resource file is loaded
         */
        void loadPluginResFile(PluginInfo pluginInfo);

        /**
         * @param pluginInfo plugin to show
         * @param position its row
         */
        void openPluginDetail(PluginInfo pluginInfo, int position);

        /**
         * Downloads a plugin file.
         *
         * @param downloadUrl download url
         * @param pluginFileId plugin file id
         * @param version file version
         * @param key the file's digest from the server
         * @param pluginFileName file name
         * @param modeName plugin mode name
         */
        void loadPluginFile(String downloadUrl, String pluginFileId, long version, String key,
                            String pluginFileName, String modeName);

        /**
         * @param downloadUrl download url
         * @param modeName plugin mode name
         */
        void cancelLoadingPluginFile(String downloadUrl, String modeName);

        /**
         * Releases the presenter's receivers.
         */
        void onDestory();
    }
}
