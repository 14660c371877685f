/*
 * Downloads plugin files on background threads and tracks each running task by its download URL. A
 * task copies the supplied input stream into a temporary file with the suffix ".tempplugin" next
 * to the target, then renames it to the final name. On the main thread it checks the file's
 * SHA-256 digest, computed together with the version, against the expected key, and reports the
 * outcome to its listener. A finished task removes its own map entry. Removing one task or
 * clearing all of them cancels the task and deletes its temporary file. Callers build a
 * DownloadPluginFileTask and pass it to addPluginDownloadTask, which registers it and starts it.
 */
package com.huawei.pluginmarket.model;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.huawei.pluginmarket.model.network.OnDownloadPluginFileListener;
import com.huawei.pluginmarket.util.EncryptionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import okio.BufferedSink;
import okio.Okio;

public class PluginDownloadManager {
    private static final String TAG = "PluginDownloadManager";
    /**
     * Maps each download URL to its running task. Entries are added by addPluginDownloadTask and
     * dropped on completion, removal or clearing.
     */
    private ArrayMap<String, DownloadPluginFileTask> mProcessingTasksMap = new ArrayMap<String, DownloadPluginFileTask>();

    public class DownloadPluginFileTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * plugin file install path.
         */
        private String pluginInstallPath;

        /**
         * plugin file name.
         */
        private String pluginFileName;

        /**
         * plugin file download stream.
         */
        private InputStream inputStream;

        /**
         * Passed with the file to the digest computation, so the same bytes with a different
         * version give a different digest.
         */
        private long version;

        /**
         * Expected digest string; the file counts as valid only when the computed digest equals it
         * exactly.
         */
        private String key;

        /**
         * plugin file download url address.
         */
        private String url;

        /**
         * plugin file download result listener.
         */
        private OnDownloadPluginFileListener listener;

        public DownloadPluginFileTask(String pluginInstallPath,
                                      String pluginFileName,
                                      InputStream inputStream,
                                      long version,
                                      String key,
                                      String url,
                                      OnDownloadPluginFileListener listener) {
            this.pluginInstallPath = pluginInstallPath;
            this.pluginFileName = pluginFileName;
            this.inputStream = inputStream;
            this.version = version;
            this.key = key;
            this.url = url;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean downloadResult = false;
            // Writing to a temporary name means the final name appears only after a full copy.
            // deletePluginFileTempFile rebuilds this same path when a download is cancelled.
            File file = new File(pluginInstallPath, pluginFileName + ".tempplugin");
            BufferedSink bufferedSink = null;
            try {
                bufferedSink = Okio.buffer(Okio.sink(file));
            } catch (FileNotFoundException e) {
                Log.w(TAG, "FileNotFoundException,message is " + e.getMessage());
            }
            if (bufferedSink != null) {
                try {
                    // writeAll drains the input stream until it is exhausted, and close flushes
                    // the buffered bytes to disk.
                    bufferedSink.writeAll(Okio.source(inputStream));
                    bufferedSink.close();
                } catch (IOException e) {
                    Log.w(TAG, "exception message is " + e.getMessage());
                    // A write failure discards the partial temporary file and returns false, so
                    // onPostExecute reports onFail.
                    if (!file.delete()) {
                        Log.w(TAG, "delete temp file failed");
                    }
                    return downloadResult;
                }
            }
            downloadResult = true;
            // A failed rename is only logged and the result stays true. The digest check in
            // onPostExecute then decides validity from whatever file sits at the final path.
            if (!file.renameTo(new File(pluginInstallPath, pluginFileName))) {
                Log.w(TAG, "rename failed");
            }
            return downloadResult;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                String pluginFilePath = pluginInstallPath + "/" + pluginFileName;
                // Success means a non-empty digest equal to key. Otherwise the file at the final
                // path is deleted and onError is called, which is distinct from the onFail used
                // for write failures.
                if (PluginDownloadManager.isValidFile(pluginFilePath, version, key)) {
                    listener.onSuccess(pluginFilePath);
                } else {
                    File pluginFile = new File(pluginFilePath);
                    if (pluginFile.exists()) {
                        if (!pluginFile.delete()) {
                            Log.w(TAG, "delete invalide plugin file failed");
                        }
                    }
                    listener.onError();
                }
            } else {
                listener.onFail(false);
            }
            // AsyncTask skips onPostExecute for a cancelled task, so cancelled entries are removed
            // by the cancelling method instead.
            PluginDownloadManager.this.mProcessingTasksMap.remove(this.url);
        }
    }

    /**
     * Holder idiom: the JVM creates the instance once, on the first getInstance call, under
     * class-initialisation locking.
     */
    private static class PluginDownloadManagerHolder {
        private static PluginDownloadManager mInstance = new PluginDownloadManager();
    }

    /**
     * Get singleton.
     *
     * @return PluginDownloadManager instance
     */
    public static PluginDownloadManager getInstance() {
        return PluginDownloadManagerHolder.mInstance;
    }

    /**
     * A null or empty digest gives false. A null key also gives false, because equals is called on
     * the digest.
     */
    private static boolean isValidFile(String pluginFilePath, long version, String key) {
        File pluginFile = new File(pluginFilePath);
        String sha256 = EncryptionUtils.getSha256ContentsDigest(pluginFile, version);
        Log.d(TAG, "key is " + key);
        Log.d(TAG, "sha256 is " + sha256);
        if (TextUtils.isEmpty(sha256)) {
            return false;
        }
        return sha256.equals(key);
    }

    public void addPluginDownloadTask(String url, DownloadPluginFileTask task) {
        synchronized (this) {
            mProcessingTasksMap.put(url, task);
            // An AsyncTask can run only once, so each call needs a fresh task. The empty parameter
            // array is ignored by doInBackground.
            task.execute(new String[0]);
        }
    }

    public void cleanAllPluginDownloadTask() {
        synchronized (this) {
            Set<String> urls = mProcessingTasksMap.keySet();
            for (String url : urls) {
                DownloadPluginFileTask downloadPluginFileTask = mProcessingTasksMap.get(url);
                if (downloadPluginFileTask != null) {
                    // cancel(true) interrupts the running thread. It returns false for a task that
                    // has already finished, and onFail is reported only when cancellation took
                    // effect.
                    if (downloadPluginFileTask.cancel(true)) {
                        downloadPluginFileTask.listener.onFail(false);
                    }
                    // The temporary file is deleted whether or not cancel succeeded.
                    deletePluginFileTempFile(downloadPluginFileTask);
                }
            }
            mProcessingTasksMap.clear();
        }
    }

    public boolean removePluginDownloadTask(String url) {
        synchronized (this) {
            boolean isCanceled = false;
            DownloadPluginFileTask downloadPluginFileTask = mProcessingTasksMap.get(url);
            if (downloadPluginFileTask != null) {
                // The result is false when no task exists for the URL or the task had already
                // completed. The map entry is removed in every case.
                isCanceled = downloadPluginFileTask.cancel(true);
                deletePluginFileTempFile(downloadPluginFileTask);
            }

            mProcessingTasksMap.remove(url);
            return isCanceled;
        }
    }

    /**
     * The suffix must match the one used in doInBackground, or cancelled downloads leave their
     * temporary files behind.
     */
    private void deletePluginFileTempFile(DownloadPluginFileTask downloadPluginFileTask) {
        File cancledPluginFileTmpFile = new File(downloadPluginFileTask.pluginInstallPath,
                downloadPluginFileTask.pluginFileName + ".tempplugin");
        if (cancledPluginFileTmpFile.exists()) {
            if (!cancledPluginFileTmpFile.delete()) {
                Log.e(TAG, "delete temp download file failed after cancle download plugin file");
            }
        }
    }
}
