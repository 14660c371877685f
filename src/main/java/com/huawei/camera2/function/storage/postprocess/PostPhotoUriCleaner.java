/*
 * Acts as UriPrepareThread's clean-up listener. For a given photo URI it resolves the file path,
 * removes the matching quick-thumbnail cache entry by directory and title, then deletes the URI
 * through Storage.
 */
package com.huawei.camera2.function.storage.postprocess;

import android.content.Context;
import android.net.Uri;

import com.huawei.camera2.storageservice.Storage;
import com.huawei.camera2.storageservice.StorageQuickThumbnailManager;
import com.huawei.camera2.storageservice.UriPrepareThread;
import com.huawei.camera2.utils.Util;

public class PostPhotoUriCleaner implements UriPrepareThread.UriCleanUpListener {

    private Context mContext;

    public PostPhotoUriCleaner(Context context) {
        this.mContext = context;
    }

    @Override
    public void deleteUri(Uri uri) {
        // A null context or URI, or a URI with no resolvable path, leaves everything untouched.
        if (mContext == null || uri == null) {
            return;
        }
        String path = Util.picUri2Path(mContext.getContentResolver(), uri);
        if (path == null) {
            return;
        }
        // Example: /sdcard/DCIM/Camera/IMG_1.jpg gives directory /sdcard/DCIM/Camera/, keeping its
        // trailing slash, and title IMG_1 without extension.
        int separator = path.lastIndexOf('/');
        String photoDirectory = path.substring(0, separator + 1);
        String title = path.substring(separator + 1, path.lastIndexOf('.'));

        StorageQuickThumbnailManager.getInstance().deleteCache(photoDirectory, title);
        Storage.deleteUri(mContext.getContentResolver(), uri);
    }
}
