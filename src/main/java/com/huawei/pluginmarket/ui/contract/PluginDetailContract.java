package com.huawei.pluginmarket.ui.contract;

import com.huawei.pluginmarket.ui.BasePresenter;
import com.huawei.pluginmarket.ui.BaseView;

import java.util.List;

/**
 * Contract between the plugin detail view and its presenter.
 */
public interface PluginDetailContract {
    /**
     * The plugin detail screen.
     */
    interface PluginDetailView extends BaseView<PluginDetailPresenter> {
        /**
         * @return whether the view is attached and may be updated
         */
        boolean isActive();

        /**
         * Hides the download progress and cancel button.
         */
        void hideDownloadProgressView();

        /**
         * Shows the download progress and cancel button.
         */
        void showDownloadProgressView();

        /**
         * @param errorMessage text of the toast
         */
        void showErrorToast(String errorMessage);

        /**
         * @param progress percent downloaded
         */
        void updatePluginDownloadProgress(int progress);

        /**
         * @param pluginPictureList urls of the plugin's pictures
         */
        void updatePluginPictureUrlList(List<String> pluginPictureList);

        /**
         * @param statusString text of the button
         * @param status new status
         */
        void updatePluginStatus(String statusString, int status);
    }

    /**
     * The plugin detail presenter.
     */
    interface PluginDetailPresenter extends BasePresenter {
        /**
         * @param pluginFileDownloadUrl download url of the file being downloaded
         */
        void cancelLoadingPluginFile(String pluginFileDownloadUrl);

        /**
         * Listens to the download progress of one plugin.
         *
         * @param pluginModeName plugin mode name
         */
        void createProgressListener(String pluginModeName);

        /**
         * Downloads a plugin file.
         *
         * @param pluginFileDownloadUrl download url
         * @param pluginFileId plugin file id
         * @param version file version
         * @param key the file's digest from the server
         * @param pluginFileName file name
         * @param pluginModeName plugin mode name
         */
        void loadPluginFile(String pluginFileDownloadUrl, String pluginFileId, long version, String key,
                            String pluginFileName, String pluginModeName);

        /**
         * @param list picture ids, or local picture paths of a preset plugin
         */
        void loadPluginPictureList(List<String> list);

        /**
         * Releases the presenter's receivers.
         */
        void onDestory();

        /**
         * Shows or installs a preset plugin mode.
         *
         * @param pluginModeName plugin mode name
         * @param pluginFilePath preset plugin file, empty for a built-in mode
         */
        void showPluginMode(String pluginModeName, String pluginFilePath);
    }
}
