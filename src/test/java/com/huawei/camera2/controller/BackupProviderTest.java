package com.huawei.camera2.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.huawei.camera2.utils.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone's backup app backs up the camera's listed settings and restores them. */
@RunWith(RobolectricTestRunner.class)
public class BackupProviderTest {
    private static final String AUTHORITY = "com.huawei.camera.backupprovider";
    private static final Uri ITEMS = Uri.parse("content://" + AUTHORITY + "/preference_items");

    @Test
    public void listedPreferencesAreBackedUpAndRestored() {
        Robolectric.setupContentProvider(BackupProvider.class, AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        PreferencesUtil.writeString("persist_forever", "mute_extension", "on");
        PreferencesUtil.writeString("persist_forever", "not_listed_extension", "on");

        Bundle query = resolver.call(Uri.parse("content://" + AUTHORITY), "backup_query", null, null);
        assertEquals(ITEMS.toString(), query.getStringArrayList("uri_list").get(0));
        Cursor cursor = resolver.query(ITEMS, null, null, null, null);
        assertEquals(1, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        String key = cursor.getString(0);
        assertEquals("persist_forever|mute_extension", key);
        assertEquals("on", cursor.getString(1));
        cursor.close();

        PreferencesUtil.writeString("persist_forever", "mute_extension", "off");
        Bundle versionOne = new Bundle();
        versionOne.putInt("version", 1);
        Bundle start = resolver.call(Uri.parse("content://" + AUTHORITY), "backup_recover_start", null, versionOne);
        assertTrue(start.getBoolean("permit"));
        ContentValues row = new ContentValues();
        row.put("key", key);
        row.put("value", "on");
        resolver.insert(ITEMS, row);
        Bundle complete = resolver.call(Uri.parse("content://" + AUTHORITY), "backup_recover_complete", null, null);
        assertEquals(1, complete.getInt("success_count"));
        assertEquals("on", PreferencesUtil.readString("persist_forever", "mute_extension", "off"));
    }
}
