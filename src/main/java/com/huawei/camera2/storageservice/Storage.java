/*
 * Saves JPEG bytes to files and registers them in the MediaStore images table through a
 * ContentResolver. addImage writes a new file and then inserts its row through
 * addImageToMediaStore. newImage inserts a row that holds only a path, title, dates and size;
 * updateImage later resolves the path behind such a uri, writes the bytes there and refreshes the
 * row's columns. If a write to external storage fails and internal storage has room, both addImage
 * and updateImage retry on internal storage and report through the static callback. A null return
 * signals a failed step, and on beta builds a checksum is recorded after each successful write.
 */
package com.huawei.camera2.storageservice;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;

import com.huawei.camera2.utils.ApiHelper;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.ImageChecksumUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.StringUtil;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2.utils.radar.CameraBusinessRadar;

import java.io.File;

public class Storage {
    private static final String TAG = "osgi NCAM_"
            + Storage.class.getSimpleName();
    /**
     * Static, so one callback serves every call; it stays null, and no write events are reported,
     * until setFileWriteCallback is called.
     */
    private static StorageWriteFileCallback mFileWriteCb = null;

    /**
     * Writes the JPEG to storagePath + title + ".jpg", falling back to internal storage when an
     * external write fails, then inserts the MediaStore row only if needUpdateThumb is true.
     */
    public static Uri addImage(ContentResolver contentResolver, String title, String storagePath, long dateTaken,
                               Location location, int orientation, byte[] jpeg, int width,
                               int height, boolean isHdrOn, boolean isVirtualAperture, boolean needUpdateThumb) {
        Log.v(TAG,"add image");
        // Nothing is inserted between the parts, so storagePath must already end with a separator,
        // e.g. "/dir/" and "IMG_1" give "/dir/IMG_1.jpg".
        String path = generateFilepath(title, storagePath);
        if (storagePath == null) {
            return null;
        }
        // Burst images are written under a ".tmp" name and renamed, so the final name never points
        // at a half-written file; this branch has no internal-storage fallback.
        if (storagePath.endsWith(".burst")) {
            String temFilePath = path + ".tmp";
            if (!FileUtil.writeFile(jpeg, temFilePath)) {
                return null;
            } else {
                File file = new File(temFilePath);
                if (!file.renameTo(new File(path))) {
                    return null;
                }
            }
        } else if (!FileUtil.writeFile(jpeg, path)) {
            //if write failed
            //if is internal storage path, do nothing
            if (!StorageUtil.isExternalStoragePath(path) || !StorageUtil.isInternalStorageHasEnoughStorageSpace()) {
                return null;
            }
            // The listener hears about the external failure before the internal resave is tried.
            if (mFileWriteCb != null) {
                mFileWriteCb.onWriteFileToExternalFail();
            }

            // resave to internal storage
            path = StorageUtil.generateInternalStoragePath(path);
            // From here path points into internal storage, so the checksum and the MediaStore row
            // both use the internal location.
            if (!FileUtil.writeFile(jpeg, path)) {
                CameraBusinessRadar.saveRadarWithLog(
                        "100",
                        "1101",
                        "SS2012",
                        65,
                        "resave to internal failed, path("
                                + StorageUtil.generateInternalStoragePath(path)
                                + "), title(" + title + ")");
                return null;
            }

            if (mFileWriteCb != null) {
                mFileWriteCb.onResaveToInternalSuccess();
            }
        }

        // Runs for whichever location the file finally landed in.
        if(CustomConfigurationUtil.isBETAVersion()){
            ImageChecksumUtil.saveNewInfoToProvider(contentResolver,path,jpeg);
        }

        // The file is already on disk at this point, so a null return here does not mean the write
        // failed.
        if (!needUpdateThumb) {
            return null;
        }
        // A rectify offset of 0 means addImageToMediaStore skips the rectify column.
        return addImageToMediaStore(contentResolver, title, dateTaken, location, orientation, jpeg.length, path, width, height, isHdrOn, isVirtualAperture, 0);
    }

    /**
     * Builds one row from the capture data and inserts it into the external images table; any
     * Throwable from the insert is logged and gives null.
     */
    public static Uri addImageToMediaStore(ContentResolver contentResolver, String title, long dateTaken, Location location, int orientation, int jpegLength, String path, int width, int height, boolean isHdrOn, boolean isVirtualAperture, int rectifyOffset) {
        long beginTime = System.currentTimeMillis();
        ContentValues values = new ContentValues(14);
        values.put(ImageColumns.TITLE, title);
        values.put(ImageColumns.DISPLAY_NAME, title + ".jpg");
        values.put(ImageColumns.DATE_TAKEN, Long.valueOf(dateTaken));
        // DATE_TAKEN is in milliseconds but DATE_MODIFIED in seconds, e.g. dateTaken 1500 gives 1.
        values.put(ImageColumns.DATE_MODIFIED, Long.valueOf(dateTaken / 1000));
        values.put(ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(ImageColumns.ORIENTATION, Integer.valueOf(orientation));
        values.put(Media.DATA, path);
        values.put(ImageColumns.SIZE, Integer.valueOf(jpegLength));
        setImageHDR(values, isHdrOn);
        setImageDepth(values, isVirtualAperture);
        setImageSize(values, width, height);
        // Only positive offsets are stored, and only where the platform supports the column.
        if(rectifyOffset > 0){
            setImageRectify(values, rectifyOffset);
        }

        // Without a location the latitude and longitude columns are left unset.
        if (location != null) {
            Double LATITUDE = Double.valueOf(location.getLatitude());
            Double LONGITUDE = Double.valueOf(location.getLongitude());
            values.put(ImageColumns.LATITUDE, LATITUDE);
            values.put(ImageColumns.LONGITUDE, LONGITUDE);
        }
        try {
            return contentResolver.insert(Media.EXTERNAL_CONTENT_URI, values);
        } catch(Throwable t) {
            Log.e(TAG, String.format("addImageToMediaStore failed:" + t));
            Log.v(TAG, String.format("[schedule] addImageToMediaStore cost: %d", System.currentTimeMillis() - beginTime));
            return null;
        }
    }

    /**
     * Errors from the delete are only logged, so callers cannot tell whether the row was removed.
     */
    public static void deleteUri(ContentResolver contentResolver, Uri uri) {
        try {
            contentResolver.delete(uri, null, null);
        } catch (Exception e) {
            Log.e(TAG, String.format("deleteUri got Exception:%s", e.getMessage()));
        }
    }

    private static String generateFilepath(String title, String storagePath) {
        return storagePath + title + ".jpg";
    }

    /**
     * Inserts a placeholder row with a path but writes no file; updateImage can later fill in the
     * bytes and the remaining columns for the returned uri.
     */
    public static Uri newImage(ContentResolver contentResolver, String title, String storagePath, long dateTaken, int width, int height) {
        String filepath = generateFilepath(title, storagePath);
        ContentValues values = new ContentValues(7);
        values.put(ImageColumns.DATE_TAKEN, Long.valueOf(dateTaken));
        values.put(ImageColumns.DATE_MODIFIED, Long.valueOf(dateTaken / 1000));
        values.put(ImageColumns.DATA, filepath);
        values.put(ImageColumns.TITLE, title);
        values.put(ImageColumns.DISPLAY_NAME, title + ".jpg");
        setImageSize(values, width, height);
        try {
            Log.d(TAG, "values: " + values.toString());
            Uri uri = contentResolver.insert(Media.EXTERNAL_CONTENT_URI, values);
            Log.d(TAG, "newImage, api2, uri: " + uri);
            return uri;
        } catch (Throwable t) {
            Log.e(TAG, String.format("newImage failed:" + t));
            return null;
        }
    }

    /**
     * Replaces the callback for every later call, because the field is static.
     */
    public static void setFileWriteCallback(StorageWriteFileCallback storageWriteFileCallback) {
        mFileWriteCb = storageWriteFileCallback;
    }

    /**
     * The refocus column gets the value 2 only when the platform has the column and virtual
     * aperture was used.
     */
    private static void setImageDepth(ContentValues values, boolean isVirtualAperture) {
        if (ApiHelper.HAS_MEDIA_COLUMNS_HW_IMAGE_REFOCUS && isVirtualAperture) {
            values.put("hw_image_refocus", 2);
        }
    }

    /**
     * Stores 1 when HDR was on and 0 otherwise.
     */
    private static void setImageHDR(ContentValues values, boolean isPhotoHdrOn) {
        try {
            // only put the HDR column when the platform declares it
            ImageColumns.class.getDeclaredField("IS_HDR");
            int is_not_hdr = 0;
            String IMAGES_COLUMNS_IS_HDR = "IS_HDR";
            if (isPhotoHdrOn) {
                is_not_hdr = 1;
            }
            values.put(IMAGES_COLUMNS_IS_HDR, Integer.valueOf(is_not_hdr));
        } catch (NoSuchFieldException noSuchField) {
            Log.d(TAG, "Do not have IMAGES_COLUMNS_IS_HDR");
        }
    }

    /**
     * Skipped on platforms without the rectify column, so the offset is silently dropped there.
     */
    private static void setImageRectify(ContentValues values, int rectifyOffset) {
        if (ApiHelper.HAS_MEDIA_COLUMNS_HW_RECTIFY_OFFSET) {
            values.put("hw_rectify_offset", rectifyOffset);
        }
    }

    private static void setImageSize(ContentValues values, int width, int height) {
        values.put(ImageColumns.WIDTH, Integer.valueOf(width));
        values.put(ImageColumns.HEIGHT, Integer.valueOf(height));
    }

    /**
     * Writes the bytes to the file behind an existing uri and refreshes its columns, falling back
     * to a brand-new image when the uri has no path or the write fails.
     */
    public static Uri updateImage(ContentResolver contentResolver, Uri uri, String title, String storagePath, Location location, int orientation, byte[] jpeg, int width, int height, boolean isHdrOn, boolean isVirtualAperture) {
        long beginTime = System.currentTimeMillis();
        Log.d(TAG, "updateImage, api2, uri: " + uri);
        String path = Util.picUri2Path(contentResolver, uri);
        // A missing title is taken from the file path so the matching quick thumbnail can still be
        // found and deleted.
        if (title == null) {
            title = Util.getTitleFromPicPath(path);
        }
        // The uri no longer maps to a file: its stale row and cached thumbnail are dropped and the
        // image is saved as a new one under a fresh title and the current time.
        if (StringUtil.isEmptyString(path)) {
            Log.e(TAG, "updateImage path not Available, uri:" + uri);
            CameraBusinessRadar.saveRadarWithLog("100", "1101", 65, "query uri failed:" + title + " uri:" + uri);
            if (uri != null) {
                deleteUri(contentResolver, uri);
            }
            if (!StringUtil.isEmptyString(title)) {
                StorageQuickThumbnailManager.getInstance().deleteCache(title);
            }
            long now = System.currentTimeMillis();
            return addImage(contentResolver, StorageUtil.getPhotoTitle(now), storagePath, now, location, orientation, jpeg, width, height, isHdrOn, isVirtualAperture, true);
        }
        // Writing to ".tmp" and then renaming keeps a partly written file from replacing the
        // existing one.
        String filePath = path + ".tmp";
        if (!FileUtil.writeFile(jpeg, filePath) || !FileUtil.rename(filePath, path)) {
            Log.e(TAG, String.format("[schedule] Image save Failed, path:%s .", filePath));
            // The row is removed first because no file now backs it, whichever way the retry goes.
            deleteUri(contentResolver, uri);
            CameraBusinessRadar.saveRadarWithLog("100", "1101", 65, "save image failed:" + title + " path:" + path);
            // Same fallback rule as addImage: only an external path with enough internal space is
            // retried, under a new title in the internal storage path.
            if (StorageUtil.isExternalStoragePath(path) && StorageUtil.isInternalStorageHasEnoughStorageSpace()) {
                if (mFileWriteCb != null) {
                    mFileWriteCb.onWriteFileToExternalFail();
                }
                long curTime = System.currentTimeMillis();
                Uri newUri = addImage(contentResolver,
                        StorageUtil.getPhotoTitle(curTime),
                        StorageUtil.generateInternalStoragePath(storagePath),
                        curTime, location, orientation, jpeg, width, height, isHdrOn, isVirtualAperture, true);
                // A null uri from the retry means the internal save failed as well.
                if (newUri == null) {
                    CameraBusinessRadar.saveRadarWithLog(
                            "100",
                            "1101",
                            "SS2012",
                            65,
                            "resave to internal failed, path("
                                    + StorageUtil.generateInternalStoragePath(storagePath)
                                    + "), title("
                                    + title
                                    + ")");
                } else if (mFileWriteCb != null) {
                    mFileWriteCb.onResaveToInternalSuccess();
                }
                return newUri;
            }
            return null;
        } else {
            // The file is in place; from here only the row's columns are updated.
            ContentValues contentValues = new ContentValues(11);
            String[] projection = new String[]{ImageColumns.DATE_TAKEN};
            Cursor cursor = null;
            try {
                // The existing DATE_TAKEN is read back so the update keeps the original capture
                // time instead of the time of this write.
                cursor = contentResolver.query(uri, projection, null, null, null);
                if (cursor != null) {
                    int columnIndexOrThrow = cursor.getColumnIndexOrThrow(ImageColumns.DATE_TAKEN);
                    cursor.moveToFirst();
                    // The column is copied only when its index lies inside the cursor's columns.
                    if (columnIndexOrThrow < cursor.getColumnCount()) {
                        contentValues.put(ImageColumns.DATE_TAKEN, cursor.getString(columnIndexOrThrow));
                    }

                }
                // DATE_MODIFIED becomes the current time in seconds.
                contentValues.put(ImageColumns.DATE_MODIFIED, Long.valueOf(System.currentTimeMillis() / 1000));
                contentValues.put(ImageColumns.MIME_TYPE, "image/jpeg");
                contentValues.put(ImageColumns.ORIENTATION, Integer.valueOf(orientation));
                contentValues.put(ImageColumns.SIZE, Integer.valueOf(jpeg.length));
                if (location != null) {
                    contentValues.put(ImageColumns.LATITUDE, Double.valueOf(location.getLatitude()));
                    contentValues.put(ImageColumns.LONGITUDE, Double.valueOf(location.getLongitude()));
                }
                setImageSize(contentValues, width, height);
                setImageHDR(contentValues, isHdrOn);
                setImageDepth(contentValues, isVirtualAperture);
                contentResolver.update(uri, contentValues, null, null);
            }  catch (Throwable t) {
                Log.e(TAG, String.format("update uri got exception : %s", t.getMessage()));
                // On any failure while updating, both the new file and its row are removed so no
                // half-registered image remains.
                FileUtil.deleteFile(path);
                deleteUri(contentResolver, uri);
                CameraBusinessRadar.saveRadarWithLog("100", "1101",
                        65, "update uri got exception:" + t.getMessage());
                return null;
            } finally {
                FileUtil.closeSilently(cursor);
            }
            // The real image now exists, so the quick thumbnail cached under this title is
            // removed.
            StorageQuickThumbnailManager.getInstance().deleteCache(title);
            if(CustomConfigurationUtil.isBETAVersion()) {
                ImageChecksumUtil.saveNewInfoToProvider(contentResolver, path, jpeg);
            }
            Log.v(TAG, String.format("[schedule] updateImage cost: %d", System.currentTimeMillis() - beginTime));
            // On success the caller's uri is returned unchanged.
            return uri;
        }
    }

    /**
     * if image file write failed, may resave it to other storage path.
     */
    public interface StorageWriteFileCallback{
        /**
         * Called when an external write has failed and an internal resave is about to be tried.
         */
        void onWriteFileToExternalFail();
        /**
         * Called only after the internal resave has succeeded.
         */
        void onResaveToInternalSuccess();
    }
}
