/*
 * Stand-in for the phone's media store, the system's MediaProvider behind the "media" authority.
 * Robolectric installs its own FakeMediaProvider there, which plays the scoped-storage media store
 * of apps targeting Android 10 and later: it picks each file's path itself and rejects a row that
 * names its _data ("Mutation of _data is not allowed"). This app targets SDK 23, and a phone's
 * media store serves such an app the legacy way: the app writes the file itself and inserts the
 * row with its _data; the store fills in the media type of the table, the bucket of the file's
 * folder, the date added and the names taken from the path, and hands back the row's uri in the
 * table inserted into (content://media/external/images/media/ID). Queries, updates and deletes go
 * to one "files" table (the app's own queries join on it by that name), narrowed to the table's
 * media type and to the row of an item uri; the "limit" query parameter limits the rows; deleting
 * a media row deletes its file; the type of an item uri is its row's mime_type; opening an item uri opens its
 * row's file. The media scanner's
 * call (MediaStore.scanFile) inserts the scanned file's row. The rows live for the run (an in-memory
 * database).
 */
package com.huawei.camera.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

/**
 * Keeps all media rows in one in-memory SQLite table, and every entry point maps a uri onto it the
 * same way: mediaType() and rowId() read the uri's path segments, and where() ANDs them with the
 * caller's selection for query, getType, openFile, update and delete. insert() fills the derived
 * columns before writing and returns the item uri under the uri it was given. call("scan_file")
 * builds a row from the file on disk and passes it through insert(). install() must run before the
 * app uses the media authority, and it reuses the provider while the application stays the same.
 */
public class PhoneMediaStore extends ContentProvider {
    private static final String TABLE = "files";
    // The columns of the legacy files table that the camera's rows use, and the vendor's media
    // columns that the app writes (hw_*).
    private static final String CREATE_TABLE = "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " _data TEXT UNIQUE, _size INTEGER, _display_name TEXT, title TEXT, mime_type TEXT,"
            + " media_type INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
            + " orientation INTEGER, latitude DOUBLE, longitude DOUBLE, width INTEGER, height INTEGER,"
            + " bucket_id TEXT, bucket_display_name TEXT, description TEXT, duration INTEGER, resolution TEXT,"
            + " artist TEXT, album TEXT, tags TEXT, category TEXT, language TEXT, isprivate INTEGER,"
            + " mini_thumb_magic INTEGER, is_drm INTEGER, hw_voice_offset INTEGER, hw_image_refocus INTEGER,"
            + " hw_rectify_offset INTEGER)";

    private static PhoneMediaStore installed;

    private SQLiteDatabase database;

    /** Puts the phone's media store behind the "media" authority, once a run. */
    public static synchronized void install() {
        if (installed != null && installed.getContext() == RuntimeEnvironment.getApplication()) {
            return;
        }
        installed = Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL(CREATE_TABLE);
        return true;
    }

    /** The media type a uri's table holds: images, video, audio, or -1 for the files table. */
    private static int mediaType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String table = segments.size() > 1 ? segments.get(1) : "";
        switch (table) {
            case "images":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case "video":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            case "audio":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
            default:
                return -1;
        }
    }

    /** The row of an item uri (content://media/external/images/media/ID), or -1 for a table. */
    private static long rowId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    /** The selection narrowed to the uri's media type and row. */
    private static String where(Uri uri, String selection) {
        StringBuilder where = new StringBuilder();
        int mediaType = mediaType(uri);
        if (mediaType >= 0) {
            where.append("media_type = ").append(mediaType);
        }
        long id = rowId(uri);
        if (id >= 0) {
            where.append(where.length() > 0 ? " AND " : "").append("_id = ").append(id);
        }
        if (!TextUtils.isEmpty(selection)) {
            where.append(where.length() > 0 ? " AND " : "").append('(').append(selection).append(')');
        }
        return where.length() > 0 ? where.toString() : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE);
        Cursor cursor = builder.query(database, projection, where(uri, selection), selectionArgs, null, null,
                sortOrder, uri.getQueryParameter("limit"));
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** The mime_type of an item uri's row, as the phone's media store answers it. */
    @Override
    public String getType(Uri uri) {
        if (rowId(uri) < 0) {
            return null;
        }
        try (Cursor cursor = database.query(TABLE, new String[] {MediaStore.MediaColumns.MIME_TYPE}, where(uri, null),
                null, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The file of an item uri's row, opened in the mode asked (a caller's output uri is written here). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = database.query(TABLE, new String[] {MediaStore.MediaColumns.DATA}, where(uri, null),
                null, null, null, null)) {
            if (rowId(uri) < 0 || !cursor.moveToFirst()) {
                throw new FileNotFoundException("no row for " + uri);
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values = new ContentValues(initialValues);
        String data = values.getAsString(MediaStore.MediaColumns.DATA);
        if (data == null) {
            throw new IllegalArgumentException("no _data for " + uri);
        }
        File file = new File(data);
        int mediaType = mediaType(uri);
        if (mediaType >= 0) {
            values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        }
        if (!values.containsKey(MediaStore.MediaColumns.MIME_TYPE)) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US)));
        }
        if (!values.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        }
        if (!values.containsKey(MediaStore.MediaColumns.TITLE)) {
            String name = file.getName();
            values.put(MediaStore.MediaColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        }
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        // The bucket is the file's folder, its id the hash of the folder's lower-case path.
        File parent = file.getParentFile();
        if (parent != null) {
            values.put("bucket_id", String.valueOf(parent.toString().toLowerCase(Locale.US).hashCode()));
            values.put("bucket_display_name", parent.getName());
        }
        long id = database.insertOrThrow(TABLE, null, values);
        Uri row = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    /**
     * The media scanner's call ("scan_file" with the file's path): the file's row goes into the images table for a
     * picture, the files table otherwise, and its uri comes back as EXTRA_STREAM.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        File file = new File(arg);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        Bundle scanned = new Bundle();
        // Unlike the platform's scanner, which reads a file's metadata such as dimensions and date
        // taken and files video and audio under their own media types, this call records only the
        // path, size and modification time, and it puts any file that is not an image into the
        // files table with no media_type.
        scanned.putParcelable(Intent.EXTRA_STREAM, insert(mimeType != null && mimeType.startsWith("image/")
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Files.getContentUri("external"), values));
        return scanned;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = database.update(TABLE, values, where(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        try (Cursor cursor = database.query(TABLE, new String[] {MediaStore.MediaColumns.DATA}, where, selectionArgs,
                null, null, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        int count = database.delete(TABLE, where, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
