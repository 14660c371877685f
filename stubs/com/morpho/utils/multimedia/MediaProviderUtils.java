/*
 * Stand-in for the panorama engine vendor's media-store helper (com.morpho.utils.multimedia.MediaProviderUtils, not
 * served by any registry): registers a saved image in the external media store with ContentResolver.insert.
 */
package com.morpho.utils.multimedia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public final class MediaProviderUtils {
    private MediaProviderUtils() {
    }

    public static Uri addImageExternal(ContentResolver resolver, String path, String mimeType, int orientation,
            Location location) {
        File file = new File(path);
        String name = file.getName();
        ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Since Android 10 the media store locates a file by its relative path; _data may not be written.
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, relativeDirectory(file));
        } else {
            values.put(MediaStore.Images.ImageColumns.DATA, path);
        }
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Images.ImageColumns.TITLE,
                name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
        if (location != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
        }
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * The file's folder relative to the external storage root, e.g. "DCIM/Camera/"; DCIM/Camera/ for a file elsewhere.
     */
    private static String relativeDirectory(File file) {
        String root = Environment.getExternalStorageDirectory().getPath() + File.separator;
        String folder = file.getParent();
        if (folder != null && folder.startsWith(root)) {
            return folder.substring(root.length()) + File.separator;
        }
        return Environment.DIRECTORY_DCIM + "/Camera/";
    }
}
