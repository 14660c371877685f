/*
 * Supplies the plugin market with its plugin lists and downloads. A remote catalogue is fetched
 * through ApiClient, joined with a second file-detail request, and merged with preset entries
 * parsed from bundled JSON assets. Plugin files and resource packages are downloaded, and a
 * downloaded plugin file can be copied into the install directory. A bound IPluginService, held in
 * a static field filled by the ServiceConnection, answers whether plugins are supported, installed
 * or visible and whether "dm" style applies. The result sets list filtering and the numeric status
 * codes. Progress updates fan out to observers registered through addProgressListener.
 */
package com.huawei.pluginmarket.model.source.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.huawei.camera2.utils.radar.CameraBusinessMonitor;
import com.huawei.pluginmarket.IPluginService;
import com.huawei.pluginmarket.model.OnCancelLoadPluginFileListener;
import com.huawei.pluginmarket.model.OnLoadPluginDataListener;
import com.huawei.pluginmarket.model.OnLoadPluginPictureUrlListener;
import com.huawei.pluginmarket.model.PluginDownloadManager;
import com.huawei.pluginmarket.model.PluginInfo;
import com.huawei.pluginmarket.model.PluginInfoModel;
import com.huawei.pluginmarket.model.PluginPackageManager;
import com.huawei.pluginmarket.model.ProgressListener;
import com.huawei.pluginmarket.model.data.FileDetail;
import com.huawei.pluginmarket.model.data.FileDetailWrapper;
import com.huawei.pluginmarket.model.data.Plugin;
import com.huawei.pluginmarket.model.data.PluginCollection;
import com.huawei.pluginmarket.model.data.PluginWrapper;
import com.huawei.pluginmarket.model.network.ApiClient;
import com.huawei.pluginmarket.model.network.OnDownloadPluginFileListener;
import com.huawei.pluginmarket.model.network.OnDownloadPluginResFileListener;
import com.huawei.pluginmarket.model.network.download.OnCancelDownloadListener;
import com.huawei.pluginmarket.model.network.download.OnDownloadListener;
import com.huawei.pluginmarket.model.network.file.OnGetFileDetailListener;
import com.huawei.pluginmarket.model.network.file.SingleParameter;
import com.huawei.pluginmarket.model.network.plugin.OnGetPluginDataListener;
import com.huawei.pluginmarket.util.ImageCacheConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okio.BufferedSink;
import okio.Okio;

/**
 * Clients normally obtain the shared instance through getInstance. The constructor is public,
 * though, and each direct construction binds the plugin service again.
 */
public class RemotePluginInfoModel implements PluginInfoModel {
    private static final String TAG = "RemotePluginInfoModel";

    /**
     * Copy-on-write list, so update can iterate while other threads add observers. Both adding and
     * notifying also hold the instance monitor.
     */
    CopyOnWriteArrayList<ProgressListener> mObservers = new CopyOnWriteArrayList<>();

    private Context mContext;
    private ApiClient apiClient;
    private Gson mGson;
    private PluginPackageManager mPluginPackageManager;
    /**
     * Static, so every instance shares one service proxy. It is null until onServiceConnected runs
     * and again after a disconnect, and each query method below checks it and falls back to false
     * or null.
     */
    private static IPluginService mPluginService = null;
    private ServiceConnection mConnection;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile RemotePluginInfoModel mInstance = null;

    private PluginDownloadManager mPluginDownloadManager;

    /**
     * Cached once on service connection and read by both getPluginInfoList variants to drop
     * entries of the wrong style. It stays false until the service connects and is not reset on
     * disconnect.
     */
    private boolean isDmSupport;

    /**
     * Double-checked locking creates at most one shared instance. Only the context passed on the
     * first call is kept, and contexts from later calls are ignored.
     */
    public static RemotePluginInfoModel getInstance(Context context) {
        if (mInstance == null) {
            synchronized (RemotePluginInfoModel.class) {
                if (mInstance == null) {
                    mInstance = new RemotePluginInfoModel(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * @param mContext mContext
     */
    public RemotePluginInfoModel(Context mContext) {

        // The connection object is built before bindPluginInfoService runs at the end of the
        // constructor, so bindService never receives a null connection.
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.d(TAG, "IPluginService is connect");
                mPluginService = IPluginService.Stub.asInterface(iBinder);
                // Must run after mPluginService is assigned: the static isDmSupport queries that
                // field and would return false while it is still null.
                isDmSupport = isDmSupport();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.e(TAG, "Service has unexpectedly disconnected");
                mPluginService = null;
            }
        };

        this.mContext = mContext;
        apiClient = new ApiClient("");
        mGson = new Gson();
        mPluginPackageManager = new PluginPackageManager(mContext);
        // Binding is asynchronous, so the service may still be null right after construction.
        // loadPresetPluginInfoListByConfiguration compensates by delaying once when that happens.
        bindPluginInfoService();
        // Tasks created in loadPluginFile are registered with this manager under their download
        // URL. cancelLoadingPluginFile and clearAllLoadingPluginFileTask remove them from it.
        mPluginDownloadManager = PluginDownloadManager.getInstance();
    }

    /**
     * Null observers are ignored. The contains check keeps one observer from being notified twice
     * per update.
     */
    @Override
    public void addProgressListener(ProgressListener observer) {
        synchronized (this) {
            if (observer != null && !mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }
    }

    /**
     * bind plugin info service
     */
    public void bindPluginInfoService() {

        // An explicit component name makes the bind target exactly this service in the camera
        // package rather than resolving an implicit intent.
        ComponentName componentName = new ComponentName("com.huawei.camera",
                "com.huawei.camera.controller.PluginInfoManagerService");
        Intent intent = new Intent();
        intent.setComponent(componentName);
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Cancelling happens in two stages. ApiClient first tries to cancel the request for this URL.
     * If that fails, the download task registered under the same URL by loadPluginFile is removed
     * on a pool thread. The listener hears onSuccess only when one of the two stages succeeds.
     * When the manager is missing or removal returns false, it gets no callback at all.
     */
    @Override
    public void cancelLoadingPluginFile(final String pluginFileDownloadUrl, final OnCancelLoadPluginFileListener listener) {
        Log.d(TAG, "cancel loading plugin file");
        apiClient.cancleDownloadRequest(pluginFileDownloadUrl, new OnCancelDownloadListener() {
            @Override
            public void onSuccess() {
                listener.onSuccess();
            }

            @Override
            public void onFail() {
                if (mPluginDownloadManager == null) {
                    return;
                }

                // Task removal runs off the callback thread, and its onSuccess therefore arrives
                // on a pool thread, not the thread that asked to cancel.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mPluginDownloadManager.removePluginDownloadTask(pluginFileDownloadUrl)) {
                            listener.onSuccess();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void clearAllLoadingPluginFileTask() {
        if (mPluginDownloadManager != null) {
            mPluginDownloadManager.cleanAllPluginDownloadTask();
        }
    }

    /**
     * Copies a finished temporary plugin file into the install directory under the same file name.
     * The caller must tell three results apart: null for an empty path or when the target file
     * cannot be created, "" when copying throws IOException, and the target path on success.
     */
    @Override
    public String copyPluginFileToInstallDirectoy(String tempPath) {
        Log.d(TAG, "plugin file path is " + tempPath);
        if (TextUtils.isEmpty(tempPath)) {
            return null;
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        File tempFile = new File(tempPath);
        File intallDirectory = ImageCacheConfiguration.getPluginInstallLocation(mContext);
        Log.d(TAG, "plugin install directory is " + intallDirectory.getPath());
        // Only the temp file's name is kept. For example, "/cache/x/abc.apk" becomes
        // "<installDir>/abc.apk", and an existing file there is truncated by FileOutputStream and
        // overwritten.
        File targetFile = new File(intallDirectory, tempFile.getName());

        boolean isDone = false;

        try {
            if (!targetFile.exists()) {
                // createNewFile is only attempted for a missing target. A false result is reported
                // to the business monitor before null is returned.
                if (!targetFile.createNewFile()) {
                    CameraBusinessMonitor.reportDownloadedCameraModeInstallFailEvent(tempFile.getName(), targetFile.getPath(),
                            "create target file fail");
                    return null;
                }
            }

            Log.d(TAG, "plugin install path is  " + targetFile.getPath());
            inputStream = new FileInputStream(tempFile);
            outputStream = new FileOutputStream(targetFile);
            byte[] buffer = new byte[1024];
            int len = inputStream.read(buffer);

            // read returns -1 at end of stream, so a positive length means bytes were read. Each
            // chunk of up to 1024 bytes is written exactly as read.
            while (len > 0) {
                outputStream.write(buffer, 0, len);
                len = inputStream.read(buffer);
            }
            isDone = true;
        } catch (IOException e) {
            Log.e(TAG, "plugin install IOException:" + e.getMessage());
            CameraBusinessMonitor.reportDownloadedCameraModeInstallFailEvent(tempFile.getName(), targetFile.getPath(), e.getMessage());
            // On a copy failure the partly written target is deleted so a truncated plugin is not
            // left in the install directory. The source temp file is left in place.
            if (!targetFile.delete()) {
                Log.w(TAG, "delete temp file failed");
            }
            isDone = false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "file close Exception");
            }
        }
        return (isDone ? targetFile.getPath() : "");
    }

    /**
     * read stream
     *
     * @param directory target file directory
     * @param fileName  file name
     * @param inputStream    mInputStream
     * @return returns whether success
     */
    private boolean downloadFile(String directory, String fileName, InputStream inputStream) {
        // Rejects names that resolve outside the directory, such as "../x", before anything is
        // written.
        if (!isInsideDirectory(new File(directory), fileName)) {
            Log.e(TAG, "file name is outside target directory");
            return false;
        }
        boolean result = true;
        // The data lands under the name plus ".tempplugin" and is renamed only after writeAll and
        // close. A file under the final name therefore appears only after the whole stream has
        // been written.
        File tempFile = new File(directory, fileName + ".tempplugin");
        BufferedSink sink = null;

        try {
            sink = Okio.buffer(Okio.sink(tempFile));
        } catch (FileNotFoundException e) {
            Log.e(TAG, "okio buffer FileNotFoundException");
        }

        try {
            if (sink != null) {
                sink.writeAll(Okio.source(inputStream));
                sink.close();
            }
            File targetFile = new File(directory, fileName);

            if (!tempFile.renameTo(targetFile)) {
                Log.w(TAG, "rename failed");
            }
        } catch (IOException e) {
            Log.e(TAG, "rename exception.");
            result = false;
            if (tempFile != null && !tempFile.delete()) {
                Log.w(TAG, "delete temp file failed");
            }
        }
        return result;
    }

    /**
     * Compares canonical paths, which resolves "..", ".", and symbolic links. For example,
     * directory /data/res with "../a.apk" resolves to /data/a.apk, which lacks the prefix
     * "/data/res/", so the result is false. The appended separator also rejects a sibling such as
     * /data/res2/a.apk, which would otherwise match the bare prefix "/data/res". A failure to
     * resolve counts as outside.
     */
    private static boolean isInsideDirectory(File directory, String fileName) {
        try {
            String basePath = directory.getCanonicalPath();
            String targetPath = new File(directory, fileName).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            Log.e(TAG, "canonical path exception.");
            return false;
        }
    }

    /**
     * Resolves a string resource by name in the given package and returns its text.
     * Resources.getIdentifier returns 0 when nothing matches, and any exception leaves id at -1.
     * Both cases yield null, which callers treat as a signal to retry with a default resource
     * name.
     */
    public String getContentDescription(Resources res, String resName, String packageName) {
        int id = -1;
        try {
            id = res.getIdentifier(resName, "string", packageName);
        }catch (Exception e){
            Log.w(TAG, "name is null");
        }
        return (id <= 0 ? null : res.getString(id));
    }

    /**
     * @param context context
     * @param fileName    fileName
     *
     * @return String
     */
    public String getJson(Context context, String fileName) {
        //获得assets资源管理器
        AssetManager assetManager = context.getAssets();

        // Reads a whole asset into memory and decodes it as UTF-8. An IOException while opening or
        // reading returns "", which getPresetPluginList then receives as its JSON text.
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            inputStream = assetManager.open(fileName);
            outputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int length;
            while ((length = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, length);
            }
            byte[] buffByte = outputStream.toByteArray();
            String jsonString = new String(buffByte, "UTF-8");

            return jsonString;
        } catch (IOException e) {
            Log.e(TAG, "output stream write exception.");
            return "";
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "mInputStream close exception.");
                }
            }
        }
    }

    /**
     * The local list and loadPresetPluginInfoList share one code path and differ only in the asset
     * they read: "pluginlist.json" here, "pluginlist_global.json" there.
     */
    @Override
    public void loadLocalPluginInfoList(final OnLoadPluginDataListener listener) {
        loadPresetPluginInfoListByConfiguration(listener, "pluginlist.json");
    }
    
    @Override
    public void loadPictureList(List<String> pictureUrlList, OnLoadPluginPictureUrlListener listener) {
        apiClient.startPictureListDetailRequest(pictureUrlList, listener);
    }

    /**
     * Empty url or fileName returns without any listener callback. A file name that escapes the
     * install directory reports onError. This model is passed to ApiClient along with the
     * listener, and its update method forwards progress values to the registered observers.
     */
    @Override
    public void loadPluginFile(String url, long version, String key, String fileName, OnDownloadPluginFileListener listener, String token) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        // Final copies so the anonymous listener and Runnable below can capture these values.
        final String pluginFileName = fileName;
        final long pluginVersion = version;
        final String pluginKey = key;
        final OnDownloadPluginFileListener downloadListener = listener;
        final File pluginFileDirectory = ImageCacheConfiguration.getPluginInstallLocation(mContext);
        Log.d(TAG, "pluginFileName is " + pluginFileName);
        if (!isInsideDirectory(pluginFileDirectory, pluginFileName)) {
            Log.e(TAG, "plugin file name is outside install directory");
            listener.onError();
            return;
        }

        final String pluginFileDownloadUrl = url;
        // On success the response stream is handed to a DownloadPluginFileTask, which receives the
        // directory, name, stream, version, key, URL and listener. A failed request reports
        // onFail(true) to the caller's listener.
        apiClient.startDownloadRequest(url, new OnDownloadListener() {

            @Override
            public void onSuccess(final InputStream mInputStream) {
                if (mInputStream == null) {
                    Log.e(TAG, "inputstream is null");
                    listener.onError();
                    return;
                }

                // A missing manager means no task can take the stream, so the listener is told
                // onError instead of the download hanging with no result.
                if (mPluginDownloadManager == null) {
                    listener.onError();
                    return;
                }
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The task is registered under the download URL. That is the key
                        // cancelLoadingPluginFile later passes to removePluginDownloadTask.
                        PluginDownloadManager.DownloadPluginFileTask task =
                                mPluginDownloadManager.new DownloadPluginFileTask(
                                pluginFileDirectory.getPath(),
                                        pluginFileName,
                                        mInputStream,
                                        pluginVersion,
                                        pluginKey,
                                        pluginFileDownloadUrl, downloadListener);
                        mPluginDownloadManager.addPluginDownloadTask(pluginFileDownloadUrl, task);
                    }
                });

            }

            @Override
            public void onFail(String message) {
                Log.e(TAG, "download plugin File error,message is " + message);
                listener.onFail(true);
            }
        }, this, token);
    }

    /**
     * Loading runs in two chained requests. The catalogue request yields plugins and their
     * collection type. A file-detail request for their icon, resource and plugin-file ids then
     * supplies download URLs, counts, versions and keys. The merged result is the remote entries
     * followed by the preset entries from "pluginlist.json".
     */
    @Override
    public void loadPluginInfoList(final OnLoadPluginDataListener listener) {
        Log.d(TAG, "downloadPluginInfoList");

        apiClient.startPluginRequest("com.huawei.camera.plugin.market.configid", new OnGetPluginDataListener() {
            @Override
            public void onSuccess(PluginWrapper pluginWrapper) {
                // Only the first collection of the response is used, so the response must contain
                // at least one.
                PluginCollection pluginCollection = pluginWrapper.getCollections().get(0);
                final List<Plugin> pluginList = pluginCollection.getPluginList();
                final String type = pluginCollection.type;
                Log.d(TAG, "plugins is " + pluginList);

                List parameterList = getParameterList(pluginList);

                apiClient.startFileDetailRequest(parameterList, new OnGetFileDetailListener() {
                    @Override
                    public void onSuccess(FileDetailWrapper fileDetailWrapper) {
                        List<FileDetail> fileDetails = fileDetailWrapper.getFileDetailList();
                        Log.d(TAG, "fileDetails is " + fileDetails);

                        List<PluginInfo> data = getPluginInfoList(pluginList, type, fileDetails);
                        // Preset entries are appended after the remote ones, so remote entries
                        // keep the leading positions in the list.
                        data.addAll(getPresetPluginList("pluginlist.json"));
                        listener.onLoadComplete(data);

                    }

                    @Override
                    public void onError(String message) {
                        Log.d(TAG, "startFileDetailRequest failed,message is " + message);
                        // If file details cannot be fetched, the remote catalogue is dropped
                        // entirely and only the preset list is delivered.
                        loadPresetPluginInfoListByConfiguration(listener, "pluginlist.json");

                    }
                });

            }

            @Override
            public void onError(String message) {
                Log.d(TAG, "startPluginRequest failed,message is " + message);
                // The listener sees onLoadError and then, possibly after the 500 ms delay,
                // onLoadComplete with the preset list. Callers must tolerate both callbacks for
                // one request.
                listener.onLoadError();
                loadPresetPluginInfoListByConfiguration(listener, "pluginlist.json");
            }
        });
    }

    /**
     * Downloads a plugin's resource package, loads it as Resources, and reports four localized
     * strings in a map keyed "capture_mode_title", "capture_mode_brief",
     * "capture_mode_description" and "capture_mode_developer". An empty URL, resource name or
     * package name returns with no callback.
     */
    @Override
    public void loadPluginResFile(PluginInfo pluginInfo, OnDownloadPluginResFileListener listener) {
        String pluginResUrl = pluginInfo.downloadPluginResUrl;
        final String pluginResName = pluginInfo.pluginResName;
        final String resPackageName = pluginInfo.resPackageName;

        final String titleName = pluginInfo.title;
        final String briefName = pluginInfo.brief;
        final String descriptionName = pluginInfo.detail;
        final String developerName = pluginInfo.developer;

        if (TextUtils.isEmpty(pluginResUrl)) {
            return;
        }

        if (TextUtils.isEmpty(pluginResName)) {
            return;
        }

        if (TextUtils.isEmpty(resPackageName)) {
            return;
        }

        final File pluginResFileDirectory = ImageCacheConfiguration.getPluginResDirectory(mContext);
        Log.d(TAG, "pluginResFileDirectory is " + pluginResFileDirectory.getPath());

        // A null stream, a network failure, or a resource file missing after download ends without
        // calling the listener. Only an unloadable package or a failed downloadFile reports
        // onFail.
        apiClient.startDownloadRequest(pluginResUrl, new OnDownloadListener() {
            @Override
            public void onSuccess(final InputStream mInputStream) {
                if (mInputStream == null) {
                    Log.e(TAG, "inputstream is null");
                    return;
                }

                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadFile(pluginResFileDirectory.getPath(), pluginResName, mInputStream)) {

                            // Rebuilds the same path downloadFile renamed the temp file to. The
                            // existence check catches the case where that rename did not happen.
                            String pluginResPath = pluginResFileDirectory.getPath() + "/" + pluginResName;
                            File pluginResFile = new File(pluginResPath);
                            if (!pluginResFile.exists()) {
                                return;
                            }
                            AssetManager assetManager = mPluginPackageManager.createAssetManager(pluginResPath);

                            Resources resources = mPluginPackageManager.createResources(assetManager);
                            if (resources == null) {
                                Log.d(TAG, "load resources failed");
                                listener.onFail();
                                return;
                            }

                            Log.d(TAG, "resPackageName is " + resPackageName);
                            final ArrayMap<String, String> map = new ArrayMap<>();

                            // Each string is looked up first by the plugin-supplied resource name,
                            // then by a fixed default. For example, if titleName "my_title" is
                            // absent, getContentDescription returns null and "capture_mode_title"
                            // is tried. A value missing under both names is stored as null.
                            String title = getContentDescription(resources, titleName, resPackageName);
                            if(TextUtils.isEmpty(title)) {
                                title = getContentDescription(resources, "capture_mode_title", resPackageName);
                            }
                            Log.d(TAG, "title is " + title);
                            map.put("capture_mode_title", title);

                            String brief = getContentDescription(resources, briefName, resPackageName);
                            if(TextUtils.isEmpty(brief)) {
                                brief = getContentDescription(resources, "capture_mode_brief", resPackageName);
                            }
                            Log.d(TAG, "brief is " + brief);
                            map.put("capture_mode_brief", brief);

                            String description = getContentDescription(resources, descriptionName, resPackageName);
                            if(TextUtils.isEmpty(description)) {
                                description = getContentDescription(resources, "capture_mode_description", resPackageName);
                            }
                            Log.d(TAG, "description is" + description);
                            map.put("capture_mode_description", description);

                            String developer = getContentDescription(resources, developerName, resPackageName);
                            if(TextUtils.isEmpty(developer)) {
                                developer = getContentDescription(resources, "capture_mode_developer", resPackageName);
                            }
                            Log.d(TAG, "developer is" + developer);
                            map.put("capture_mode_developer", developer);

                            listener.onSuccess(map);
                            return;
                        } else {
                            Log.w(TAG, "download plugin res file failed");
                            listener.onFail();
                        }
                    }
                });
            }

            @Override
            public void onFail(String error) {
                Log.e(TAG, "download plugin res File error,message is " + error);
            }
        });
    }

    /**
     * Same path as loadLocalPluginInfoList but reads the "pluginlist_global.json" asset.
     */
    @Override
    public void loadPresetPluginInfoList(OnLoadPluginDataListener listener) {
        loadPresetPluginInfoListByConfiguration(listener, "pluginlist_global.json");
    }

    @Override
    public void updatePluginFileDownloads(final String token) {
        apiClient.updatePluginFileDownloadsRequest(token);
    }

    /**
     * Forwards one progress report to every registered observer. It holds the same monitor as
     * addProgressListener, so registration and notification do not interleave.
     */
    public void update(String pluginMode, long progress, long totalProgress, boolean isStop) {
        synchronized (this) {
            for (ProgressListener observer : mObservers) {
                observer.update(pluginMode, progress, totalProgress, isStop);
            }
        }
    }

    /**
     * Preset entries are filtered by isPluginSupported, which is false for every plugin while the
     * service is unbound. So when the service is missing, the list is built once after a 500 ms
     * delay, whether or not it has connected by then. new Handler() binds to the calling thread's
     * Looper, so this path must run on a thread that has one. With the service present, the
     * listener is called synchronously on the caller's thread.
     */
    private void loadPresetPluginInfoListByConfiguration(final OnLoadPluginDataListener listener, String configuration) {
        if (mPluginService == null) {
            final String configurationName = configuration;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadComplete(getPresetPluginList(configurationName));
                }
            }, 500);
            return;
        }
        listener.onLoadComplete(getPresetPluginList(configuration));
    }

    /**
     * Parses the asset as a JSON array of collections and converts only the first. Gson returns
     * null for the "" that getJson yields on failure, and that case becomes an empty list.
     */
    private List getPresetPluginList(String config) {
        String jsonfile = getJson(mContext, config);
        List<PluginCollection> pluginData = mGson.fromJson(jsonfile, new TypeToken<List<PluginCollection>>() {
        }.getType());

        if (pluginData == null) {
            return new ArrayList<>();
        }
        PluginCollection pluginCollections = pluginData.get(0);
        final List<Plugin> pluginList = pluginCollections.getPluginList();
        final String type = pluginCollections.type;

        List<PluginInfo> data2 = getPluginInfoList(pluginList, type);
        return data2;
    }

    private List getParameterList(List<Plugin> pluginList) {
        List<SingleParameter> pluginRequestParameters = new ArrayList();

        for (Plugin plugin : pluginList) {
            pluginRequestParameters.add(new SingleParameter(plugin.iconId, "0", "0"));

            if(null != plugin.pluginResId) {
                pluginRequestParameters.add(new SingleParameter(plugin.pluginResId, "0", "0"));
            }

            String version = getPluginVersion(plugin.pluginFileName, plugin.name);
            if(!TextUtils.isEmpty(version)) {
                Log.d(TAG, "plugin has installed");
                String subVersion = version.substring(version.lastIndexOf(".") + 1, version.length()).trim();
                if(subVersion != null) {
                    pluginRequestParameters.add(new SingleParameter(plugin.pluginFileId, subVersion, "1"));
                }
            }else {
                Log.d(TAG, "plugin has not installed");
                pluginRequestParameters.add(new SingleParameter(plugin.pluginFileId, "0", "1"));
            }
        }
        return pluginRequestParameters;
    }

    /**
     * Turns remote catalogue entries into PluginInfo objects, skipping the style that does not
     * match isDmSupport. Each entry's URLs, version, key and counts are filled from the file
     * details whose id matches its plugin-file, icon or resource id. Every detail is scanned for
     * every plugin, so the cost grows with their product.
     */
    private List<PluginInfo> getPluginInfoList(List<Plugin> pluginList, String type, List<FileDetail> fileDetails) {
        List<PluginInfo> data = new ArrayList();
        final int fileDetailListSize = fileDetails.size();
        final int pluginListSize = pluginList.size();

        for (int i = 0; i < pluginListSize; i++) {
            PluginInfo pluginInfo = new PluginInfo();
            Plugin plugin = pluginList.get(i);

            // With dm support, entries styled "general" are dropped; without it, entries styled
            // "dm" are dropped. Any other style passes both ways.
            if (isDmSupport) {
                if (plugin.style.equals("general")) {
                    continue;
                }
            } else {
                if (plugin.style.equals("dm")) {
                    continue;
                }
            }

            pluginInfo.type = type;
            pluginInfo.pluginFileId = plugin.pluginFileId;
            pluginInfo.name = plugin.name;
            pluginInfo.resPackageName = plugin.resPackageName;
            pluginInfo.price = plugin.price;
            pluginInfo.developer = plugin.developer;
            pluginInfo.title = plugin.title;
            pluginInfo.brief = plugin.brief;
            pluginInfo.style = plugin.style;
            pluginInfo.detail = plugin.detail;
            pluginInfo.pictureIdList = plugin.pictureIdList;
            pluginInfo.pluginResName = plugin.pluginResName;
            Log.d(TAG, "list is" + pluginInfo.pictureIdList);

            if (plugin.fileSize != null) {
                // fileSize arrives as text and is parsed as a decimal long. An absent size leaves
                // the PluginInfo default.
                pluginInfo.fileSize = Long.parseLong(plugin.fileSize);
            }
            pluginInfo.osgiVersion = plugin.osgiVersion;
            pluginInfo.pluginFileName = plugin.pluginFileName;
            pluginInfo.pluginApiVersion = plugin.pluginApiVersion;
            pluginInfo.supportDeviceModels = plugin.supportDeviceModels;

            for (int j = 0; j < fileDetailListSize; j++) {
                FileDetail fileDetail = fileDetails.get(j);

                if (plugin.pluginFileId.equals(fileDetail.id)) {
                    pluginInfo.downloadPluginFileUrl = fileDetail.downloadUrl;
                    // Download count and version are text in the detail and are parsed only when
                    // present, so missing values keep the PluginInfo defaults.
                    if(!TextUtils.isEmpty(fileDetail.downloads)) {
                        pluginInfo.downloads = Integer.parseInt(fileDetail.downloads);
                    }
                    if (fileDetail.ver != null) {
                        pluginInfo.version = Long.parseLong(fileDetail.ver);
                    }
                    pluginInfo.versionInfo = fileDetail.verInfo;
                    pluginInfo.key = fileDetail.key;
                }
                if (plugin.iconId.equals(fileDetail.id)) {
                    pluginInfo.iconUrl = fileDetail.downloadUrl;
                }

                if (null != plugin.pluginResId) {
                    if (plugin.pluginResId.equals(fileDetail.id)) {

                        pluginInfo.downloadPluginResUrl
                                = fileDetail.downloadUrl;
                    }
                }
            }

            // Status codes used in this list: 7 when the service reports an installed version, 5
            // when a ".tempplugin" file for this plugin name exists in the install location, and 0
            // otherwise.
            String version = getPluginVersion(plugin.pluginFileName, plugin.name);
            if(!TextUtils.isEmpty(version)) {
                pluginInfo.status = 7;
            } else {
                Log.d(TAG, "plugin has not installed");
                File tempFile = new File(ImageCacheConfiguration.getPluginInstallLocation(mContext), pluginInfo.pluginFileName + ".tempplugin");
                if (tempFile.exists()) {
                    pluginInfo.status = 5;
                } else {
                    pluginInfo.status = 0;
                }

            }

            // File(File, String) throws NullPointerException for a null child, so a null
            // pluginResName is skipped. Localized strings are read only when the resource package was already
            // downloaded.
            File pluginResFile = pluginInfo.pluginResName == null ? null
                    : new File(ImageCacheConfiguration.getPluginResDirectory(mContext), pluginInfo.pluginResName);
            if(pluginResFile != null && pluginResFile.exists()) {
                AssetManager assetManager = mPluginPackageManager.createAssetManager(pluginResFile.getPath());
                Resources resources = mPluginPackageManager.createResources(assetManager);
                if (resources == null) {
                    Log.d(TAG, "load resources failed");
                } else {
                    Log.d(TAG, "resPackageName is " + plugin.resPackageName);
                    String title = getContentDescription(resources, pluginInfo.title, plugin.resPackageName);
                    if(TextUtils.isEmpty(title)) {
                        title = getContentDescription(resources, "capture_mode_title", plugin.resPackageName);
                    }
                    Log.d(TAG, "title is " + title);
                    pluginInfo.title = title;

                    String brief = getContentDescription(resources, pluginInfo.brief, plugin.resPackageName);
                    if(TextUtils.isEmpty(brief)) {
                        brief = getContentDescription(resources, "capture_mode_brief", plugin.resPackageName);
                    }
                    Log.d(TAG, "brief is " + brief);
                    pluginInfo.brief = brief;

                    String description = getContentDescription(resources, pluginInfo.detail, plugin.resPackageName);
                    if(TextUtils.isEmpty(description)) {
                        description = getContentDescription(resources, "capture_mode_description", plugin.resPackageName);
                    }
                    Log.d(TAG, "description is" + description);
                    pluginInfo.detail = description;

                    String developer = getContentDescription(resources, pluginInfo.developer, plugin.resPackageName);
                    if(TextUtils.isEmpty(developer)) {
                        developer = getContentDescription(resources, "capture_mode_developer", plugin.resPackageName);
                    }
                    pluginInfo.developer = developer;
                    Log.d(TAG, "developer is" + developer);
                }

            }

            data.add(pluginInfo);
        }
        return data;
    }

    /**
     * Turns preset catalogue entries into PluginInfo objects. Here the plugin-file id is used
     * directly as a local file path, and the resource and icon ids are used directly as URLs.
     * Entries the service does not support, or whose style does not match isDmSupport, are
     * skipped, and so is any entry whose named file is missing.
     */
    private List<PluginInfo> getPluginInfoList(List<Plugin> pluginList, String type) {
        List<PluginInfo> data = new ArrayList();

        final int pluginListSize = pluginList.size();

        for (int i = 0; i < pluginListSize; i++) {
            PluginInfo pluginInfo = new PluginInfo();
            Plugin plugin = pluginList.get(i);

            if (!isPluginSupported(plugin.name)) {
                continue;
            }

            if (isDmSupport) {
                if (plugin.style.equals("general")) {
                    continue;
                }
            } else {
                if (plugin.style.equals("dm")) {
                    continue;
                }
            }

            pluginInfo.type = type;
            pluginInfo.pluginFileId = plugin.pluginFileId;
            pluginInfo.name = plugin.name;
            pluginInfo.price = plugin.price;
            pluginInfo.developer = plugin.developer;
            pluginInfo.title = plugin.title;
            pluginInfo.brief = plugin.brief;
            pluginInfo.detail = plugin.detail;
            pluginInfo.style = plugin.style;
            pluginInfo.pictureIdList = plugin.pictureIdList;

            pluginInfo.pluginResName = plugin.pluginResName;

            if (plugin.fileSize != null) {
                pluginInfo.fileSize = Long.parseLong(plugin.fileSize);
            }
            pluginInfo.osgiVersion = plugin.osgiVersion;
            pluginInfo.pluginFileName = plugin.pluginFileName;
            pluginInfo.pluginApiVersion = plugin.pluginApiVersion;
            pluginInfo.supportDeviceModels = plugin.supportDeviceModels;
            // Preset entries carry their own version string, which must parse as a long; remote
            // entries take it from file details instead.
            pluginInfo.version = Long.parseLong(plugin.version);
            pluginInfo.downloadPluginFileUrl = plugin.pluginFileId;
            pluginInfo.downloadPluginResUrl = plugin.pluginResId;

            if (!TextUtils.isEmpty(pluginInfo.downloadPluginFileUrl)) {
                String fileName = pluginInfo.downloadPluginFileUrl;
                File targetFile = new File(fileName);
                // a preset plugin whose file is missing is left out of the list
                if (!targetFile.exists()) {
                    continue;
                }
                // The preset plugin file itself is loaded as a resource package so its bundled
                // strings can replace the catalogue text, with the same fallback to the fixed
                // "capture_mode_" names.
                AssetManager assetManager = mPluginPackageManager.createAssetManager(fileName);
                Resources resources = mPluginPackageManager.createResources(assetManager);
                if (resources == null) {
                    Log.d(TAG, "load resources failed");
                } else {
                    Log.d(TAG, "resPackageName is " + plugin.resPackageName);
                    String title = getContentDescription(resources, pluginInfo.title, plugin.resPackageName);
                    if(TextUtils.isEmpty(title)) {
                        title = getContentDescription(resources, "capture_mode_title", plugin.resPackageName);
                    }
                    Log.d(TAG, "title is " + title);
                    pluginInfo.title = title;

                    String brief = getContentDescription(resources, pluginInfo.brief, plugin.resPackageName);
                    if(TextUtils.isEmpty(brief)) {
                        brief = getContentDescription(resources, "capture_mode_brief", plugin.resPackageName);
                    }
                    Log.d(TAG, "brief is " + brief);
                    pluginInfo.brief = brief;

                    String description = getContentDescription(resources, pluginInfo.detail, plugin.resPackageName);
                    if(TextUtils.isEmpty(description)) {
                        description = getContentDescription(resources, "capture_mode_description", plugin.resPackageName);
                    }
                    Log.d(TAG, "description is" + description);
                    pluginInfo.detail = description;

                    String developer = getContentDescription(resources, pluginInfo.developer, plugin.resPackageName);
                    if(TextUtils.isEmpty(developer)) {
                        developer = getContentDescription(resources, "capture_mode_developer", plugin.resPackageName);
                    }
                    Log.d(TAG, "developer is" + developer);
                    pluginInfo.developer = developer;
                }
            }

            // Preset entries have no download count or version notes. Their icon URL is the raw
            // icon id, and they start at status 6.
            pluginInfo.downloads = 0;
            pluginInfo.versionInfo = "";
            pluginInfo.iconUrl = plugin.iconId;
            pluginInfo.status = 6;

            // An entry with no file path is treated as a mode built into the camera. Its title,
            // brief, description and developer come from the service and replace the catalogue
            // text only when non-empty, and it becomes status 7 when the service reports the mode
            // visible.
            if (TextUtils.isEmpty(pluginInfo.downloadPluginFileUrl)) {
                boolean  isModeVisible = isPluginModeVisible(pluginInfo.name);

                String modeTitle = getModeTitle(pluginInfo.name);
                if(!TextUtils.isEmpty(modeTitle)) {
                    pluginInfo.title = modeTitle;
                }

                String modeBrief = getModeBrief(pluginInfo.name);
                if(!TextUtils.isEmpty(modeBrief)) {
                    pluginInfo.brief = modeBrief;
                }

                String modeDescription = getModeDescription(pluginInfo.name);
                if(!TextUtils.isEmpty(modeDescription)) {
                    pluginInfo.detail = modeDescription;
                }

                String modeDeveloper = getModeDeveloper();
                if(!TextUtils.isEmpty(modeDeveloper)) {
                    pluginInfo.developer = modeDeveloper;
                }

                if (isModeVisible) {
                    pluginInfo.status = 7;
                }
            } else {
                // A preset entry with a file is 7 when the service reports an installed version
                // and stays 6 otherwise.
                if(!TextUtils.isEmpty(getPluginVersion(plugin.pluginFileName, plugin.name))) {
                    Log.d(TAG, "preset plugin has installed");
                    pluginInfo.status = 7;
                } else {
                    pluginInfo.status = 6;
                    Log.d(TAG, "preset plugin has not installed");
                }
            }
            data.add(pluginInfo);

        }

        return data;
    }

    /**
     * Returns false when the service is unbound or the call throws RemoteException. The preset
     * list therefore drops every entry in those cases.
     */
    private boolean isPluginSupported (String pluginName) {
        boolean isPluginSupported = false;
        try {
            if (mPluginService == null) {
                return false;
            }
            isPluginSupported = mPluginService.isPluginSupported(pluginName);
        } catch (RemoteException e) {
            Log.e(TAG, "PluginService has RemoteException:" + e.getMessage());
        }

        return isPluginSupported;
    }

    /**
     * This and the service queries below share one pattern: call the service only when bound, and
     * return the default value (false or null) when unbound or after a RemoteException. Callers
     * keep their own values whenever they receive that default.
     */
    private boolean isPluginModeVisible(String pluginName) {
        boolean isModeVisible = false;
        try {
            if (null != mPluginService) {
                isModeVisible = mPluginService.isPluginModeVisible(pluginName);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "PluginService has RemoteException:" + e.getMessage());
        }

        return isModeVisible;
    }

    private String getModeTitle(String pluginName) {
        String modeTitle = null;
        try {
            if (null != mPluginService) {
                modeTitle = mPluginService.getPluginTitle(pluginName);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "PluginService has RemoteException:" + e.getMessage());
        }

        return modeTitle;
    }

    private String getModeBrief(String pluginName) {
        String modeBrief = null;
        try {
            if (null != mPluginService) {
                modeBrief = mPluginService.getPluginBrief(pluginName);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "PluginService has RemoteException:" + e.getMessage());
        }

        return modeBrief;
    }

    private String getModeDescription(String pluginName) {
        String modeDescription = null;
        try {
            if (null != mPluginService) {
                modeDescription = mPluginService.getPluginDescription(pluginName);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "PluginService has RemoteException:" + e.getMessage());
        }

        return modeDescription;
    }

    private String getModeDeveloper() {
        String modeDeveloper = null;
        try {
            if (null != mPluginService) {
                modeDeveloper = mPluginService.getPluginDeveloper();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "PluginService has RemoteException:" + e.getMessage());
        }

        return modeDeveloper;
    }

    /**
     * Static because it reads the static service proxy. The ServiceConnection calls it right after
     * the proxy is set and caches the answer in the isDmSupport field.
     */
    public static boolean isDmSupport() {
        boolean isDmSupport = false;
        try {
            if (null != mPluginService) {
                isDmSupport = mPluginService.isDmSupport();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "PluginService has RemoteException:" + e.getMessage());
        }

        return isDmSupport;
    }

    /**
     * A non-empty result is what every caller in this class takes to mean "installed". null means
     * either not installed or no answer from the service.
     */
    private String getPluginVersion(String pluginFileName, String pluginName) {
        String version = null;
        try {
            if (null != mPluginService) {
                version =  mPluginService.getPluginVersion(pluginFileName, pluginName);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "PluginService has RemoteException:" + e.getMessage());
        }

        return version;
    }
}
