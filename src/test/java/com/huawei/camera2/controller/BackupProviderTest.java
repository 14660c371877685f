/*
 * Drives BackupProvider through a content resolver the way a backup app would. A backup_query call
 * lists the URIs to back up, and a query on preference_items returns only the listed preferences
 * as key and value rows. A restore is the sequence backup_recover_start, then an insert or a file
 * write, then backup_recover_complete. The second test covers the meiwo_files archive, which
 * bundles the files of the app_meiwo folder. It checks that an older archive still restores
 * exactly after a newer, larger one was produced.
 */
package com.huawei.camera2.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.huawei.camera2.utils.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

/** The phone's backup app backs up the camera's listed settings and restores them. */
@RunWith(RobolectricTestRunner.class)
public class BackupProviderTest {
    /**
     * The provider is registered under this authority, and every URI and call below is built from
     * it.
     */
    private static final String AUTHORITY = "com.huawei.camera.backupprovider";
    private static final Uri ITEMS = Uri.parse("content://" + AUTHORITY + "/preference_items");
    private static final Uri MEIWO_FILES = Uri.parse("content://" + AUTHORITY + "/meiwo_files");

    @Test
    public void listedPreferencesAreBackedUpAndRestored() {
        // Registers the provider with Robolectric so that the resolver routes this authority to
        // it.
        Robolectric.setupContentProvider(BackupProvider.class, AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        PreferencesUtil.writeString("persist_forever", "mute_extension", "on");
        // Only mute_extension is listed for backup, so this unlisted key must not show up and the
        // cursor holds one row.
        PreferencesUtil.writeString("persist_forever", "not_listed_extension", "on");

        Bundle query = resolver.call(Uri.parse("content://" + AUTHORITY), "backup_query", null, null);
        assertEquals(ITEMS.toString(), query.getStringArrayList("uri_list").get(0));
        Cursor cursor = resolver.query(ITEMS, null, null, null, null);
        assertEquals(1, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        // The row key joins the preference file name and the key with a bar, as asserted next. The
        // same key is fed back in during the restore.
        String key = cursor.getString(0);
        assertEquals("persist_forever|mute_extension", key);
        assertEquals("on", cursor.getString(1));
        cursor.close();

        // Changing the value first means the last assertion can only pass if the restore wrote
        // "on" back.
        PreferencesUtil.writeString("persist_forever", "mute_extension", "off");
        Bundle versionOne = new Bundle();
        versionOne.putInt("version", 1);
        // Version 1 is passed as the backup's version, and the provider is expected to answer
        // permit true before the row is inserted.
        Bundle start = resolver.call(Uri.parse("content://" + AUTHORITY), "backup_recover_start", null, versionOne);
        assertTrue(start.getBoolean("permit"));
        ContentValues row = new ContentValues();
        row.put("key", key);
        row.put("value", "on");
        resolver.insert(ITEMS, row);
        // Complete reports how many rows were restored: one here, the single inserted row.
        Bundle complete = resolver.call(Uri.parse("content://" + AUTHORITY), "backup_recover_complete", null, null);
        assertEquals(1, complete.getInt("success_count"));
        assertEquals("on", PreferencesUtil.readString("persist_forever", "mute_extension", "off"));
    }

    @Test
    public void restoreOverALargerEarlierBackupRestoresEachSavedFile() throws IOException {
        Robolectric.setupContentProvider(BackupProvider.class, AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // Makes app_meiwo a sibling of the cache folder by replacing "/cache" in its path. For
        // example, "/data/x/cache" becomes "/data/x/", and appending gives "/data/x/app_meiwo".
        File meiwo = new File(cache.getAbsolutePath().replace("/cache", File.separator) + "app_meiwo");
        assertTrue(meiwo.mkdirs() || meiwo.isDirectory());
        File album = new File(meiwo, "facealbum.dat");
        File settings = new File(meiwo, "sfb.ini");
        Files.write(album.toPath(), "one face".getBytes());
        Files.write(settings.toPath(), "level=3".getBytes());
        // Reading the URI in "r" mode yields the archive of both files, which is kept as the older
        // backup.
        byte[] archive = readAll(resolver.openFileDescriptor(MEIWO_FILES, "r"));
        // A later backup, of a bigger album and no settings, leaves its larger archive in the cache.
        byte[] bigger = new byte[20000];
        // Seed 1 makes the 20000 random bytes the same on every run.
        new Random(1).nextBytes(bigger);
        Files.write(album.toPath(), bigger);
        assertTrue(settings.delete());
        // The bytes are discarded, because this read matters only for what it leaves behind.
        readAll(resolver.openFileDescriptor(MEIWO_FILES, "r"));

        resolver.call(Uri.parse("content://" + AUTHORITY), "backup_recover_start", null, new Bundle());
        // Writing the older archive through the "w" descriptor between start and complete is how
        // files get restored.
        ParcelFileDescriptor restore = resolver.openFileDescriptor(MEIWO_FILES, "w");
        try (FileOutputStream out = new FileOutputStream(restore.getFileDescriptor())) {
            out.write(archive);
        }
        restore.close();
        resolver.call(Uri.parse("content://" + AUTHORITY), "backup_recover_complete", null, null);
        // Both files must come back with their older content, including the settings file that was
        // deleted. Nothing from the larger, later archive may take part in the restore.
        assertArrayEquals("one face".getBytes(), Files.readAllBytes(album.toPath()));
        assertTrue(settings.exists());
        assertArrayEquals("level=3".getBytes(), Files.readAllBytes(settings.toPath()));
    }

    /**
     * Returns every byte of the descriptor and also closes the descriptor itself.
     */
    private static byte[] readAll(ParcelFileDescriptor file) throws IOException {
        try (FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
            byte[] bytes = in.readAllBytes();
            file.close();
            return bytes;
        }
    }
}
