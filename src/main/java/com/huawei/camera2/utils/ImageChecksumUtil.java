/*
 * Records a captured picture with the content provider at GALLERY_PRIVIDER_URI. The row holds the
 * file path, the file's last-modified time and a CRC32 of the image bytes. saveNewInfoToProvider
 * computes both derived values and inserts the row. Any failure is logged rather than thrown, so a
 * capture flow calling it never fails because of this bookkeeping.
 */
package com.huawei.camera2.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import java.io.File;
import java.util.zip.CRC32;

public class ImageChecksumUtil {
    private static final String TAG = "ImageChecksumUtil";

    private static final byte[] jpegChecksumHead = new byte[]{-1, -120, -120, -1};
    private static final byte[] jpegChecksumTail = new byte[]{-1, -103, -103, -1};
    private static final byte[] imgNameChecksumHead = new byte[]{-1, 0, 0, -1};
    private static final byte[] imgNameChecksumTail = new byte[]{-1, 17, 17, -1};

    public static final Uri GALLERY_PRIVIDER_URI = Uri.parse("content://com.huawei.gallery.provider2/");

    /**
     * Returns the unsigned 32-bit CRC held in a long, so the result ranges from 0 to 4294967295.
     * If update throws (a null array, for example), 0 is returned. That 0 cannot be told apart
     * from a real checksum of 0.
     */
    private static long getCRC32CheckSumLong(byte[] bytes) {
        long checksumValue = 0;
        CRC32 crc32 = new CRC32();
        try {
            crc32.update(bytes);
            checksumValue = crc32.getValue();
        } catch (Exception e) {
            Log.e(TAG, "exception error: " + e.getMessage());
        }
        return checksumValue;
    }

    /**
     * Gives 0 when the path is missing or is a directory. Otherwise it gives the modification time
     * in epoch milliseconds, which is then stored under "creat_time".
     */
    private static long getLastModifiedTime(String filePath) {
        long lastModifiedTime = 0;
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            lastModifiedTime = file.lastModified();
        }
        Log.v(TAG, "getLastModifiedTime:" + lastModifiedTime);
        return lastModifiedTime;
    }

    public static void saveNewInfoToProvider(ContentResolver resolver, String picturePath, byte[] data) {
        Log.v(TAG, "saveNewInfoToProvider path: " + picturePath);
        ContentValues cv = new ContentValues();
        cv.put("file_path", picturePath);
        cv.put("creat_time", getLastModifiedTime(picturePath));
        cv.put("crc32_data", getCRC32CheckSumLong(data));
        // New rows always start with be_reported set to 0.
        cv.put("be_reported", 0);
        try {
            resolver.insert(GALLERY_PRIVIDER_URI, cv);
        } catch (Exception e) {
            Log.e(TAG, String.format("saveNewInfoToProvider got exception: %s", new Object[]{e.getMessage()}));
        }
    }
}
