/*
 * Presents the plugin market list, sitting between a PluginListView and a PluginInfoModel. It
 * loads plugin information (online, local or preset, picked by zone and connectivity) and
 * downloads plugin and resource files. Install and show requests go out as local broadcasts, and
 * install outcomes come back through a local receiver. The constructor registers both receivers
 * and a progress listener, so onDestory must be called to unregister the two receivers. Each
 * per-plugin status is keyed by mode name and passed to the view as an integer code.
 */
package com.huawei.pluginmarket.presenter.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.widget.Toast;

import com.bumptech.glide.R;
import com.huawei.pluginmarket.model.OnCancelLoadPluginFileListener;
import com.huawei.pluginmarket.model.OnLoadPluginDataListener;
import com.huawei.pluginmarket.model.PluginInfo;
import com.huawei.pluginmarket.model.PluginInfoModel;
import com.huawei.pluginmarket.model.ProgressListener;
import com.huawei.pluginmarket.model.network.OnDownloadPluginFileListener;
import com.huawei.pluginmarket.model.network.OnDownloadPluginResFileListener;
import com.huawei.pluginmarket.ui.contract.PluginListContract.PluginListPresenter;
import com.huawei.pluginmarket.ui.contract.PluginListContract.PluginListView;
import com.huawei.pluginmarket.util.ImageCacheConfiguration;
import com.huawei.pluginmarket.util.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PluginListPresenterImpl implements PluginListPresenter {
    /**
     * Picks the data source in startRetrievingData: when false, only the preset list is loaded and
     * the network is never consulted.
     */
    private boolean isChinaZone;
    private Context mContext;
    /**
     * Shared by all three list-loading paths, so list results always reach the view through the
     * same handling.
     */
    private final OnLoadPluginDataListener mListener = new OnLoadPluginDataListener() {

        public void onLoadComplete(List<PluginInfo> pluginInfos) {
            // Drops results that arrive after the view is no longer active, so a slow load cannot
            // touch a torn-down view.
            if (!mPluginListView.isActive()) {
                return;
            }
            mPluginListView.setLoading(false);
            // For a non-empty list, connectivity at completion time picks updatePluginList or
            // showPluginList; the choice is not the one made when loading started.
            if (pluginInfos != null && pluginInfos.size() > 0) {
                if (NetworkUtil.isNetworkAvaliable(mContext)) {
                    mPluginListView.updatePluginList(pluginInfos);
                } else {
                    mPluginListView.showPluginList(pluginInfos);
                }
            } else if (pluginInfos == null || pluginInfos.size() == 0) {
                // Null and empty lists both show the empty view and hide the progress bar.
                mPluginListView.showEmptyView(mContext.getString(R.string.empty_data));
                mPluginListView.showProgressBar(false);
            } else {
                mPluginListView.showEmptyView(mContext.getString(R.string.empty_data));
            }
        }

        // Unlike onLoadComplete, this does not call setLoading(false), so the loading flag set in
        // startRetrievingData stays on after an error.
        public void onLoadError() {
            if (mPluginListView.isActive()) {
                mPluginListView.showErrorToast(mContext.getString(R.string.empty_data));
            }
        }
    };
    private LocalBroadcastManager mLocalBroadcastManager;
    private ConnectionChangeReceiver mNetworkChangeReceiver;
    private PluginInfoModel mPluginInfoModel;
    private PluginListView mPluginListView;
    /**
     * Registered once with the model, so it receives progress for every download and relies on the
     * mode name to address the right list entry.
     */
    private PluginFileProgressListener mPluingFileProgressListener;
    private PluginInstallResultReceiver mReceiver;

    public PluginListPresenterImpl(Context context, PluginListView pluginListView,
            PluginInfoModel pluginInfoModel, boolean isChinaZone) {
        this.isChinaZone = true;
        this.mContext = context;
        this.mPluginInfoModel = pluginInfoModel;
        this.mPluginListView = pluginListView;
        // The view gets its presenter reference before any receiver is registered, so it can call
        // back into the presenter right away.
        this.mPluginListView.setPresenter(this);
        this.mLocalBroadcastManager = LocalBroadcastManager.getInstance(this.mContext);
        this.isChinaZone = isChinaZone;
        this.mReceiver = new PluginInstallResultReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.huawei.action_PLUGIN_INSTALL_RESULT");
        // Install results come back on LocalBroadcastManager and must be unregistered through the
        // same manager.
        this.mLocalBroadcastManager.registerReceiver(this.mReceiver, intentFilter);
        this.mNetworkChangeReceiver = new ConnectionChangeReceiver();
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter2.addAction("android.net.wifi.RSSI_CHANGED");
        // Connectivity broadcasts are system-wide, so this receiver is registered on the Context,
        // and onDestory must unregister it there.
        this.mContext.registerReceiver(this.mNetworkChangeReceiver, filter2);
        this.mPluingFileProgressListener = new PluginFileProgressListener();
        this.mPluginInfoModel.addProgressListener(this.mPluingFileProgressListener);
    }

    /**
     * Fire-and-forget: nothing waits for the install here; the resulting status change comes later
     * through PluginInstallResultReceiver.
     */
    private void startInstallPluginMode(String pluginFilePath, String modeName) {
        Log.d("PluginInfoPresenter", "plugin file install path " + pluginFilePath);
        Intent intent = new Intent("com.huawei.action_MODE_PLUGIN_INSTALL");
        Bundle bundle = new Bundle();
        bundle.putString("modePluginFilePath", pluginFilePath);
        bundle.putString("modeName", modeName);
        intent.putExtras(bundle);
        this.mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when a mode has no file to install and only needs to be added for display.
     */
    private void startShowPluginMode(String modeName) {
        Log.d("PluginInfoPresenter", "show mode :" + modeName);
        Intent intent = new Intent("com.huawei.action_MODE_PLUGIN_ADD");
        Bundle bundle = new Bundle();
        bundle.putString("modeName", modeName);
        intent.putExtras(bundle);
        this.mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only the success callback is handled; on success the entry's progress and status are both
     * reset to 0.
     */
    public void cancelLoadingPluginFile(String pluginFileId, String modeName) {
        this.mPluginInfoModel.cancelLoadingPluginFile(pluginFileId, new OnCancelLoadPluginFileListener() {
            public void onSuccess() {
                Log.d("PluginInfoPresenter", "cancle download plugin file success");
                mPluginListView.updatePluginDownloadProgress(modeName, 0);
                mPluginListView.updatePluginStatus(modeName, 0);
            }
        });
    }

    public void installPluginMode(String pluginFilePath, String modeName) {
        Log.d("PluginInfoPresenter", "installPluginMode");
        // With no file path there is nothing to install, so the entry drops back to status 0
        // instead of broadcasting.
        if (TextUtils.isEmpty(pluginFilePath)) {
            this.mPluginListView.updatePluginStatus(modeName, 0);
        } else {
            startInstallPluginMode(pluginFilePath, modeName);
        }
    }

    /**
     * Does nothing but show a toast when offline. Otherwise it marks the entry with status 5 and
     * ensures a temp file exists before handing the download to the model.
     */
    public void loadPluginFile(String sign, String pluginFileId, long size, String downloadUrl, String pluginVersion, String modeName) {
        if (NetworkUtil.isNetworkAvaliable(this.mContext)) {
            Log.d("PluginInfoPresenter", "pluginFileId is " + pluginFileId);
            this.mPluginListView.updatePluginStatus(modeName, 5);
            // The temp file is named from the version, e.g. version "2.1" gives "2.1.tempplugin"
            // in the plugin install location.
            File downloadTempFile = new File(ImageCacheConfiguration.getPluginInstallLocation(this.mContext), pluginVersion + ".tempplugin");
            if (!downloadTempFile.exists()) {
                try {
                    if (!downloadTempFile.createNewFile()) {
                        // A failed or throwing creation is only logged; the download below still
                        // starts.
                        Log.w("PluginInfoPresenter", "create temp plugin files failed");
                    }
                } catch (IOException e) {
                    Log.e("PluginInfoPresenter", "create temp plugin files exception:" + e.getMessage());
                }
            }
            // A new listener per download carries this request's mode name and file id into the
            // callbacks.
            this.mPluginInfoModel.loadPluginFile(sign, size, downloadUrl, pluginVersion, new PluginFileDownloadListener(modeName, pluginFileId), modeName);
        } else {
            // The literal 0 is Toast.LENGTH_SHORT; the entry's status is left unchanged.
            Toast.makeText(this.mContext, this.mContext.getString(R.string.network_not_avaliable), 0).show();
        }
    }

    /**
     * Downloads the resource file only when online, the plugin names a resource, and that file is
     * not already in the resource directory.
     */
    public void loadPluginResFile(PluginInfo pluginInfo) {
        if (!NetworkUtil.isNetworkAvaliable(this.mContext)) {
            return;
        }
        // Skip the download when there is no resource file or it is already present locally
        if (pluginInfo.pluginResName == null
                || new File(ImageCacheConfiguration.getPluginResDirectory(this.mContext), pluginInfo.pluginResName).exists()) {
            return;
        }
        // Captured so the async callback can address the right list entry.
        final String modeName = pluginInfo.name;
        this.mPluginInfoModel.loadPluginResFile(pluginInfo, new OnDownloadPluginResFileListener() {
            public void onFail() {
                Log.e("PluginInfoPresenter", "load plugin res file failed");
            }

            // The model hands back a description map, which goes to the view under this mode name.
            public void onSuccess(ArrayMap<String, String> resDescription) {
                mPluginListView.updatePluginDescription(modeName, resDescription);
            }
        });
    }

    /**
     * Both receivers are unregistered; calling this twice makes Context.unregisterReceiver throw
     * IllegalArgumentException.
     */
    public void onDestory() {
        this.mLocalBroadcastManager.unregisterReceiver(this.mReceiver);
        this.mContext.unregisterReceiver(this.mNetworkChangeReceiver);
    }

    public void openPluginDetail(PluginInfo pluginInfo, int position) {
        this.mPluginListView.showPluginDetailView(pluginInfo, position);
    }

    /**
     * Asks the model to copy this version's plugin file into the install directory. With no file,
     * the mode is shown directly and the entry goes straight to status 7; otherwise an install is
     * broadcast and the status waits for the result broadcast.
     */
    public void showPluginMode(String modeName, String pluginVersion) {
        Log.d("PluginInfoPresenter", "showPluginMode");
        String pluginFilePath = this.mPluginInfoModel.copyPluginFileToInstallDirectoy(pluginVersion);
        if (TextUtils.isEmpty(pluginFilePath)) {
            Log.d("PluginInfoPresenter", "preset plugin mode has no installing file");
            startShowPluginMode(modeName);
            this.mPluginListView.updatePluginStatus(modeName, 7);
            return;
        }
        Log.d("PluginInfoPresenter", "preset plugin mode has installing file");
        startInstallPluginMode(pluginFilePath, modeName);
    }

    public void startRetrievingData() {
        // Set before any branch so every path starts in the loading state; onLoadComplete clears
        // it.
        this.mPluginListView.setLoading(true);
        if (this.isChinaZone) {
            if (NetworkUtil.isNetworkAvaliable(this.mContext)) {
                this.mPluginInfoModel.loadPluginInfoList(this.mListener);
            } else {
                this.mPluginInfoModel.loadLocalPluginInfoList(this.mListener);
            }
        } else {
            this.mPluginInfoModel.loadPresetPluginInfoList(this.mListener);
        }
    }

    /**
     * Registered for CONNECTIVITY_CHANGE and RSSI_CHANGED, but only connectivity broadcasts pass
     * the action check; RSSI broadcasts are just logged.
     */
    public class ConnectionChangeReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Log.d("PluginInfoPresenter", "network connection changed");
            boolean connected = false;
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // A null active network counts as disconnected, because connected stays false.
                NetworkInfo info = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
                if (info != null) {
                    connected = info.isConnected();
                }
                if (!connected) {
                    Log.w("PluginInfoPresenter", "network is not avaliable");
                    // On disconnect every pending plugin file download is dropped, while the toast
                    // appears only if the list is visible to the user.
                    PluginListPresenterImpl.this.mPluginInfoModel.clearAllLoadingPluginFileTask();
                    if (PluginListPresenterImpl.this.mPluginListView.isVisibleForUser()) {
                        Toast.makeText(PluginListPresenterImpl.this.mContext, PluginListPresenterImpl.this.mContext.getString(R.string.network_not_avaliable), 0).show();
                    }
                }
            }
        }
    }

    /**
     * One instance per loadPluginFile call, binding the download callbacks to the mode name and
     * file id of that request.
     */
    class PluginFileDownloadListener implements OnDownloadPluginFileListener {
        private String modeName;
        private String pluginFileId;

        public PluginFileDownloadListener(String modeName, String pluginFileId) {
            this.pluginFileId = pluginFileId;
            this.modeName = modeName;
        }

        /**
         * Resets progress and status to 0; the timeout toast is shown only when the failure was a
         * network timeout.
         */
        public void onFail(boolean networkTimeout) {
            if (PluginListPresenterImpl.this.mPluginListView.isActive()) {
                PluginListPresenterImpl.this.mPluginListView.updatePluginDownloadProgress(this.modeName, 0);
                PluginListPresenterImpl.this.mPluginListView.updatePluginStatus(this.modeName, 0);
                if (networkTimeout) {
                    PluginListPresenterImpl.this.mPluginListView.showErrorToast(PluginListPresenterImpl.this.mContext.getString(R.string.toast_network_connection_timeout));
                }
            }
        }

        /**
         * Sets status 2 and hands the path to installPluginMode, which resets to 0 if the path is
         * empty. The model is then told the file id. Unlike the failure paths, this one does not
         * check isActive.
         */
        public void onSuccess(String pluginFilePath) {
            PluginListPresenterImpl.this.mPluginListView.updatePluginStatus(this.modeName, 2);
            PluginListPresenterImpl.this.installPluginMode(pluginFilePath, this.modeName);
            PluginListPresenterImpl.this.mPluginInfoModel.updatePluginFileDownloads(this.pluginFileId);
        }

        /**
         * Resets the entry like onFail, but always shows the plugin_file_error toast.
         */
        public void onError() {
            if (PluginListPresenterImpl.this.mPluginListView.isActive()) {
                PluginListPresenterImpl.this.mPluginListView.updatePluginDownloadProgress(this.modeName, 0);
                PluginListPresenterImpl.this.mPluginListView.updatePluginStatus(this.modeName, 0);
                PluginListPresenterImpl.this.mPluginListView.showErrorToast(PluginListPresenterImpl.this.mContext.getString(R.string.plugin_file_error));
            }
        }
    }

    class PluginFileProgressListener implements ProgressListener {
        PluginFileProgressListener() {
        }

        public void update(String pluginModeName, long bytesRead, long contentLength, boolean done) {
            if (PluginListPresenterImpl.this.mPluginListView.isActive()) {
                // Percentage of bytes read, e.g. 512 of 2048 gives 100.0 × 512 / 2048 = 25. With
                // contentLength 0, the double division yields infinity or NaN, which the int cast
                // turns into Integer.MAX_VALUE or 0.
                PluginListPresenterImpl.this.mPluginListView.updatePluginDownloadProgress(pluginModeName, (int) (100.0 * bytesRead / contentLength));
            }
        }
    }

    class PluginInstallResultReceiver extends BroadcastReceiver {
        PluginInstallResultReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            // Also ignores results when the view is inactive, which mirrors the checks in the load
            // and download callbacks.
            if ("com.huawei.action_PLUGIN_INSTALL_RESULT".equals(intent.getAction()) && PluginListPresenterImpl.this.mPluginListView.isActive()) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String pluginModeName = bundle.getString("modeName");
                    // A missing "result" extra reads as false, so the entry falls back to status
                    // 0.
                    boolean result = bundle.getBoolean("result");
                    if (pluginModeName != null) {
                        // Progress is cleared for either outcome; success then sets status 7 and
                        // failure sets status 0.
                        PluginListPresenterImpl.this.mPluginListView.updatePluginDownloadProgress(pluginModeName, 0);
                        if (result) {
                            PluginListPresenterImpl.this.mPluginListView.updatePluginStatus(pluginModeName, 7);
                        } else {
                            PluginListPresenterImpl.this.mPluginListView.updatePluginStatus(pluginModeName, 0);
                        }
                    }
                }
            }
        }
    }
}
