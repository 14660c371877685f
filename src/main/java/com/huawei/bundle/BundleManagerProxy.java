/*
 * Wraps BundleManager so bundle work runs off the caller's thread in a fixed order. Framework
 * start and installs run on a dedicated PluginInstallThread handler, refresh and uninstall run on
 * the main thread, and every job holds the shared object lock while it uses bundleManager. init
 * must come first, because bundleManager is null until then and any job that finds it null does
 * nothing. Plugin events come in through a local broadcast receiver registered in the constructor,
 * install results go back out as a local broadcast, and onDestory unregisters the receiver, ends
 * the worker looper and stops the framework.
 */
package com.huawei.bundle;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.bumptech.glide.R;
import com.huawei.camera2.plugin.PluginInstallReceiver;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.utils.Log;

import java.io.File;

public class BundleManagerProxy implements BundleController {
    /**
     * Created by init and cleared by onDestory; jobs check it while holding the lock.
     */
    private BundleManager bundleManager = null;
    private Context mContext;
    private LocalBroadcastManager mLocalBroadcastManager;
    private Handler mMainHandler = null;
    private PluginInstallReceiver mPluginInstallReceiver = null;
    private PluginManager mPluginManager;
    private Handler pluginInstallHandler = null;
    /**
     * Lock shared by worker-thread and main-thread jobs, so framework start, install, refresh and
     * uninstall never overlap.
     */
    private final Object object = new Object();

    public BundleManagerProxy(Context context) {
        this.mContext = context;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        HandlerThread handlerThread = new HandlerThread("PluginInstallThread");
        handlerThread.start();
        // The worker thread lives until onDestory quits its looper.
        this.pluginInstallHandler = new Handler(handlerThread.getLooper());
        this.mMainHandler = new Handler(Looper.getMainLooper());
        // Registered before init, so events can arrive before bundleManager exists.
        registerPluginInstallReceiver();
    }

    private void initOsgiPlugins() {
        Log.begin("BundleController", "initOsgiPlugins");
        if (this.bundleManager != null) {
            this.bundleManager.initAllBundles(this.mContext);
        }
        Log.end("BundleController", "initOsgiPlugins");
    }

    /**
     * Returns true only when a framework object exists and the extension points are set up; any
     * exception, including one from a null bundleManager, counts as failure.
     */
    private boolean launchOsgiFramework() {
        try {
            Log.begin("BundleController", "launchOsgiFramework");
            this.bundleManager.launchFramework();
            if (this.bundleManager.getFramework() == null) {
                Log.e("BundleController", "osgi framework is null");
                Log.end("BundleController", "launchOsgiFramework");
                return false;
            }
            // Trackers are opened before initOsgiPlugins installs bundles, so plugin services are
            // picked up as those bundles start.
            this.bundleManager.initExtensionPoints(this.mPluginManager);
            Log.end("BundleController", "launchOsgiFramework");
            return true;
        } catch (Exception ex) {
            Log.e("BundleController", "init bundleManager launchFramework, " + ex.getMessage());
            Log.end("BundleController", "launchOsgiFramework");
            return false;
        }
    }

    private void registerPluginInstallReceiver() {
        this.mPluginInstallReceiver = new PluginInstallReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.huawei.action_MODE_PLUGIN_ADD");
        filter.addAction("com.huawei.action_MODE_PLUGIN_INSTALL");
        filter.addAction("com.huawei.action_MODE_PLUGIN_UPDATE");
        filter.addAction("com.huawei.action_MODE_PLUGIN_REMOVE");
        filter.addAction("com.huawei.action_MODE_PLUGIN_DIRECTORY_REMOVE");
        this.mLocalBroadcastManager.registerReceiver(this.mPluginInstallReceiver, filter);
    }

    /**
     * Carries the mode name along with the result, so listeners can match the outcome to the mode
     * that asked for it.
     */
    private void sendPluginInstallResult(boolean result, String modeName) {
        Intent intent = new Intent("com.huawei.action_PLUGIN_INSTALL_RESULT");
        Bundle bundle = new Bundle();
        bundle.putBoolean("result", result);
        bundle.putString("modeName", modeName);
        intent.putExtras(bundle);
        this.mLocalBroadcastManager.sendBroadcast(intent);
    }

    public void init(boolean isStartupModeExitedInBuiltin, String startupMode, PluginManager pluginManager) {
        this.bundleManager = new BundleManager(isStartupModeExitedInBuiltin, startupMode, this.mContext);
        this.mPluginManager = pluginManager;
        // The worker looper runs jobs in order, so any install posted later waits until the
        // framework has started and the initial plugins are installed.
        this.pluginInstallHandler.post(new Runnable() {
            public void run() {
                synchronized (BundleManagerProxy.this.object) {
                    if (BundleManagerProxy.this.launchOsgiFramework()) {
                        BundleManagerProxy.this.initOsgiPlugins();
                    }
                }
            }
        });
    }

    @Override
    public boolean installPlugin(final String pluginFilePath, final String modeName) {
        // Returns true once the job is queued, not when the install succeeds; the outcome comes
        // later in the result broadcast.
        if (pluginFilePath == null) {
            return false;
        }
        Log.d("BundleController", "post message to work thread to install plugin");
        if (this.pluginInstallHandler == null) {
            return false;
        }
        this.pluginInstallHandler.post(new Runnable() {
            public void run() {
                synchronized (BundleManagerProxy.this.object) {
                    if (BundleManagerProxy.this.bundleManager != null) {
                        Log.d("BundleController", "installPlugin in work thread");
                        boolean result = BundleManagerProxy.this.bundleManager.installPlugin(pluginFilePath, modeName);
                        if (!result) {
                            // On failure a toast is shown and the plugin file is deleted, so it is
                            // not picked up again.
                            Toast.makeText(BundleManagerProxy.this.mContext, BundleManagerProxy.this.mContext.getString(R.string.toast_plugin_install_failed), 0).show();
                            File file = new File(pluginFilePath);
                            if (file.exists()) {
                                if (!file.delete()) {
                                    Log.e("BundleController", "intall plugin failed,failed to delete plugin file");
                                }
                            }
                        }
                        // Sent for both success and failure; nothing is sent when bundleManager is
                        // null.
                        BundleManagerProxy.this.sendPluginInstallResult(result, modeName);
                    }
                }
            }
        });
        return true;
    }

    public void onDestory() {
        if (this.mPluginInstallReceiver != null) {
            this.mLocalBroadcastManager.unregisterReceiver(this.mPluginInstallReceiver);
        }
        if (this.pluginInstallHandler != null) {
            // quitSafely lets jobs that are already due run before the worker thread ends.
            this.pluginInstallHandler.getLooper().quitSafely();
            this.pluginInstallHandler = null;
        }
        if (this.bundleManager != null) {
            this.bundleManager.quitFramework();
            this.bundleManager.onDestory();
            this.bundleManager = null;
        }
    }

    /**
     * Posts through the worker thread before the main thread, so the refresh runs only after
     * install jobs queued earlier have finished; it is skipped when no framework exists.
     */
    public void refreshOsiginPlugins() {
        if (this.mMainHandler == null) {
            return;
        }
        if (this.pluginInstallHandler == null) {
            return;
        }
        this.pluginInstallHandler.post(new Runnable() {
            public void run() {
                Log.d("BundleController", "post message to ui thread to refresh plugin");
                BundleManagerProxy.this.mMainHandler.post(new Runnable() {
                    public void run() {
                        Log.begin("BundleController", "refreshOsiginPlugins");
                        synchronized (BundleManagerProxy.this.object) {
                            if (BundleManagerProxy.this.bundleManager != null) {
                                if (BundleManagerProxy.this.bundleManager.getFramework() == null) {
                                    return;
                                }
                                BundleManagerProxy.this.bundleManager.refreshAllBundles(BundleManagerProxy.this.mContext);
                            }
                        }
                        Log.end("BundleController", "refreshOsiginPlugins");
                    }
                });
            }
        });
    }

    @Override
    public boolean showPlugin(String fileName) {
        if (this.bundleManager != null) {
            this.bundleManager.showPlugin(fileName);
        }
        if (this.mPluginManager != null) {
            this.mPluginManager.onPluginsLoaded();
        }
        return true;
    }

    @Override
    public boolean unInstallPlugin(final String pluginFileName) {
        // A null name or a missing main handler gives false; otherwise the uninstall is queued to
        // the main thread and true is returned at once.
        if (pluginFileName == null) {
            return false;
        }
        if (this.mMainHandler == null) {
            return false;
        }
        Log.d("BundleController", "post message to ui thread to uninstall plugin");
        this.mMainHandler.post(new Runnable() {
            public void run() {
                synchronized (BundleManagerProxy.this.object) {
                    if (BundleManagerProxy.this.bundleManager != null) {
                        if (BundleManagerProxy.this.bundleManager.getFramework() == null) {
                            return;
                        }
                        Log.d("BundleController", "unInstallPlugin in ui thread");
                        BundleManagerProxy.this.bundleManager.unInstallPlugin(pluginFileName);
                    }
                }
            }
        });
        return true;
    }
}
