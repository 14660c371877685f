/*
 * Stand-in for the panorama engine vendor's media-store helper (com.morpho.utils.multimedia.MediaProviderUtils, not
 * served by any registry): registers a saved image in the external media store with ContentResolver.insert.
 */
package com.morpho.utils.multimedia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Location;
import android.net.Uri;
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
        // The file's path, as the app's own storage code gives it to the media store.
        values.put(MediaStore.Images.ImageColumns.DATA, path);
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
}
