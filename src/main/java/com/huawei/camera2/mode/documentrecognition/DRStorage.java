/*
 * Writes a document-capture result to the camera's storage directory as one JPEG file, then
 * registers it with the media store and the thumbnail service. The file holds the processed image,
 * then the unprocessed capture, then a fixed-width trailer that records that capture's byte
 * length. getRectifyDirectory picks the folder, getTAG builds the trailer, and saveData writes the
 * file and publishes it.
 */
package com.huawei.camera2.mode.documentrecognition;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.util.Size;

import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.service.ThumbnailService;
import com.huawei.camera2.storageservice.Storage;
import com.huawei.camera2.utils.BitmapUtil;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.MediaNameUtil;
import com.huawei.camera2.utils.Util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DRStorage {
    private static final String TAG = "osgi " + "NCAM_" + DRStorage.class.getSimpleName();

    public static String getRectifyDirectory(StorageService storageService) {
        // The preferred path wins, and the internal path is used only when it is null; saveData
        // appends the file name directly, so no separator is added here.
        String FileDirectory = storageService.getCameraPreferStoragePath();
        if (null == FileDirectory) {
            Log.d(TAG, "save image,storage prefer path is null");
            FileDirectory = storageService.getCameraInternalStoragePath();
        }
        return FileDirectory;
    }

    /**
     * Builds "RECTIFY_" plus the length in decimal, right-padded with spaces to 20 characters; for
     * 12345 that is 13 characters plus 7 spaces. Longer text is returned unpadded because the
     * padding count goes negative and the loop does not run.
     */
    private static String getTAG(long length) {
        final String TAG = "RECTIFY_" + Long.toString(length);
        final int LEN = 20;
        StringBuffer TagBuffer = new StringBuffer(LEN);
        TagBuffer.append(TAG);
        int padding = LEN - TagBuffer.length();
        for (int i = 0; i < padding; i++) {
            TagBuffer.append(' ');
        }
        return TagBuffer.toString();
    }

    public static Uri saveData(Context context, byte[] mData, byte[] NeedSaveData, StorageService storageService, ThumbnailService thumbnailService, Location location) {
        // With no processed image, the original is written into both halves of the file;
        // NeedSaveData itself must not be null, because its length is read below.
        if (mData == null) {
            mData = NeedSaveData;
            Log.e(TAG, "data == null");
        }
        long dateTaken = System.currentTimeMillis();
        String fileName = MediaNameUtil.createJpegName(dateTaken);
        String filePath = getRectifyDirectory(storageService) + fileName + ".jpg";
        Log.i(TAG, "saveData filePath == " + filePath);

        File f = new File(filePath);
        String directory = f.getParent();
        if (!FileUtil.makeAndCheckDirectory(directory)) {
            Log.e(TAG, String.format("writeFile directory is not available path : %s", directory));
            return null;
        }
        FileOutputStream out = null;
        DataOutputStream dos = null;
        try {
            // The stream opens in append mode, so if a file of that name already exists the new
            // bytes follow its old content.
            out = new FileOutputStream(filePath, true);
            dos = new DataOutputStream(out);
            dos.write(mData, 0, mData.length);
            dos.write(NeedSaveData, 0, NeedSaveData.length);
            // ISO-8859-1 maps each trailer character to one byte, so the trailer adds exactly 20
            // bytes whenever the length has at most 12 digits.
            dos.write(getTAG(NeedSaveData.length).getBytes("ISO-8859-1"));
            dos.flush();
            // Read after flushing, this is the total number of bytes written, for example 800000 +
            // 1200000 + 20 = 2000020, and it is recorded as the file size.
            int size = dos.size();

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            int width = 0;
            int height = 0;
            // Dimensions come from the processed image's JPEG header; if they cannot be read, the
            // media store entry gets 0 for both.
            Size size_ = Util.getJpegSize(mData);
            if (null != size_) {
                width = size_.getWidth();
                height = size_.getHeight();
            }
            // The thumbnail is decoded from the processed image, not from the original.
            Bitmap bitmap = Util.makeBitmap(mData, 540, 0);
            thumbnailService.updateThumbnail(BitmapUtil.toTumbnailBitmap(bitmap));
            // The entry is stamped with the current time rather than dateTaken, and it also
            // receives the original's byte length.
            Storage.addImageToMediaStore(context.getContentResolver(), fileName, System.currentTimeMillis(), location, 0, size, filePath, width, height, false, false, NeedSaveData.length);
            storageService.updateStorageSpace(null);
            return null;
        } catch (IOException e) {
            // A write failure is only logged; the streams are still closed below and the method
            // returns null.
            Log.e(TAG, e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        return null;
    }
}
