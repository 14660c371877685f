/*
 * A background service that records the camera's storage directories and, when the system restarts
 * it, removes leftover thumbnail cache files together with their MediaStore image rows. When
 * started with extras, onStartCommand saves internalDirectory and externalDirectories in the
 * private "preferences" file. A null intent instead runs ClearRunnable on a new thread. That pass
 * reads the directories back, and clearCache deletes, via clearDataBase and deleteDatabase, one
 * MediaStore row per .thumbnail file in internalDirectory/cache/. It then empties that directory
 * and stops the service.
 */
package com.huawei.camera2.function.storage.postprocess;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore.Images;

import com.huawei.camera2.utils.CollectionUtil;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class DaemonService extends Service {

    private static final String TAG = "osgi NCAM_" + DaemonService.class.getSimpleName();

    /**
     * Started on its own thread from onStartCommand, so the file listing and resolver deletes stay
     * off the caller's thread; it reads only what an earlier onStartCommand stored.
     */
    private class ClearRunnable implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "ClearRunnable: run");
            SharedPreferences sharedPreferences = DaemonService.this.getSharedPreferences(
                    "preferences", MODE_PRIVATE);
            ContentResolver contentResolver = DaemonService.this.getContentResolver();
            String internalDirectory = sharedPreferences.getString("internalDirectory", null);
            Set<String> externalDirectories = sharedPreferences.getStringSet("externalDirectories", null);
            List<String> directories = new ArrayList<String>();
            // The internal directory is tried first for every file, then the external ones in set
            // order.
            directories.add(internalDirectory);
            if (externalDirectories != null) {
                directories.addAll(externalDirectories);
            }

            clearCache(contentResolver, internalDirectory, directories);
            // Stops the service once the pass ends, whatever the deletes returned.
            stopItSelf();
        }
    }

    private void clearCache(ContentResolver resolver, String internalDirectory, List<String> directories) {
        // Same cache path that DaemonServiceController checks before starting this service.
        File cacheDirectory = new File(internalDirectory + "/cache/");
        if (cacheDirectory.isDirectory()) {
            String[] files = cacheDirectory.list();
            if (files != null) {
                for (String file : files) {
                    // Only .thumbnail names trigger a database delete, but clearDir below then
                    // empties the whole directory, including entries whose rows were not found.
                    if (file.endsWith(".thumbnail")) {
                        clearDataBase(resolver, directories, file);
                    }
                }
            }
            FileUtil.clearDir(cacheDirectory);
        }
    }

    /**
     * Stops at the first directory whose delete removes at least one row, so each cached file
     * clears rows under one directory at most.
     */
    private boolean clearDataBase(ContentResolver resolver, List<String> directories, String file) {
        for (int j = 0; j < directories.size(); j++) {
            String path = directories.get(j);
            Log.d(TAG, "clearDataBase: " + path);
            if (deleteDatabase(resolver, path, file)) {
                return true;
            }
        }
        return false;
    }

    private boolean deleteDatabase(ContentResolver resolver, String path, String file) {
        int result;
        int deleteFlag = 0;
        if (!path.endsWith("/")) {
            path += "/";
        }
        path += file;
        // Example: directory /storage/DCIM/Camera and file IMG_1.thumbnail give
        // /storage/DCIM/Camera/IMG_1.jpg, the DATA value matched below.
        path = path.replace(".thumbnail", ".jpg");
        Log.d(TAG, "delete database: " + path);

        try {
            result = resolver.delete(Images.Media.EXTERNAL_CONTENT_URI, Images.Media.DATA + "=?", new String[]{ path });
            Log.d(TAG, "delete database result : " + result);
            if (result > 0) {
                deleteFlag = 1;
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("clearCache got exception: %s", e.getMessage()));
            return false;
        }

        return deleteFlag == 1;
    }

    private void stopItSelf() {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "DaemonService onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "DaemonService onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,
                "DaemonService onStartCommand: " + String.format("intent: %d, flags: %d, startId: %d", intent == null
                        ? 0
                        : 1, flags, startId));
        // when startService is called
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String internalDirectory = bundle.getString("internalDirectory");
                ArrayList<String> externalDirectories = bundle.getStringArrayList("externalDirectories");
                Log.d(TAG, "internalDirectory: " + internalDirectory);
                SharedPreferences sharedPreferences = getSharedPreferences(
                        "preferences",
                        MODE_PRIVATE);
                Editor editor = sharedPreferences.edit();
                editor.putString("internalDirectory", internalDirectory);
                // An empty or missing list leaves any earlier stored externalDirectories in place,
                // since the key is not removed; the set also drops duplicate paths.
                if (!CollectionUtil.isEmptyCollection(externalDirectories)) {
                    Set<String> set = new CopyOnWriteArraySet<>();
                    for (String string : externalDirectories) {
                        Log.d(TAG, "externalDirectory: " + string);
                        set.add(string);
                    }
                    editor.putStringSet("externalDirectories", set);
                }
                editor.apply();
                editor.commit();
            }
        } else {// when system restarts this service after its death
            new Thread(new ClearRunnable()).start();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which delivers
        // the null intent handled above.
        return START_STICKY;
    }
}
