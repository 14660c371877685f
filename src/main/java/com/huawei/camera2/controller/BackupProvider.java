/*
 * Serves an external backup and restore client through a ContentProvider. The call() methods
 * "backup_query" and "backup_recover_start" hand out the URIs to use. Querying preference_items
 * exports qualifying persisted preferences, and inserts to it restore entries while counting
 * successes and failures per calling process. Opening meiwo_files zips the app_meiwo directory for
 * reading, or creates an empty zip for the client to write and sets a flag.
 * "backup_recover_complete" then extracts that zip, applies file modes, and returns and clears the
 * caller's counts, so on restore the writes must come before the complete call.
 */
package com.huawei.camera2.controller;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.StringUtil;
import com.huawei.camera2.utils.ZipUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BackupProvider extends ContentProvider {

    /**
     * Holds the insert counters for one restore. These are kept in sResultMap under the caller's
     * Binder pid.
     */
    static class RecoveryResult {
        int failedInsertCount = 0;
        int successInsertCount = 0;
    }

    private static final String TAG = "osgi NCAM_" + BackupProvider.class.getSimpleName();
    /**
     * Set in onCreate. dataDir comes from cacheDir and ends in a separator, which lets paths such
     * as dataDir + "app_meiwo" be built by plain concatenation.
     */
    private String cacheDir;
    private String dataDir;
    private UriMatcher uriMatcher;
    private static final String[] PREFERENCE_ITEM_COLUMNS = new String[]{
            "key", "value"
    };
    /**
     * Each entry is "relative path|mode". After extraction it is split on "|" and passed to
     * FileUtil.chmod under dataDir.
     */
    private static final List<String> meiwoFilesMode = new ArrayList<String>();
    /**
     * Set when meiwo_files is opened with mode "w" and cleared after an extraction attempt. It
     * belongs to this instance, not to a calling process.
     */
    private boolean needUnzipMeiwo;
    /**
     * Static and created lazily by the first insert. An entry is removed when its pid completes
     * recovery.
     */
    private static SparseArray<RecoveryResult> sResultMap = null;
    /**
     * A preference is exported only when its key is "persist_forever|name" and name appears in
     * this list.
     */
    private static List<String> backupList = new ArrayList<String>();

    static {
        meiwoFilesMode.add("app_meiwo|775");
        meiwoFilesMode.add("app_meiwo/facealbum.dat|777");
        meiwoFilesMode.add("app_meiwo/frstatus.dat|777");
        meiwoFilesMode.add("app_meiwo/sfb.ini|774");
        // Preference keys that are backed up and restored
        backupList.add("assistant_line_extension");
        backupList.add("assistant_line_only_grid_extension");
        backupList.add("colormode_extension");
        backupList.add("flashassistfocus_extension");
        backupList.add("single_capture_flash_extension");
        backupList.add("video_flash_extension");
        backupList.add("horizon_level_extension");
        backupList.add("photo_volume_key_extension");
        backupList.add("video_volume_key_extension");
        backupList.add("raider_lcd_extension");
        backupList.add("lcd_extension");
        backupList.add("long_press_extension");
        backupList.add("meiwo_settings_key");
        backupList.add("beauty_me_register_state");
        backupList.add("mute_extension");
        backupList.add("meiwo_settings_key");
        backupList.add("rapid_setting_extension");
        backupList.add("rawphoto_extension");
        backupList.add("photo_mirror");
        backupList.add("video_stabilization");
        backupList.add("auto_watermark");
        backupList.add("storage_location_extension");
        backupList.add("back_timer_capture_extension");
        backupList.add("front_timer_capture_extension");
        backupList.add("touch_capture_extension");
        backupList.add("voice_capture_shortcut_key");
        backupList.add("voice_capture_key");
        backupList.add("voice_capture_mode_key");
        // document recognition
        backupList.add("document_recognition_auto_detecor");
        backupList.add("portrait_mode");
    }

    public BackupProvider() {
        // -1 is the no-match code, so unknown URIs fall to the default branches of query, insert
        // and openFile. Code 1 is preference_items and code 2 is meiwo_files.
        uriMatcher = new UriMatcher(-1);
        uriMatcher.addURI("com.huawei.camera.backupprovider", "preference_items", 1);
        uriMatcher.addURI("com.huawei.camera.backupprovider", "meiwo_files", 2);
    }

    @Override
    @Nullable
    public Bundle call(String method, String arg, Bundle extras) {
        super.call(method, arg, extras);
        Log.d(TAG, "call: " + method);
        // An unknown method returns null. The helpers receive arg as their "method" parameter and
        // never read it.
        if ("backup_query".equals(method)) {
            return backupQuery(arg, extras);
        } else if ("backup_recover_start".equals(method)) {
            return backupRecoverStart(arg, extras);
        } else if ("backup_recover_complete".equals(method)) {
            return backupRecoverComplete(arg, extras);
        }
        return null;
    }

    private int getVersion() {
        // Matches both the default and the upper limit that backupRecoverStart accepts.
        return 2;
    }

    private Bundle backupQuery(String method, Bundle extras) {
        Log.begin(TAG, "backupQuery");
        ArrayList<String> uriList = new ArrayList<String>();
        ArrayList<String> openfileUriList = new ArrayList<String>();
        uriList.add("content://com.huawei.camera.backupprovider/preference_items");
        openfileUriList.add("content://com.huawei.camera.backupprovider/meiwo_files");

        Bundle extras1 = new Bundle();
        extras1.putInt("version", getVersion());
        extras1.putStringArrayList("uri_list", uriList);
        // The same list is published as uri_list and uri_list_need_count, so every queried URI is
        // also reported for counting.
        extras1.putStringArrayList("uri_list_need_count", uriList);
        extras1.putStringArrayList("openfile_uri_list", openfileUriList);
        Log.end(TAG, "backupQuery");
        return extras1;
    }

    private Bundle backupRecoverStart(String method, Bundle extras) {
        Log.begin(TAG, "backupRecoverStart");
        if (null == extras) {
            Log.d(TAG, "backupRecoverStart, extras is null");
            Log.end(TAG, "backupRecoverStart");
            return null;
        }
        Bundle resultBundle = new Bundle();
        ArrayList<String> uriList = new ArrayList<String>();
        ArrayList<String> openfileUriList = new ArrayList<String>();
        // A missing version defaults to 2 and is permitted. For example, version 3 gives permit
        // false and empty URI lists, so the client restores nothing.
        boolean permit = extras.getInt("version", 2) <= 2;
        if (permit) {
            uriList.add("content://com.huawei.camera.backupprovider/preference_items");
            openfileUriList.add("content://com.huawei.camera.backupprovider/meiwo_files");
        }
        resultBundle.putBoolean("permit", permit);
        resultBundle.putStringArrayList("uri_list", uriList);
        resultBundle.putStringArrayList("openfile_uri_list", openfileUriList);
        Log.end(TAG, "backupRecoverStart");
        return resultBundle;
    }

    private Bundle backupRecoverComplete(String method, Bundle extras) {
        Log.begin(TAG, "backupRecoverComplete");
        // The zip is extracted only if this instance saw a "w" open of meiwo_files.
        if (needUnzipMeiwo) {
            recoverMeiwoFiles();
        }
        // Holds fail then success, and stays {0, 0} when this pid never inserted.
        int[] result = new int[2];
        if (null != sResultMap) {
            RecoveryResult recoveryResult = sResultMap.get(Binder.getCallingPid());
            if (null != recoveryResult) {
                result[0] = recoveryResult.failedInsertCount;
                result[1] = recoveryResult.successInsertCount;
                // Removing the entry makes a later restore from the same pid start counting from
                // zero.
                sResultMap.delete(Binder.getCallingPid());
            } else {
                Log.d(TAG, "recovery complete while the result is null");
            }
        } else {
            Log.d(TAG, "recovery complete while the result map is null");
        }
        Bundle resultBundle = new Bundle();
        resultBundle.putInt("fail_count", result[0]);
        resultBundle.putInt("success_count", result[1]);
        Log.end(TAG, "backupRecoverComplete");
        return resultBundle;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
    private ParcelFileDescriptor handleMeiwoFiles(String mode) throws FileNotFoundException {
        Log.begin(TAG, "handleMeiwoFiles");
        File meiwoDir = new File(dataDir + "app_meiwo");
        File meiwoZipFile = new File(getContext().getCacheDir(), "app_meiwo.zip");
        if ("r".equals(mode)) {
            meiwoZipFile.delete();
            if (!meiwoDir.exists()) {
                Log.d(TAG, "no meiwo files need to backup");
                return null;
            }
            Collection<File> sources = new ArrayList<File>();
            sources.add(meiwoDir);
            try {
                ZipUtils.zipFiles(sources, meiwoZipFile);
            } catch (IOException e) {
                Log.e(TAG, "zipFiles IOException:" + e.getMessage());
            }
        } else if ("w".equals(mode)) {
            meiwoZipFile.delete();
            try {
                // getFileMode never adds a create flag, so the file must exist before it is opened
                // for writing.
                meiwoZipFile.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "createNewFile IOException:" + e.getMessage());
            }
            needUnzipMeiwo = true;
        }
        ParcelFileDescriptor resultFile = ParcelFileDescriptor.open(meiwoZipFile, getFileMode(mode));
        Log.end(TAG, "handleMeiwoFiles");
        return resultFile;
    }

    private void recoverMeiwoFiles() {
        Log.begin(TAG, "recoverMeiwoFiles");
        File meiwoZipFile = new File(getContext().getCacheDir(), "app_meiwo.zip");
        // If the zip is missing, needUnzipMeiwo stays set.
        if (meiwoZipFile.exists()) {
            try {
                // Entries are validated before extraction, so an entry that escapes dataDir throws
                // and nothing is extracted or chmodded.
                checkZipEntries(meiwoZipFile, dataDir);
                ZipUtils.unZipFile(meiwoZipFile, dataDir);
                for (String modeAndPath : meiwoFilesMode) {
                    List<String> list = StringUtil.split(modeAndPath, "|");
                    FileUtil.chmod(dataDir + File.separator + list.get(0), list.get(1));
                }
            } catch (IOException e) {
                Log.e(TAG, "unZipFile IOException:" + e.getMessage());
            } finally {
                // Cleared even after a failure, so a failed extraction is not retried on the next
                // complete call.
                needUnzipMeiwo = false;
            }
        } else {
            Log.d(TAG, "app_meiwo.zip not exist");
        }
        Log.end(TAG, "recoverMeiwoFiles");
    }

    /**
     * Each entry is resolved canonically under destDir and must start with the base path. A
     * separator is appended to both paths, so "/d/app" cannot match a sibling like "/d/apple". For
     * example, the entry "../x" resolves outside the base and throws. The ZipFile is closed in
     * every case.
     */
    private static void checkZipEntries(File zipFile, String destDir) throws IOException {
        String basePath = new File(destDir).getCanonicalPath() + File.separator;
        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryPath = new File(destDir, entry.getName()).getCanonicalPath() + File.separator;
                if (!entryPath.startsWith(basePath)) {
                    throw new IOException("zip entry outside target directory: " + entry.getName());
                }
            }
        } finally {
            zip.close();
        }
    }

    @Override
    public boolean onCreate() {
        PreferencesUtil.init(getContext());
        cacheDir = getContext().getCacheDir().getAbsolutePath();
        // Every "/cache" becomes a separator. For example, "/data/data/pkg/cache" becomes
        // "/data/data/pkg/".
        dataDir = cacheDir.replace("/cache", File.separator);
        return false;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A null uri or mode returns null instead of throwing.
        if (null == uri || null == mode) {
            Log.d(TAG, "openFile, uri: " + uri + ", mode: " + mode);
            return null;
        }
        Log.d(TAG, String.format("openFile, uri: %s, mode: %s", uri.toString(), mode));
        switch (uriMatcher.match(uri)) {
            case 2:
                return handleMeiwoFiles(mode);
            default:
                return null;
        }
    }

    /**
     * Bits are OR-ed per character, so "rw" sets both the read and write bits and "+" adds append.
     * No create or truncate flag is ever set.
     */
    private int getFileMode(String mode) {
        int m = 0;
        if (mode.contains("w")) {
            m |= ParcelFileDescriptor.MODE_WRITE_ONLY;
        }
        if (mode.contains("r")) {
            m |= ParcelFileDescriptor.MODE_READ_ONLY;
        }
        if (mode.contains("+")) {
            m |= ParcelFileDescriptor.MODE_APPEND;
        }
        return m;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.begin(TAG, "query");
        switch (uriMatcher.match(uri)) {
            case 1:
                Cursor cursor = getPreferenceItemsCursor();
                if (null == cursor) {
                    Log.d(TAG, "query cursor is null");
                    return null;
                }
                Log.d(TAG, "cursor count: " + cursor.getCount());
                Log.end(TAG, "query");
                // An empty cursor is closed and null is returned, so the caller sees null both
                // when there is no preferences map and when no key qualifies.
                if (0 == cursor.getCount()) {
                    FileUtil.closeSilently(cursor);
                    return null;
                }
                return cursor;
            default:
                Log.end(TAG, "query");
                return null;
        }
    }

    private Cursor getPreferenceItemsCursor() {
        Log.begin(TAG, "getPreferenceItemsCursor");
        Map<String, ?> map = PreferencesUtil.getPreferencesMap();
        if (null == map) {
            Log.end(TAG, "getPreferenceItemsCursor");
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(PREFERENCE_ITEM_COLUMNS);
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            // Keys that split into fewer than two segments are skipped. The full key is exported,
            // so restore writes it back under the same name.
            List<String> list = StringUtil.split(key, "|");
            if (list.size() < 2) {
                Log.d(TAG, "invalid key: " + key);
                continue;
            }
            if ("persist_forever".equals(list.get(0)) && backupList.contains(list.get(1))) {
                // Qualifying values must be Strings because of this cast.
                String value = (String) entry.getValue();
                Log.d(TAG, String.format("backup (%s, %s)", key, value));
                cursor.addRow(new Object[] {
                        key, value
                });
            }
        }
        Log.end(TAG, "getPreferenceItemsCursor");
        return cursor;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (1 != uriMatcher.match(uri)) {
            Log.d(TAG, "insert, uri not match: " + uri.toString());
            return null;
        }
        // The entry exists after this call, so the null check below does not fire for a normal
        // caller.
        ensureResultMapAndResultValueExits();
        RecoveryResult result = sResultMap.get(Binder.getCallingPid());
        if (null == result) {
            return null;
        }
        String key = values.getAsString("key");
        String value = values.getAsString("value");
        // A missing key or value counts as a failure and returns null. A success writes the
        // preference and returns the uri.
        if (null == key || null == value) {
            ++result.failedInsertCount;
            Log.d(TAG, String.format("invalid (key, value), key=%s, value=%s", key, value));
            return null;
        }
        Log.d(TAG, String.format("insert (%s, %s)", key, value));
        PreferencesUtil.writeString(key, value);
        ++result.successInsertCount;
        return uri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        Log.d(TAG, "bulkInsert, count: " + values.length);
        // The base implementation inserts each value in turn, so each row updates the counters.
        return super.bulkInsert(uri, values);
    }

    /**
     * Counts are keyed by the calling pid, so restores from different processes keep separate
     * totals.
     */
    private void ensureResultMapAndResultValueExits() {
        if (null == sResultMap) {
            setResultMap(new SparseArray<RecoveryResult>());
        }
        RecoveryResult value = sResultMap.get(Binder.getCallingPid());
        if (null == value) {
            value = new RecoveryResult();
            sResultMap.put(Binder.getCallingPid(), value);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Replaces the shared static map, and ensureResultMapAndResultValueExits uses it for lazy
     * creation.
     */
    public static void setResultMap(SparseArray<RecoveryResult> resultMap) {
        sResultMap = resultMap;
    }

}
