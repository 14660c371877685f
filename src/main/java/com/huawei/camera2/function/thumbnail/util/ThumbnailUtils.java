/*
 * Finds the newest image or video in the camera's storage buckets through the media store, and
 * turns it into a content URI or a thumbnail bitmap. Both query methods build the same selection:
 * media type image or video, a date taken above zero, a bucket ID among the SD card directories
 * and the internal directory, and no burst frames that have a matching cover file. Bucket IDs come
 * from hashing lowercased directory paths, and the query uses a merged list of the image and video
 * columns. When an image's file is missing, a raw pixel cache file in the internal directory's
 * cache folder is decoded instead. The class keeps no state besides constants set once in the
 * static initializer.
 */
package com.huawei.camera2.function.thumbnail.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;

import com.huawei.camera2.storageservice.StorageUtil;
import com.huawei.camera2.utils.BitmapUtil;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2.utils.exif.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class provides some methods to get some image/video informations. <br>
 */
public class ThumbnailUtils {
    private static final String TAG = "osgi NCAM_" + ThumbnailUtils.class.getSimpleName();
    private static final String[] IMAGE_PROJECTION;
    private static final String[] VIDEO_PROJECTION;
    private static Uri EXTERNAL_FILE_URI;

    static {
        // Column order matters only for the merged projection, which keeps these image columns
        // first in this order.
        IMAGE_PROJECTION = new String[] {
                Media._ID,
                Media.MIME_TYPE,
                Media.DATA,
                Media.BUCKET_ID,
                Media.ORIENTATION,
                Media.DATE_TAKEN
        };
        VIDEO_PROJECTION = new String[] {
                Video.Media._ID,
                Video.Media.MIME_TYPE,
                Video.Media.DATA,
                Video.Media.BUCKET_ID,
                Video.Media.DATE_TAKEN
        };
        // Content URI of the media store files table on the external volume, so one query can
        // return images and videos together.
        EXTERNAL_FILE_URI = Files.getContentUri("external");
    }

    /**
     * Lowercases the path with the US locale and takes its int hashCode, widened to long, so the
     * ID can be negative; equal paths that differ only in case give the same ID.
     */
    private static long getBucketId(String directory) {
        return directory.toLowerCase(Locale.US).hashCode();
    }

    /**
     * Builds internalDirectory + "/cache/" + the file name after the last slash, with ".jpg"
     * swapped for ".thumbnail", and returns null for a null path or when that file does not exist.
     * Example: "/a/IMG_1.jpg" with directory "/d" gives "/d/cache/IMG_1.thumbnail". The replace is
     * case-sensitive and hits every ".jpg" in the name, so a name ending in ".JPG" keeps that
     * ending.
     */
    public static String getCachedThumbnailPath(String path, String internalDirectory) {
        if (path == null) {
            return null;
        }
        String imageName = path.substring(path.lastIndexOf("/") + 1);
        String cachePath = (internalDirectory + "/cache/" + imageName);
        cachePath = cachePath.replace(".jpg", ".thumbnail");
        Log.d(TAG, "cachePath: " + cachePath);
        if (!FileUtil.isFileExist(cachePath)) {
            cachePath = null;
        }
        return cachePath;
    }

    /**
     * Starts from the image columns, adds each video column whose name is not already present,
     * then adds media_type if it is missing, so no column name appears twice.
     */
    private static String[] getImageAndVideoMergeProjection() {
        List<String> verifiedArray = new ArrayList<>();
        for (String item : IMAGE_PROJECTION) {
            verifiedArray.add(item);
        }
        for (String item : VIDEO_PROJECTION) {
            if (!verifiedArray.contains(item)) {
                verifiedArray.add(item);
            }
        }
        if (!verifiedArray.contains(Files.FileColumns.MEDIA_TYPE)) {
            verifiedArray.add(Files.FileColumns.MEDIA_TYPE);
        }
        return verifiedArray.toArray(new String[verifiedArray.size()]);
    }

    /**
     * Returns the images or videos content URI with the newest row's _id appended, or null when
     * the query fails, the MIME type is null or neither image nor video, or the secure-camera
     * check rejects the row.
     */
    public static Uri getLatestPictureUri(ContentResolver resolver, Context context, Bundle extras) {
        long internalDirectoryBucketId = getBucketId(StorageUtil.getInternalDirectory(context));
        // Each SD card bucket ID arrives with a trailing comma, so appending the internal ID gives
        // a valid SQL list: with IDs 5 and 7 and internal ID 9 the list is "5,7,9", and with no SD
        // cards it is just "9".
        String sdCardDirectoryBucketIds = getSdcardBucketId(context);
        Log.d(TAG, "SECONDARY_CAMERA_BUCKET_ID is " + sdCardDirectoryBucketIds);
        // The subquery removes burst frames that have a cover. For a cover named
        // BURST001_COVER.JPG, cutting the length of '000_COVER.JPG' (13) leaves "BURST". A frame
        // BURST001.JPG cut by the length of '000.JPG' (7) also leaves "BURST", so that frame is
        // excluded. The cover itself keeps more characters and stays.
        String burstCoverSelection = Files.FileColumns.DATE_TAKEN + " > ? AND " +
                Files.FileColumns.BUCKET_ID + " IN (" + sdCardDirectoryBucketIds + internalDirectoryBucketId + ") AND " +
                "substr(" + Files.FileColumns.DATA + ", 1, length(" + Files.FileColumns.DATA + ")" +
                " - length('000.JPG')) NOT IN " +
                "(SELECT substr(" + Files.FileColumns.DATA + ", 1, length(" + Files.FileColumns.DATA + ")" +
                " - length('000_COVER.JPG')) FROM files" + " WHERE " +
                Files.FileColumns.MEDIA_TYPE + " = " + Files.FileColumns.MEDIA_TYPE_IMAGE + " AND " +
                Files.FileColumns.BUCKET_ID + " IN (" + sdCardDirectoryBucketIds + internalDirectoryBucketId + ") AND " +
                Files.FileColumns.DATA + " LIKE '%BURST____COVER.JPG')";
        // The "limit" parameter with "0,1" asks the provider for one row; sorting by date taken
        // and then _id, both descending, makes that row the newest.
        Uri limitUri = EXTERNAL_FILE_URI.buildUpon().appendQueryParameter("limit", "0,1").build();
        Cursor cursor = null;
        try {
            String[] arrayOfString = getImageAndVideoMergeProjection();
            String clause = Files.FileColumns.MEDIA_TYPE + " IN (" + Files.FileColumns.MEDIA_TYPE_IMAGE + "," + Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
            cursor = resolver.query(limitUri, arrayOfString, clause + " AND " + burstCoverSelection, new String[] {
                    Long.toString(0L)
            }, Media.DATE_TAKEN + " DESC, " + Media._ID + " DESC");
            if (cursor == null) {
                return null;
            }
            // The result of moveToFirst is not checked; on an empty cursor the column reads below
            // throw, and the catch turns that into null.
            cursor.moveToFirst();
            if (extras != null) {
                boolean secureCamera = extras.getBoolean("is-secure-camera", false);
                boolean startingFromRapid = extras.getBoolean("is_starting_from_rapid", false);
                boolean remoteControl = extras.getBoolean("is_remote_control", false);
                // Java precedence makes this (secureCamera && !startingFromRapid) ||
                // remoteControl. Example: with start-taken-time 1000 and a newest date taken of
                // 900, the item is older than the session and null is returned.
                if (secureCamera && !startingFromRapid || remoteControl) {
                    long latestImageDateTaken = cursor.getLong(cursor.getColumnIndexOrThrow(Media.DATE_TAKEN));
                    if (extras.getLong("start-taken-time", 0L) > latestImageDateTaken) {
                        Log.d(TAG, "do not show old thumbnail in secure camera");
                        return null;
                    }
                }
            }

            String mimetype = cursor.getString(cursor.getColumnIndexOrThrow(Media.MIME_TYPE));
            if (mimetype == null) {
                return null;
            }
            Log.d(TAG, "thumbnail mime type: " + mimetype);
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(Media._ID));
            Uri uri = null;
            if (mimetype.startsWith("image/")) {
                uri = Media.EXTERNAL_CONTENT_URI;
            } else if (mimetype.startsWith("video/")) {
                uri = Video.Media.EXTERNAL_CONTENT_URI;
            }
            if (uri != null) {
                uri = Uri.withAppendedPath(uri, Integer.toString(id));
            }
            return uri;
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            return null;
        } finally {
            FileUtil.closeSilently(cursor);
        }
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("REC_CATCH_EXCEPTION")
    public static Bitmap getLatestThumbnail(ContentResolver resolver, Context context, Bundle extras) {
        // Despite the variable name, this holds the internal directory; it provides the internal
        // bucket ID and also the base for the cache lookup below.
        String sdCardDirectoryPath = StorageUtil.getInternalDirectory(context);
        long internalDirectoryBucketId = getBucketId(sdCardDirectoryPath);
        String sdCardDirectoryBucketIds = getSdcardBucketId(context);
        Log.d(TAG, "SECONDARY_CAMERA_BUCKET_ID is " + sdCardDirectoryBucketIds);
        String burstCoverSelection = Files.FileColumns.DATE_TAKEN + " > ? AND " +
                Files.FileColumns.BUCKET_ID + " IN (" + sdCardDirectoryBucketIds + internalDirectoryBucketId + ") AND " +
                "substr(" + Files.FileColumns.DATA + ", 1, length(" + Files.FileColumns.DATA + ")" +
                " - length('000.JPG')) NOT IN " +
                "(SELECT substr(" + Files.FileColumns.DATA + ", 1, length(" + Files.FileColumns.DATA + ")" +
                " - length('000_COVER.JPG')) FROM files" + " WHERE " +
                Files.FileColumns.MEDIA_TYPE + " = " + Files.FileColumns.MEDIA_TYPE_IMAGE + " AND " +
                Files.FileColumns.BUCKET_ID + " IN (" + sdCardDirectoryBucketIds + internalDirectoryBucketId + ") AND " +
                Files.FileColumns.DATA + " LIKE '%BURST____COVER.JPG')";
        Uri limitUri = EXTERNAL_FILE_URI.buildUpon().appendQueryParameter("limit", "0,1").build();
        Cursor cursor = null;
        Bitmap bitmap = null;
        try {
            String[] arrayOfString = getImageAndVideoMergeProjection();
            String clause = Files.FileColumns.MEDIA_TYPE + " IN (" +
                    Files.FileColumns.MEDIA_TYPE_IMAGE + "," + Files.FileColumns.MEDIA_TYPE_VIDEO + ")" + " AND " + burstCoverSelection;
            cursor = resolver.query(limitUri, arrayOfString, clause, new String[] {
                    Long.toString(0L)
            }, Media.DATE_TAKEN + " DESC, " + Media._ID + " DESC");
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            if (extras != null) {
                boolean secureCamera = extras.getBoolean("is-secure-camera", false);
                boolean startingFromRapid = extras.getBoolean("is_starting_from_rapid", false);
                boolean remoteControl = extras.getBoolean("is_remote_control", false);
                if (secureCamera && !startingFromRapid || remoteControl) {
                    long latestImageDateTaken = cursor.getLong(cursor.getColumnIndexOrThrow(Media.DATE_TAKEN));
                    if (extras.getLong("start-taken-time", 0L) > latestImageDateTaken) {
                        Log.d(TAG, "do not show old thumbnail in secure camera");
                        return null;
                    }
                }
            }
            String path = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
            if (path == null) {
                return null;
            }
            Log.d(TAG, "thumbnail cursor path: " + path);
            String mine = cursor.getString(cursor.getColumnIndexOrThrow(Media.MIME_TYPE));
            if (mine == null) {
                return null;
            }
            Log.d(TAG, "thumbnail mime type: " + mine);
            if (mine.startsWith("image/")) {
                // The media store row can outlive its file, so the raw cache file is the only
                // fallback for an image; when it is absent, no thumbnail is produced.
                if (!FileUtil.isFileExist(path)) {
                    path = getCachedThumbnailPath(path, sdCardDirectoryPath);
                    if (path == null) {
                        return null;
                    }
                    Log.d(TAG, "thumbnail cache path: " + path);
                    bitmap = makeCachedThumbnailBitmap(path);
                } else {
                    int orientationIndex = cursor.getColumnIndex(Media.ORIENTATION);
                    int orientation = cursor.getInt(orientationIndex);
                    // Tries the EXIF embedded thumbnail first, and any failure leaves bitmap null,
                    // which triggers the full-file decode below.
                    ExifInterface exifInterface = new ExifInterface();
                    try {
                        exifInterface.readExif(path);
                        byte[] arrayOfByte = exifInterface.getThumbnail();
                        bitmap = Util.makeBitmap(arrayOfByte, 540, orientation);
                    } catch (Exception e) {
                        Log.d(TAG, e.getMessage());
                    }
                    if (bitmap == null) {
                        // getColumnIndex returns -1 for a missing column, so the orientation is
                        // passed only for a positive index.
                        if (orientationIndex > 0) {
                            bitmap = Util.makeBitmap(new File(path), 540, orientation);
                        } else {
                            bitmap = Util.makeBitmap(new File(path), 540);
                        }
                    }
                }
            } else {
                // Any MIME type that does not start with "image/" is treated as a video here and
                // goes to the platform video thumbnail call.
                bitmap = android.media.ThumbnailUtils.createVideoThumbnail(path, Video.Thumbnails.MINI_KIND);
            }
            // The source bitmap is recycled only after conversion, so callers receive only the
            // converted result; a null source skips recycling.
            Bitmap thumbnailPicture = BitmapUtil.toTumbnailBitmap(bitmap);
            if (bitmap != null) {
                bitmap.recycle();
            }
            return thumbnailPicture;
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            return null;
        } finally {
            FileUtil.closeSilently(cursor);
        }
    }

    /**
     * Builds a thumbnail from encoded image bytes with the same decode bound and orientation
     * handling as the query path, and returns null for null input.
     */
    public static Bitmap getLatestThumbnail(byte[] image, int orientation) {
        if (image == null) {
            return null;
        }
        Bitmap bitmap = Util.makeBitmap(image, 540, orientation);
        Bitmap thumbnailPicture = BitmapUtil.toTumbnailBitmap(bitmap);
        if (bitmap != null) {
            bitmap.recycle();
        }
        return thumbnailPicture;
    }

    /**
     * Returns each SD card camera directory's bucket ID followed by a comma, for example "5,7,",
     * or an empty string when there are none.
     */
    private static String getSdcardBucketId(Context context) {
        List<String> externalDirecotyList = StorageUtil.getCameraSdcardStoragePathList(context);
        StringBuilder builder = new StringBuilder();
        for (String externalDirectory : externalDirecotyList) {
            Log.d(TAG, "externalDirectory is " + externalDirectory);
            builder.append(getBucketId(externalDirectory)).append(",");
        }
        return builder.toString();
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("REC_CATCH_EXCEPTION")
    private static Bitmap makeCachedThumbnailBitmap(String cacheFilePath) {
        FileInputStream fileInputStream = null;
        try {
            byte[] buffer = new byte[16];
            fileInputStream = new FileInputStream(cacheFilePath);
            if (fileInputStream.read(buffer, 0, buffer.length) != buffer.length) {
                return null;
            }
            // Width and height are unsigned little-endian 16-bit values: header bytes 8 = 0x40 and
            // 9 = 0x01 give width 320, and bytes 12 = 0xF0 and 13 = 0x00 give height 240, so the
            // pixel read asks for 307200 bytes.
            int width = (Util.byteToUnsigned(buffer[9]) << 8) + Util.byteToUnsigned(buffer[8]);
            int height = (Util.byteToUnsigned(buffer[13]) << 8) + Util.byteToUnsigned(buffer[12]);
            buffer = new byte[width * height * 4];
            // A single read returning fewer bytes than requested also gives null.
            if (fileInputStream.read(buffer, 0, buffer.length) != buffer.length) {
                return null;
            }

            // A zero width or height makes createBitmap throw, and the catch then yields null.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (bitmap != null) {
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(buffer, 0, buffer.length));
            }
            return bitmap;
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        } finally {
            FileUtil.closeSilently(fileInputStream);
        }
        return null;
    }
}
