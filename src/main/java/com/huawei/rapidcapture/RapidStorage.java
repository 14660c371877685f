/*
 * Saves a captured JPEG through Storage.addImage into a folder chosen by the user's storage
 * preference. getPreferStoragePath tries the preferred storage first and falls back to the other.
 * It returns null when neither has enough space, and save then drops the image.
 * getPreferStoragePath also replaces the static storagePathManager that getStoragePath reads, so
 * getStoragePath works only after it has run.
 */
package com.huawei.rapidcapture;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.huawei.camera2.function.storagelocation.InternalStorageSpaceChecker;
import com.huawei.camera2.function.storagelocation.SdCardStorageSapceChecker;
import com.huawei.camera2.function.storagelocation.StoragePathManager;
import com.huawei.camera2.storageservice.Storage;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.ExifUtil;
import com.huawei.camera2.utils.HwCameraCustUtils;
import com.huawei.camera2.utils.HwCustCustomConfigurationUtil;
import com.huawei.camera2.utils.MediaNameUtil;
import com.huawei.camera2.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RapidStorage {
    private static final String TAG = "RapidCaptureService";

    private static final int STORAGE_LOCATION_INTERNAL = 0;
    private static final int STORAGE_LOCATION_SD_CARD = 1;

    /**
     * Rebuilt on every save by getPreferStoragePath; null before the first save.
     */
    private static StoragePathManager storagePathManager = null;

    private static String getPreferStoragePath(Context context, boolean isPrefStorageSdcard) {
        storagePathManager = new StoragePathManager(context);
        InternalStorageSpaceChecker internalSpaceChecker = new InternalStorageSpaceChecker(storagePathManager);
        SdCardStorageSapceChecker sdcardSpaceChecker = new SdCardStorageSapceChecker(storagePathManager);
        // Example: with the SD card preferred but full and internal storage free, the internal
        // path is returned; with both full, null.
        if (isPrefStorageSdcard) {
            return sdcardSpaceChecker.hasEnoughStorageSpace() ? getStoragePath(STORAGE_LOCATION_SD_CARD) :
                    (internalSpaceChecker.hasEnoughStorageSpace() ? getStoragePath(STORAGE_LOCATION_INTERNAL) : null);
        } else {
            return internalSpaceChecker.hasEnoughStorageSpace() ?  getStoragePath(STORAGE_LOCATION_INTERNAL) :
                    (sdcardSpaceChecker.hasEnoughStorageSpace() ? getStoragePath(STORAGE_LOCATION_SD_CARD) : null);
        }
    }

    private static String getStoragePath(int storagelocation) {
        switch (storagelocation) {
            case STORAGE_LOCATION_INTERNAL:
                return storagePathManager.getCameraInternalStoragePath();
            case STORAGE_LOCATION_SD_CARD:
                // The first path in the set's iteration order is used; a null set yields a null
                // path.
                Set<String> storagePaths = storagePathManager.getCameraSdcardStoragePathSet();
                List<String> storagePathList = new ArrayList<String>();
                if (storagePaths != null) {
                    for (String path : storagePaths) {
                        storagePathList.add(path);
                    }
                    return storagePathList.get(0);
                }
                break;
            default:
                Log.d(TAG, "index is invalid");
                break;
        }
        return null;
    }

    public static void save(Context context, byte[] data) {
        com.huawei.camera2.utils.Log.i(TAG, "save data length :" + data.length);
        HwCustCustomConfigurationUtil configUtil = (HwCustCustomConfigurationUtil)
                HwCameraCustUtils.createObj(HwCustCustomConfigurationUtil.class);
        // "on" means the SD card is preferred. A customisation that puts default storage on the
        // phone switches this to "off", which is then passed to readString as its default.
        String defautStorageLocation = "on";
        if(configUtil != null && configUtil.isDefaultStorageLocOnPhone(context)) {
            defautStorageLocation = "off";
        }
        boolean isPrefStorageSdcard = "on".equals(PreferencesUtil.readString(
                "persist_forever", "storage_location_extension", 3, 63,
                defautStorageLocation));
        String folder = getPreferStoragePath(context, isPrefStorageSdcard);
        if (folder == null) {
            // neither storage has enough space
            return;
        }
        long dateTaken = System.currentTimeMillis();
        // ExifUtil writes width and height into size[0] and size[1]; both stay 0 when the EXIF
        // data lacks them.
        int[] size = {0, 0, 0};
        ExifUtil.getJpegExifForPost(data, size);
        int width = size[0];
        int height = size[1];
        if (width == 0 || height == 0) {
            // Fallback: inJustDecodeBounds makes the decoder read only the image dimensions
            // without allocating pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            width = options.outWidth;
            height = options.outHeight;
        }

        final String filename = MediaNameUtil.createJpegName(dateTaken);
        // Orientation and the depth flag are read from the JPEG bytes themselves and passed to
        // addImage together with the name built from dateTaken.
        int orientation = ExifUtil.getOrientation(data);
        boolean hasDepthData = CameraUtil.hasDepthInfo(data);
        Storage.addImage(context.getContentResolver(), filename, folder, dateTaken,
                null, orientation, data, width, height, false, hasDepthData, true);
    }
}
