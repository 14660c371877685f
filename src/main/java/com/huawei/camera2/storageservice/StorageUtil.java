/*
 * Resolves where camera images are stored and hands captured images to the media save service.
 * Volume discovery uses reflection on StorageManager.getVolumeList and on StorageVolume getters.
 * The primary volume path is cached after its first successful lookup, while a mounted removable
 * volume is searched for again on each call. The path helpers join a volume root with the
 * configured camera directory. The save methods build a file name, fill in a default path where
 * one is missing, and pass the data to MediaSaveManager's asynchronous store calls; startService
 * and endService bind and unbind that service.
 */
package com.huawei.camera2.storageservice;

import android.content.Context;
import android.hardware.camera2.DngCreator;
import android.location.Location;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.huawei.camera2.api.plugin.core.CaptureImage;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.ExifUtil;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.MediaNameUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageUtil {
    private static final String TAG = "StorageUtil";
    /** Path of the primary volume, resolved once and cached */
    private static String mInternalStoragePath = null;

    /**
     * Moves a path from the removable volume root to the same relative path under the primary
     * root. For example, with external root /storage/ABCD and internal root /storage/emulated/0,
     * the path /storage/ABCD/DCIM/Camera/x.jpg becomes /storage/emulated/0/DCIM/Camera/x.jpg. When
     * no removable volume is mounted, the external root falls back to the internal root, so the
     * prefix swap leaves the path unchanged. A null savedPath returns the primary root itself.
     */
    public static String generateInternalStoragePath(String savedPath) {
        String internalStoragePath = getInternalStoragePath(AppUtil.getContext());
        String externalStoragePath = getExternalStoragePath(AppUtil.getContext());
        String generatedPath = savedPath;
        if (null == savedPath) {
            return internalStoragePath;
        }
        if (savedPath.startsWith(externalStoragePath)) {
            generatedPath = internalStoragePath + savedPath.substring(externalStoragePath.length());
            Log.d(TAG, "old path=" + savedPath + ", generateInternalStoragePath=" + generatedPath);
        }
        return generatedPath;
    }

    /**
     * The index is shown one-based and zero-padded to three digits, and only index 0 is tagged as
     * the cover. For example, title IMG_1 with index 0 gives IMG_1_BURST001_COVER, and with index
     * 4 gives IMG_1_BURST005.
     */
    public static String getBurstPhotoTitle(String title, int burstIndex) {
        String pathTemplate = title + "_BURST%03d" + ((burstIndex == 0) ? "_COVER" : "");
        return String.format(pathTemplate, burstIndex + 1);
    }

    /**
     * getCameraStorageDir always starts and ends with a slash, so the result can have a file name
     * appended directly.
     */
    public static String getCameraInternalStoragePath(Context context) {
        return getInternalStoragePath(context) + getCameraStorageDir();
    }

    /**
     * Collects every removable volume whose state is MEDIA_MOUNTED, each followed by the
     * configured camera directory without trailing-slash normalization. Unlike getStroagePath, it
     * does not skip primary or UUID-less volumes and does not stop at the first match. A
     * reflection failure is logged and the entries gathered so far are returned, which may be an
     * empty list.
     */
    public static List<String> getCameraSdcardStoragePathList(Context context) {
        List<String> storagePathList = new ArrayList<String>();

        try {
            StorageManager storageManager = (StorageManager)context.getSystemService(context.STORAGE_SERVICE);
            // getVolumeList and the StorageVolume getters are looked up by name, so any missing
            // class or method lands in the catch blocks below.
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumes = storageManager.getClass().getMethod("getVolumeList");
            Object[] volumes = (Object[])getVolumes.invoke(storageManager);

            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Method getState = storageVolumeClazz.getMethod("getState");
            Method getDescription = storageVolumeClazz.getMethod("getDescription",Class.forName("android.content.Context"));

            for(int i = 0;i < volumes.length;i++){
                boolean removable = (boolean)isRemovable.invoke(volumes[i]);
                // Only the exact MEDIA_MOUNTED state passes, so volumes that are read-only,
                // checking or ejected are left out.
                if(removable == true && getState.invoke(volumes[i]).equals(Environment.MEDIA_MOUNTED)){
                    String sdcardPath = (String)getPath.invoke(volumes[i]);
                    // The description is read only for the log line below.
                    String sdcardDescription = (String)getDescription.invoke(volumes[i],context);
                    Log.d(TAG,"find sdcard storage path is " + sdcardPath +",description is " + sdcardDescription);
                    if (!TextUtils.isEmpty(sdcardPath)) {
                        String cameraStorageDir = getCameraStorageDirForBucketId();
                        if (!TextUtils.isEmpty(cameraStorageDir)) {
                            storagePathList.add(sdcardPath + cameraStorageDir);
                        } else {
                            storagePathList.add(sdcardPath);
                        }
                        Log.d(TAG,"camera sdcard storage path is " + sdcardPath + cameraStorageDir);
                    }
                }
            }
        }catch (NoSuchMethodException ex) {
            Log.e(TAG, "NoSuchMethodException" + ex.getMessage());
        }catch (InvocationTargetException ex) {
            Log.e(TAG, "InvocationTargetException" + ex.getMessage());
        }catch (IllegalAccessException ex) {
            Log.e(TAG, "IllegalAccessException" + ex.getMessage());
        }catch (ClassNotFoundException ex) {
            Log.e(TAG, "ClassNotFoundException" + ex.getMessage());
        }
        return storagePathList;
    }

    /**
     * Uses the configured directory, or /DCIM/Camera/ when it is unset, and appends a trailing
     * slash if one is missing. For example, /Pictures becomes /Pictures/.
     */
    public static String getCameraStorageDir() {
        String sCameraDir = CustomConfigurationUtil.getStorageDir();
        if (TextUtils.isEmpty(sCameraDir)) {
            sCameraDir = "/DCIM/Camera/";
        }

        if (!sCameraDir.endsWith("/")) {
            sCameraDir =  sCameraDir + "/";
        }

        return sCameraDir;
    }

    /**
     * Same default as getCameraStorageDir, but a configured value is returned as it is, without
     * the trailing-slash fix.
     */
    public static String getCameraStorageDirForBucketId() {
        String sCameraDir = CustomConfigurationUtil.getStorageDir();
        if (TextUtils.isEmpty(sCameraDir)) {
            sCameraDir = "/DCIM/Camera/";
        }

        return sCameraDir;
    }
    /**
     * When no eligible removable volume is found, returns the primary root, so the result is
     * non-null whenever the primary volume could be resolved.
     */
    public static String getExternalStoragePath(Context context) {
        String externalPath = getStroagePath(context, false);
        if (null == externalPath) {
            externalPath = getInternalStoragePath(context);
        }
        return externalPath;
    }

    /**
     * Uses the raw configured directory with no default and no slash normalization, unlike
     * getCameraInternalStoragePath.
     */
    public static String getInternalDirectory(Context context) {
        return getInternalStoragePath(context) + CustomConfigurationUtil.getStorageDir();
    }

    public static String getInternalStoragePath(Context context) {
        // A null lookup leaves the cache empty, so the next call tries again. Once set, the static
        // value is kept for the life of the process.
        if (null == mInternalStoragePath) {
            mInternalStoragePath = getStroagePath(context, true);
        }
        return mInternalStoragePath;
    }

    /**
     * The name is derived from the current time in milliseconds; the overload below takes the
     * capture time instead.
     */
    public static String getPhotoTitle() {
        return MediaNameUtil.createJpegName(System.currentTimeMillis());
    }

    public static String getPhotoTitle(long dateTaken) {
        return MediaNameUtil.createJpegName(dateTaken);
    }

    public static String getRawImageTitle(long dateTaken, String cameraId) {
        return MediaNameUtil.createRawImageName(dateTaken,cameraId);
    }

    /**
     * Walks the volumes in list order and returns the first match. With isInternal true, a match
     * is the primary volume. Otherwise it is a non-primary, removable volume that has a UUID and
     * is in MEDIA_MOUNTED state. A reflection failure, no match, or a blank path all return null.
     */
    private static String getStroagePath(Context context,boolean isInternal) {
        String path = null;
        StorageManager storageManager = (StorageManager)context.getSystemService(context.STORAGE_SERVICE);
        try {
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumes = storageManager.getClass().getMethod("getVolumeList");
            Object[] volumes = (Object[])getVolumes.invoke(storageManager);
            Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Method getUuid = storageVolumeClazz.getMethod("getUuid");
            Method getState = storageVolumeClazz.getMethod("getState");

            for (int i = 0; i < volumes.length; i++) {
                if (isInternal) {
                    if ((boolean)isPrimary.invoke(volumes[i])) {
                        path = (String)getPath.invoke(volumes[i]);
                        break;
                    }
                }else{
                    // The && chain short-circuits, so getUuid and getState are only called on
                    // non-primary removable volumes.
                    if (!(boolean)isPrimary.invoke(volumes[i])
                            && (boolean)isRemovable.invoke(volumes[i])
                            && (String)getUuid.invoke(volumes[i]) != null
                            && getState.invoke(volumes[i]).equals(Environment.MEDIA_MOUNTED)) {
                        path = (String)getPath.invoke(volumes[i]);
                        break;
                    }
                }
            }
        }catch (NoSuchMethodException ex) {
            Log.e(TAG, "getStoragePath NoSuchMethodException" + ex.getMessage());
            path = null;
        }catch (InvocationTargetException ex) {
            Log.e(TAG, "getStoragePath InvocationTargetException" + ex.getMessage());
            path = null;
        }catch (IllegalAccessException ex) {
            Log.e(TAG, "getStoragePath IllegalAccessException" + ex.getMessage());
            path = null;
        }catch (ClassNotFoundException ex) {
            Log.e(TAG, "getStoragePath ClassNotFoundException" + ex.getMessage());
            path = null;
        }

        // A whitespace-only path counts as not found, so callers only need to test for null.
        if (null == path || path.trim().equals("")) {
            path = null;
        }
        return path;
    }

    /**
     * Looks up the removable volume on every call instead of caching it, so a card removed since
     * the last call gives false. When no card is present, the result is false rather than a match
     * against the internal fallback.
     */
    public static boolean isExternalStoragePath(String savedPath) {
        if (null == savedPath) {
            return false;
        }

        boolean result = false;
        String externalStoragePath = getStroagePath(AppUtil.getContext(), false);

        if (null != externalStoragePath) {
            result = savedPath.startsWith(externalStoragePath);
        }

        Log.d(TAG, "isExternalStoragePath path=" + savedPath + ", is external path: " + result);
        return result;
    }

    /**
     * Returns true only when free space on the primary volume is strictly above SPACE_LOWSIZE;
     * exactly 104857600 bytes counts as not enough.
     */
    public static boolean isInternalStorageHasEnoughStorageSpace() {
        long spaceLeft = FileUtil.getAvailableSpace(getInternalStoragePath(AppUtil.getContext()));
        if (spaceLeft > SPACE_LOWSIZE) {
            Log.d(TAG, "internal storage has enough storage space:" + spaceLeft);
            return true;
        }
        Log.d(TAG, "internal storage has not enough storage space:" + spaceLeft);
        return false;
    }

    /**
     * A plain string-prefix test against the cached primary root.
     */
    public static boolean isInternalStoragePath(String savedPath) {
        if (null == savedPath) {
            return false;
        }

        boolean result = savedPath.startsWith(getInternalStoragePath(AppUtil.getContext()));
        Log.d(TAG, "isInternalStoragePath path=" + savedPath + ", is internal path: " + result);
        return result;
    }

    /**
     * A null savePath falls back to the bare primary root, not the camera directory that saveImage
     * uses. The frame is queued with date 0, no watermark or depth flags, no location and no
     * callback.
     */
    public static void saveBurstImage(Context context, byte[] data, int width, int height,
                                      String title, String savePath, int burstIndex) {
        String savedPath = savePath;
        if (null == savedPath) {
            savedPath = StorageUtil.getInternalStoragePath(context);
            Log.w(TAG, "save path is null,use default camera storage path : " + savedPath);
        }
        Log.d(TAG, "save burst image CAMERA_DIR " + savedPath);
        Log.d(TAG, "save burst image start");
        MediaSaveManager.instance().storeImageAync(data, 0L,
                StorageUtil.getBurstPhotoTitle(title, burstIndex), savedPath, width, height, false,
                false, null, 0, true, null);
    }

    /**
     * A null savePath defaults to the primary root plus the camera directory. The name is built
     * from the current time, not from a capture time.
     */
    public static void saveImage(Context context, byte[] data, int width, int height, String savePath, Location location, final RealStorageService.PictureSavedCallback callback) {

        final int SHOOTING_MODE_WATER_MARK = 2;
        Log.d(TAG, "saveimage start");
        String savedPath = savePath;

        if (null == savedPath) {
            savedPath = StorageUtil.getCameraInternalStoragePath(context);
        }

        String title = getPhotoTitle();
        Log.d(TAG, "storage,save image ,name is " + title);
        Log.d(TAG, "storage,save image ,path is " + savedPath);
        // The array starts at zeros, so the watermark flag stays false unless the EXIF read sets
        // bit 1 of the third entry. For example, a value of 3 gives 3 & 2 = 2, which means
        // watermark mode, while a value of 1 gives 0.
        int[] mExifInfo = {0, 0, 0};
        ExifUtil.getJpegExifForPost(data, mExifInfo);
        boolean isShootingModeWaterMark = false;
        if ((SHOOTING_MODE_WATER_MARK & mExifInfo[2]) == SHOOTING_MODE_WATER_MARK) {
            isShootingModeWaterMark = true;
        }

        // Depth presence is checked on the same JPEG bytes, and both flags go to the async store
        // together with the location and callback.
        boolean hasDepthInfo = CameraUtil.hasDepthInfo(data);
        MediaSaveManager.instance().storeImageAync(data, 0L, title, savedPath, width, height, isShootingModeWaterMark, hasDepthInfo, location, 0, true, callback);
    }

    /**
     * save raw image
     *
     * @param context mContext
     * @param rawImage CaptureImage
     * @param dngCreator DngCreator
     * @param savePath image save path
     * @param cameraId the camera id
     * @param dateTaken capture time, used for the file name
     * @param callback called when the image is saved
     */
    public static void saveRawImage(Context context, CaptureImage rawImage, DngCreator dngCreator,
                                    String savePath, String cameraId, long dateTaken, final RealStorageService.ImageSavedCallback callback) {
        // Unlike the JPEG save paths, savePath is passed through without a null default. The name
        // combines the capture time and the camera id.
        String name = getRawImageTitle(dateTaken, cameraId);

        Log.d(TAG, "save raw image ,name is " + name);
        Log.d(TAG, "save raw image ,path is " + savePath);
        MediaSaveManager.instance().storeRawImageAync(savePath, name, dngCreator, rawImage,
            callback);
    }

    /**
     * start Service
     * @param context Context
     */
    public static void startService(Context context) {
        // Binds the service that MediaSaveManager's store calls in this class queue their work on.
        MediaSaveManager.instance().bindMediaSaveService(context);
    }

    /**
     * end Service
     */
    public static void endService() {
        MediaSaveManager.instance().unbindMediaSaveService();
    }

    /**
     * The threshold for isInternalStorageHasEnoughStorageSpace: 100 MiB, which is 104857600 bytes,
     * computed as a long.
     */
    private static final long SPACE_LOWSIZE = 100 * 1024 * 1024L;
}
