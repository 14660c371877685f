/*
 * Holds the most recent capture's thumbnail in memory and writes thumbnails as raw files: a
 * 16-byte header with width and height, followed by the bitmap's pixel bytes. set stores a private
 * copy of the bitmap and, if the photo's JPEG is not yet on disk, writes a thumbnail into the
 * internal cache. saveLatestThumbnail writes the stored copy to a "latest" folder, and deleteCache
 * removes cached thumbnails once real images exist. A single shared instance is used, and the
 * bitmap and title are guarded by its monitor.
 */
package com.huawei.camera2.storageservice;

import android.graphics.Bitmap;

import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.Log;

import java.io.File;
import java.nio.ByteBuffer;

public class StorageQuickThumbnailManager implements StorageService.CameraStoragePathChangedCallback {
    private static final String TAG = "osgi NCAM_"
            + StorageQuickThumbnailManager.class.getSimpleName();
    private static StorageQuickThumbnailManager sManager = null;

    /**
     * A private copy owned by this manager; it is replaced and recycled only under the instance
     * lock.
     */
    private Bitmap mBitmap;
    private String mInternalPath;
    /**
     * Updated through the storage-path callback; deleteCache(String) deletes nothing while it is
     * null.
     */
    private String mStoragePath;
    private String mTitle;

    private StorageQuickThumbnailManager() {
    }

    /**
     * Only bytes 8-9 (width) and 12-13 (height) are set, low byte first, and only the low 16 bits
     * of each are kept; e.g. width 320 gives bytes[8] = 64 and bytes[9] = 1.
     */
    private static byte[] createHeader(Bitmap bitmap) {
        byte[] bytes = new byte[16];
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        bytes[8] = (byte) w;
        bytes[9] = (byte) (w >> 8);
        bytes[12] = (byte) h;
        bytes[13] = (byte) (h >> 8);
        Log.d(TAG, String.format("thumbnail width: %d, height: %d", w, h));
        return bytes;
    }

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls get the
     * same object.
     */
    public static StorageQuickThumbnailManager getInstance() {
        StorageQuickThumbnailManager storageQuickThumbnailManager;
        synchronized (StorageQuickThumbnailManager.class) {
            if (sManager == null) {
                sManager = new StorageQuickThumbnailManager();
            }
            storageQuickThumbnailManager = sManager;
        }
        return storageQuickThumbnailManager;
    }

    /**
     * The header and the pixel bytes are written in two calls to the same path; the buffer is
     * sized by getByteCount, so the pixel data stays in the bitmap's own format.
     */
    public static void write(Bitmap bitmap, String thumbnailPath) {
        Log.begin(TAG, "StorageQuickThumbnailManager.write");
        FileUtil.writeFile(createHeader(bitmap), thumbnailPath);
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(byteBuffer);
        Log.v(TAG, "file name : " + thumbnailPath);
        FileUtil.write(byteBuffer.array(), thumbnailPath, true);
        Log.end(TAG, "StorageQuickThumbnailManager.write");
    }

    /**
     * The file removed is the title's thumbnail under the internal path's "cache" folder.
     */
    public void deleteCache(String fpFakePhotoTitle) {
        Log.d(TAG, "deleteCache: " + fpFakePhotoTitle);
        if (this.mStoragePath == null) {
        } else {
            FileUtil.deleteFile(this.mInternalPath + "/cache/" + fpFakePhotoTitle + ".thumbnail");
        }
    }

    public void deleteCache(String path, String name) {
        Log.d(TAG, "deleteCache: " + path + name);
        if (path == null) {
        } else {
            FileUtil.deleteFile(this.mInternalPath + "/cache/" + name + ".thumbnail");
        }
    }

    public StorageService.CameraStoragePathChangedCallback getStoragePathChangedCallback() {
        return this;
    }

    @Override
    public void onCameraPreferStoragePathChanged(String newPath) {
        this.mStoragePath = newPath;
    }

    /**
     * Keeps at most one file in the "latest" folder: the folder is cleared before the new
     * thumbnail is written, and nothing is rewritten if this title's file already exists.
     */
    public void saveLatestThumbnail(String storagePath) {
        synchronized (this) {
            if (this.mBitmap == null || this.mTitle == null || storagePath == null) {
            } else {
                Log.d(TAG, "[schedule] saveLatestThumbnail");
                String path = storagePath + "/cache/latest/" + this.mTitle + ".thumbnail";
                if (!FileUtil.isFileAvailable(path)) {
                    FileUtil.clearDir(new File(storagePath + "/cache/latest/"));
                    write(this.mBitmap, path);
                } else {
                    Log.d(TAG, "latest file available, do not write again");
                }
            }
        }
    }

    /**
     * Null arguments are ignored. The bitmap passed in is recycled before returning, so the caller
     * must not use it afterwards.
     */
    public void set(Bitmap bitmap, String title, String storagePath) {
        if (bitmap == null || title == null || storagePath == null) {
            return;
        }
        Log.d(TAG, "[schedule] create quick thumbnail");
        synchronized (this) {
            this.mTitle = title;
            if (!(this.mBitmap == null || this.mBitmap.isRecycled())) {
                this.mBitmap.recycle();
            }
            this.mBitmap = bitmap.copy(bitmap.getConfig(), false);
        }
        // A quick thumbnail is needed only until the real JPEG exists.
        if (!FileUtil.isFileAvailable(storagePath + "/" + title + ".jpg")) {
            write(bitmap, this.mInternalPath + "/cache/" + title + ".thumbnail");
        }
        // The kept bitmap is always a separate copy, so the passed one is no longer shared.
        bitmap.recycle();
    }

    public void setInternalPath(String internalPath) {
        this.mInternalPath = internalPath;
    }
}
