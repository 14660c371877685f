/*
 * Drives the plugin detail screen: it downloads a plugin file through the model, passes progress
 * and status to the view, and requests installation by local broadcast. The constructor registers
 * two receivers, one on the local broadcast manager for install results and one on the context for
 * connectivity changes, and onDestory unregisters both. A download result arrives through
 * PluginFileDownloadListener. Its success path hands the file path to installPluginMode, which
 * sends the install broadcast, and the matching result broadcast then sets the final status.
 * Several callbacks first check the view's isActive so that an inactive screen is left untouched.
 */
package com.huawei.pluginmarket.presenter.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bumptech.glide.R;
import com.huawei.pluginmarket.model.OnCancelLoadPluginFileListener;
import com.huawei.pluginmarket.model.OnLoadPluginPictureUrlListener;
import com.huawei.pluginmarket.model.PluginInfoModel;
import com.huawei.pluginmarket.model.ProgressListener;
import com.huawei.pluginmarket.model.network.OnDownloadPluginFileListener;
import com.huawei.pluginmarket.ui.contract.PluginDetailContract.PluginDetailPresenter;
import com.huawei.pluginmarket.ui.contract.PluginDetailContract.PluginDetailView;
import com.huawei.pluginmarket.util.ImageCacheConfiguration;
import com.huawei.pluginmarket.util.LocalizeUtil;
import com.huawei.pluginmarket.util.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PluginDetailPresenterImpl implements PluginDetailPresenter {

    private static final String TAG = "PluginDetailPresenter";

    /**
     * Used for string resources, toasts and the registration of the connectivity receiver.
     */
    private Context mContext;

    private PluginDetailView mPluginDetailView;

    private PluginInfoModel mPluginInfoModel;

    /**
     * Kept as a field so onDestory can unregister the same instance that the constructor
     * registered.
     */
    private PluginInstallResultReceiver mReceiver;

    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Created lazily by createProgressListener; null means no listener has been added to the model
     * yet.
     */
    private ProgressListener mProgressListener = null;

    /**
     * Registered on the context rather than the local manager, because connectivity broadcasts
     * come from the system.
     */
    private ConnectionChangeReceiver mNetworkChangeReceiver;

    /**
     * Responds to lost connectivity by clearing every loading plugin file task in the model. It
     * shows a toast only when the view is visible to the user. RSSI broadcasts also reach it
     * through the registered filter, but the action check drops them.
     */
    public class ConnectionChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "network connection changed");
            String action = intent.getAction();
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                return;
            }
            ConnectivityManager connectMgr = (ConnectivityManager) context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
            // A null active network counts as disconnected; nothing happens while connected.
            boolean isConnected = (networkInfo != null)?networkInfo.isConnected():false;
            if (!isConnected) {
                Log.w(TAG, "network is not avaliable");

                // Clearing happens before the visibility check, so loading tasks stop even when
                // the screen is hidden.
                mPluginInfoModel.clearAllLoadingPluginFileTask();
                if (!mPluginDetailView.isVisibleForUser()) {
                    return;
                }
                Toast.makeText(mContext, mContext.getString(R.string.network_not_avaliable), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Registers both receivers at construction, so broadcasts can arrive before any other method
     * runs; onDestory must undo both registrations.
     */
    public PluginDetailPresenterImpl(Context context, PluginDetailView pluginDetailView, PluginInfoModel pluginInfoModel) {
        mContext = context;
        mPluginDetailView = pluginDetailView;
        mPluginInfoModel = pluginInfoModel;

        mPluginDetailView.setPresenter(this);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);

        mReceiver = new PluginInstallResultReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.huawei.action_PLUGIN_INSTALL_RESULT");
        // This receiver is on the local broadcast manager, so only in-process broadcasts with this
        // action reach it.
        mLocalBroadcastManager.registerReceiver(mReceiver, intentFilter);

        mNetworkChangeReceiver = new ConnectionChangeReceiver();
        IntentFilter intentNetworkChangeFilter = new IntentFilter();
        intentNetworkChangeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentNetworkChangeFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        mContext.registerReceiver(mNetworkChangeReceiver, intentNetworkChangeFilter);
    }

    /**
     * Sends a local broadcast asking for the mode plugin file to be installed.
     * @param modePluginFilePath
     */
    private void startInstallPluginMode(String modePluginFilePath, String pluginModeName) {
        Log.d(TAG, "modePluginFilePath is " + modePluginFilePath);

        // The bundle carries the file path, plus pluginModeName under the key modeName; any
        // receiver of this action has to read these keys.
        Intent intent = new Intent("com.huawei.action_MODE_PLUGIN_INSTALL");
        Bundle bundle = new Bundle();
        bundle.putString("modePluginFilePath", modePluginFilePath);
        bundle.putString("modeName", pluginModeName);
        intent.putExtras(bundle);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * show a preinstalled plugin mode to camera.
     * @param modeName
     */
    private void startShowPluginMode(String modeName) {
        Log.d(TAG, "show mode :" + modeName);
        // Unlike the install request, this broadcast carries only the mode name and no file path.
        Intent intent = new Intent("com.huawei.action_MODE_PLUGIN_ADD");
        Bundle bundle = new Bundle();
        bundle.putString("modeName", modeName);
        intent.putExtras(bundle);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the model to cancel the download of one file. On success it hides progress and restores
     * the download label with code 0, the same state the failure paths set. This runs without an
     * isActive check.
     */
    @Override
    public void cancelLoadingPluginFile(String pluginFileId) {
        mPluginInfoModel.cancelLoadingPluginFile(pluginFileId, new OnCancelLoadPluginFileListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "cancle download plugin file success");
                mPluginDetailView.hideDownloadProgressView();
                mPluginDetailView.updatePluginStatus(mContext.getString(R.string.plugin_status_download), 0);
            }
        });
    }

    /**
     * Keeps at most one progress listener per presenter: a later call with another mode name keeps
     * the first listener and its name.
     */
    @Override
    public void createProgressListener(String pluginModeName) {
        if(mProgressListener == null) {
            mProgressListener = new PluginFileDetailProgressListener(pluginModeName);
            mPluginInfoModel.addProgressListener(mProgressListener);
        }
    }

    /**
     * An empty or null path means there is nothing to install, so the status falls back to the
     * uninstalled label and no broadcast is sent.
     */
    public void installPluginMode(String modePluginFilePath, String pluginModeName) {
        Log.d(TAG, "installPluginMode");
        if(!TextUtils.isEmpty(modePluginFilePath)) {
            startInstallPluginMode(modePluginFilePath, pluginModeName);
        } else {
            mPluginDetailView.updatePluginStatus(mContext.getString(R.string.plugin_status_uninstalled), 0);
        }
    }

    /**
     * Starts a download only when the network is available; otherwise it only shows a toast. The
     * view is switched to progress mode before the request, after which PluginFileDownloadListener
     * and the progress listener take over. The model gets modeName for the file, while callbacks
     * are keyed by pluginModeName.
     */
    @Override
    public void loadPluginFile(String pluginFileDownloadUrl, String pluginFileId, long length, String version, String modeName, String pluginModeName) {
        if (!NetworkUtil.isNetworkAvaliable(mContext)) {
            Toast.makeText(mContext, mContext.getString(R.string.network_not_avaliable), 0).show();
            return;
        }
        Log.d(TAG, "pluginFileId is " + pluginFileId);
        mPluginDetailView.showDownloadProgressView();
        // Starts the status text at zero percent, formatted by LocalizeUtil, with code 5.
        mPluginDetailView.updatePluginStatus(LocalizeUtil.getPercentString(0.0),
                5);

        // Makes sure an empty file named modeName plus ".tempplugin" exists in the install
        // location. Both a false result and an IOException are only logged, and the download goes
        // ahead either way.
        File tempPluginFile = new File(ImageCacheConfiguration.getPluginInstallLocation(mContext),
                modeName + ".tempplugin");
        if (!tempPluginFile.exists()){
            try {
                boolean result = tempPluginFile.createNewFile();
                if (!result) {
                    Log.w(TAG, "create temp plugin files failed");
                }
            } catch (IOException e) {
                Log.e(TAG, "create temp plugin files exception:" + e.getMessage());
            }
        }

        // The listener keeps pluginFileId so that a successful download can report it to
        // updatePluginFileDownloads.
        mPluginInfoModel.loadPluginFile(pluginFileDownloadUrl, length, version, modeName, new PluginFileDownloadListener(pluginModeName, pluginFileId), pluginModeName);
    }

    @Override
    public void loadPluginPictureList(List<String> list) {
        // Pictures of preset plugins are local files and need no download.
        for (String pictureUrl : list) {
            // If any entry lies under the preset plugin directory, the whole list is shown as
            // given without network access, even entries outside that directory. An empty list
            // skips the loop and goes on to the model.
            if (pictureUrl.contains("/system/cameraplugins")) {
                if (!mPluginDetailView.isActive()) {
                    return;
                }
                mPluginDetailView.updatePluginPictureUrlList(list);
                // Returns after the first preset match, so the view is updated once.
                return;
            }
        }
        // Without a network the pictures are neither loaded nor logged, and the view keeps what it
        // had.
        if (!NetworkUtil.isNetworkAvaliable(mContext)) {
            return;
        }
        mPluginInfoModel.loadPictureList(list, new OnLoadPluginPictureUrlListener() {
            @Override
            public void onLoadComplete(List<String> urlList) {
                if(!mPluginDetailView.isActive()) {
                    return;
                }
                mPluginDetailView.updatePluginPictureUrlList(urlList);
            }

            @Override
            public void onLoadFailed(String errorMsg) {
                // A failure is only logged; the view is not touched.
                Log.e(TAG, "load plugin picture list failed,message is " + errorMsg);
            }
        });
    }

    @Override
    public void onDestory() {
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
        mContext.unregisterReceiver(mNetworkChangeReceiver);
    }

    @Override
    public void showPluginMode(String pluginModeName, String modeName) {
        Log.d(TAG, "installPluginMode");
        String modePluginFilePath = mPluginInfoModel.copyPluginFileToInstallDirectoy(modeName);
        if(!TextUtils.isEmpty(modePluginFilePath)) {
            Log.d(TAG, "preset plugin mode has installing file");
            startInstallPluginMode(modePluginFilePath, pluginModeName);
        } else {
            Log.d(TAG, "preset plugin mode has no installing file");
            startShowPluginMode(pluginModeName);
            mPluginDetailView.updatePluginStatus(mContext.getString(R.string.plugin_status_installed), 7);
        }
    }

    @Override
    public void startRetrievingData() {
        Log.d(TAG, "startRetrievingData");
    }

    /**
     * Completes the install flow. When the view is active and the broadcast has extras, it hides
     * progress and sets the installed label with code 7 if result is true, or the download label
     * with code 0 otherwise. Missing extras leave the view unchanged, and a missing result key
     * reads as false, the default of Bundle.getBoolean.
     */
    class PluginInstallResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.huawei.action_PLUGIN_INSTALL_RESULT".equals(intent.getAction())) {
                if (!mPluginDetailView.isActive()) {
                    return;
                }
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    boolean result = bundle.getBoolean("result");
                    mPluginDetailView.hideDownloadProgressView();
                    if (!result) {
                        mPluginDetailView.updatePluginStatus(mContext.getString(R.string.plugin_status_download), 0);
                        return;
                    }
                    mPluginDetailView.updatePluginStatus(mContext.getString(R.string.plugin_status_installed), 7);
                }
            }
        }
    }

    /**
     * Callback for download plugin file.
     */
    class PluginFileDownloadListener implements OnDownloadPluginFileListener {
        /**
         * Holds the pluginModeName that loadPluginFile passed in; installPluginMode receives it as
         * the mode name for the install broadcast.
         */
        private String modeName;

        /**
         * Reported to the model after a successful download so the download count can be updated.
         */
        private String pluginFileId;

        public PluginFileDownloadListener(String modeName, String pluginFileId) {
            this.modeName = modeName;
            this.pluginFileId = pluginFileId;
        }

        @Override
        public void onError() {
            if (!mPluginDetailView.isActive()) {
                return;
            }
            mPluginDetailView.hideDownloadProgressView();
            mPluginDetailView.updatePluginStatus(mContext.getString(R.string.plugin_status_download), 0);
            mPluginDetailView.showErrorToast(mContext.getString(R.string.plugin_file_error));
        }

        @Override
        public void onFail(boolean isTimeout) {
            if (!mPluginDetailView.isActive()) {
                return;
            }
            mPluginDetailView.hideDownloadProgressView();
            mPluginDetailView.updatePluginStatus(mContext.getString(R.string.plugin_status_download),
                    0);
            if(isTimeout) {
                mPluginDetailView.showErrorToast(mContext.getString(R.string.toast_network_connection_timeout));
            }
        }

        @Override
        public void onSuccess(String modePluginFilePath) {
            mPluginDetailView.hideDownloadProgressView();
            mPluginDetailView.updatePluginStatus(mContext.getString(R.string.plugin_status_installing), 2);
            installPluginMode(modePluginFilePath, modeName);
            // Called after the install request, even when the path was empty and nothing was
            // installed.
            mPluginInfoModel.updatePluginFileDownloads(pluginFileId);
        }
    }

    /**
     * Turns the model's byte counts into a whole percent for the view.
     */
    class PluginFileDetailProgressListener implements ProgressListener {
        private String pluginModeName;

        public PluginFileDetailProgressListener(String pluginModeName) {
            this.pluginModeName = pluginModeName;
        }

        @Override
        public void update(String pluginFileId, long bytesRead, long contentLength, boolean done) {
            // Only updates whose id equals the mode name given at creation are shown, so reports
            // for other downloads are ignored.
            if (!pluginModeName.equals(pluginFileId)) {
                return;
            }
            if (!mPluginDetailView.isActive()) {
                return;
            }
            // Multiplying by 100.0 first makes the division floating point; plain long division
            // would give 0 until the last byte. For example, 512 of 2048 bytes gives 25.0, which
            // is cast to 25. The done flag is not read.
            int progress = (int)(100.0 * bytesRead / contentLength);
            mPluginDetailView.updatePluginDownloadProgress(progress);
        }
    }
}
