/*
 * Tracks the internal volume, the removable SD card volumes and the chosen save location, and
 * measures free space there for the camera. The constructor scans volumes through reflective
 * StorageManager and StorageVolume calls, and queryStoragePathInformation repeats that scan on
 * media mount or eject. updateCameraPreferStoragePath records the chosen path and the last known
 * free space. updateStorageSpace remeasures that space on a background thread, then reports the
 * result and either signals a full store or shows a low-space tip whose count is kept in
 * persistent preferences. onInit supplies the tip service and callbacks, and destory empties and
 * nulls the shared collections.
 */
package com.huawei.camera2.function.storagelocation;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.ArrayMap;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.StorageExecutor;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.storageservice.StorageUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

/**
 * StoragePathManager manage the storage device of this system
 */
public class StoragePathManager {

    /**
     * Free-space floor of 100 * 1024 * 1024 = 104,857,600 bytes; at or below it the store counts
     * as full, and hasEnoughStorageSpace needs strictly more than this.
     */
    private static final long   DEFAULT_FREE_STORAGE_SPACE_SIZE = 100 * 1024 * 1024L;
    /**
     * Preference key in the "persist_forever" store holding, as a decimal string, how many
     * low-space tips have been shown since the count was last reset to "0".
     */
    private static final String KEY_SHOW_LOW_STORAGE_TOAST_TIMES = "show_low_storage_toast_times";
    /**
     * Low-space limit in megabytes; multiplied by 1024*1024 it gives 157,286,400 bytes, which
     * still fits in an int.
     */
    private static final int LOW_STORAGE_THRESHOLD = 150;

    private static final String TAG = "StoragePathManager";

    // set once the low storage toast has been shown, reset on resume.
    private boolean mHasShowLowStorageSpaceToast;

    /**
     * Holds "storage_path" and "storage_path_description" of the chosen save location; it is
     * filled only by updateCameraPreferStoragePath and written under mPreferStoragePathLock.
     */
    private Map<String, String> mPreferredStoragePathInformation = null;
    /**
     * Holds "storage_path", "storage_path_description" and "storage_device_system_support" of the
     * primary non-removable volume; a rescan that finds no such volume leaves the earlier entries
     * in place.
     */
    private Map<String, String> mInternalStoragePathInformation = null;
    /**
     * Holds one map per mounted physical SD card volume, with the same keys as the internal map
     * and the support value "physical_sdcard_storage"; it is cleared at the start of each full
     * rescan.
     */
    public List<Map<String, String>> mSdcardStoragePathInformationList = null;

    /**
     * Guards mRemainingStorageSpaceSize and the low-space count, and serialises the whole
     * background measurement.
     */
    private final Object mStorageSpaceLock = new Object();
    /**
     * Guards writes to the prefer-path map and the read in getCameraPreferStoragePath.
     */
    private final Object mPreferStoragePathLock = new Object();

    // camera storage paths on the sdcards (sdcard path joined with the camera directory).
    private Set<String> mCameraSdcardStoragePathSet;
    /**
     * Raw SD card mount paths, rebuilt from the information list after each SD scan.
     */
    private Set<String> mSdcardStoragePathSet;
    private Context mContext;
    private StorageManager mStorageManager;

    /**
     * Last measured or reported free bytes of the prefer path. It starts at the floor value, so
     * hasEnoughStorageSpace is false until a measurement or update arrives.
     */
    private long   mRemainingStorageSpaceSize = DEFAULT_FREE_STORAGE_SPACE_SIZE;
    /**
     * Result of the last background measurement, read in onPostExecute to decide on the tip.
     */
    private boolean isLowStorageToast = false;
    /**
     * Number of SD camera paths at or under the low-space limit in the last measurement.
     */
    private int isLowStorageToastCount = 0;
    /**
     * Set by onInit; a tip is shown only when both this and tipService are non-null.
     */
    private TipConfiguration mTipConfiguration;
    private TipsPlatformService tipService;

    /**
     * Both callbacks come from onInit and may be null; every use checks for null first.
     */
    private StorageService.StorageDeviceStatusChangedCallback storageDeviceStatusChangedCallback;
    private StorageService.CameraStoragePathChangedCallback cameraStoragePathChangedCallback;
    /**
     * Changed only for a private user: it is true when the SD scan found a card before the sets
     * were emptied.
     */
    private boolean isPrivateUserSdCardExist = false;

    /**
     * the Constructor
     * @param context application context
     */
    public StoragePathManager(Context context) {
        this.mContext = context;
        this.mStorageManager = (StorageManager) this.mContext.getSystemService(Context.STORAGE_SERVICE);
        // init runs the first scan, which needs mStorageManager, so the system service must be
        // fetched before it.
        this.init();
    }

    /**
     * @return true if private mode physical sdcard exists.
     */
    public boolean hasPrivateUserPhysicalSdcard() {
        return isPrivateUserSdCardExist;
    }

    /**
     * handel the situation of path set when it's under private usrer mode
     */
    private void handelPathSetUnderPrivateUser() {
        // For a private user both SD sets are emptied, so hasPhysicalSdcard and
        // getCameraSdcardStoragePathSet expose no card, while the flag keeps whether one was
        // found. For other users the flag is left as it was.
        if (AppUtil.isPrivateUser()) {
            if (this.mSdcardStoragePathSet.size() <= 0) {
                isPrivateUserSdCardExist = false;
            } else {
                mSdcardStoragePathSet.clear();
                mCameraSdcardStoragePathSet.clear();
                isPrivateUserSdCardExist = true;
            }
        }
    }

    /**
     * Creates the empty collections before the first scan, because queryStoragePathInformation
     * clears the list and the SD scan clears and then fills the sets.
     */
    private void init(){
        Log.begin(TAG,"StoragePathManager.init");

        this.mCameraSdcardStoragePathSet = new HashSet<String>();
        this.mSdcardStoragePathSet = new HashSet<String>();

        this.mPreferredStoragePathInformation = new ArrayMap<String, String>();
        this.mInternalStoragePathInformation = new ArrayMap<String, String>();

        mSdcardStoragePathInformationList = new ArrayList<Map<String, String>>();
        this.queryStoragePathInformation();
        Log.end(TAG, "StoragePathManager.init");
    }

    /**
     * Decides whether a low-space tip may be shown, and when it may, counts it in advance by
     * writing the incremented number. A tip is allowed once per resume, through
     * mHasShowLowStorageSpaceToast, and at most three times until resetShowLowStorageToastTimes
     * writes "0".
     */
    private boolean needShowLowStorageToast(){
        if(mHasShowLowStorageSpaceToast){
            return false;
        }
        // A missing key yields "0", so the first call sees a count of zero.
        int showLowStorageToastCount = Integer.parseInt(PreferencesUtil.readString("persist_forever", KEY_SHOW_LOW_STORAGE_TOAST_TIMES, "0"));
        String KeyValue = showLowStorageToastCount + "";
        Log.d(TAG,"showLowStorageToastCount = " + KeyValue);
        // Example: a stored "2" passes, "3" is written and true is returned; the next call reads
        // "3" and returns false.
        if (showLowStorageToastCount >= 3) {
            return false;
        } else {

            PreferencesUtil.writeString("persist_forever", KEY_SHOW_LOW_STORAGE_TOAST_TIMES, (showLowStorageToastCount + 1) + "");
            return showLowStorageToastCount < 3 ? true : false;
        }
    }

    /**
     * Takes the first volume that is primary, not removable and in state MEDIA_MOUNTED, using the
     * hidden getVolumeList and StorageVolume methods reached by reflection.
     */
    private void queryInternalStoragePathInformation(Context context){
        String internalStoragePath = null;
        String internalPathDescription = null;
        boolean isEmulatedStorageDevice = false;
        try {
            @SuppressWarnings("rawtypes")
            Class storageVoulemeClass = Class.forName("android.os.storage.StorageVolume");
            Method mGetVolumeListMethod = mStorageManager.getClass().getMethod("getVolumeList");
            Object[] storageVolumeList = (Object[]) mGetVolumeListMethod.invoke(mStorageManager);
            Method mGetPathMethod = storageVoulemeClass.getMethod("getPath");
            Method mIsPrimaryMethod = storageVoulemeClass.getMethod("isPrimary");
            Method mIsRemovableMethod = storageVoulemeClass.getMethod("isRemovable");
            Method mGetStateMethod = storageVoulemeClass.getMethod("getState");
            Method mIsEmulatedMethod = storageVoulemeClass.getMethod("isEmulated");
            Method mGetDescriptionMethod = storageVoulemeClass.getMethod("getDescription",
                    new Class[]{Class.forName("android.content.Context")});

            for(int i = 0; i < storageVolumeList.length; i++){
                boolean isRemoveable = (Boolean) mIsRemovableMethod.invoke(storageVolumeList[i]);
                boolean isPrimary = (Boolean) mIsPrimaryMethod.invoke(storageVolumeList[i]);
                // This is read for every volume before the checks, but the break keeps the value
                // of the volume that matched, and it is used only when a match was found.
                isEmulatedStorageDevice = (Boolean) mIsEmulatedMethod.invoke(storageVolumeList[i]);
                if (isPrimary && !isRemoveable) {
                    boolean isStorageCardMounted = mGetStateMethod.invoke(storageVolumeList[i]).equals(Environment.MEDIA_MOUNTED);
                    if (isStorageCardMounted) {
                        internalStoragePath = (String) mGetPathMethod.invoke(storageVolumeList[i]);
                        internalPathDescription = (String) mGetDescriptionMethod.invoke(storageVolumeList[i], context);
                        Log.d(TAG, "find internal " + " storage path is " + internalStoragePath + ",description is " + internalPathDescription);
                        break;
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG,"internal storage path is " + internalStoragePath + ",description is " + internalPathDescription);
        // Both the path and the description are needed; otherwise the map is not touched.
        if (internalStoragePath != null && internalPathDescription != null) {
            this.mInternalStoragePathInformation.put("storage_path", internalStoragePath);
            this.mInternalStoragePathInformation.put("storage_path_description", internalPathDescription);

            mInternalStoragePathInformation.put("storage_device_system_support",
                    isEmulatedStorageDevice ? "emulated_internal_storage" : "not_emulated_internal_storage");
        }
    }

    /**
     * Called when a measurement is not low, so the three-tip limit starts again once space
     * recovers.
     */
    private void resetShowLowStorageToastTimes(){
        PreferencesUtil.writeString("persist_forever", KEY_SHOW_LOW_STORAGE_TOAST_TIMES, "0");
    }

    /**
     * The once-per-resume flag is set even when no tip service is present, and the persistent
     * count was already raised in needShowLowStorageToast.
     */
    private void showLowStorageToast(){
        if (mTipConfiguration != null && tipService != null) {
            tipService.show(mTipConfiguration, mContext.getString(R.string.toast_storage_will_full), 2000);
        }
        mHasShowLowStorageSpaceToast = true;
    }

    /**
     * destroy storage manager
     */
    public void destory(){
        // queryStoragePathInformation and onStorageDeviceStatusChanged use the list and must not
        // be called after this; the getters that check for null return null instead.
        this.mCameraSdcardStoragePathSet.clear();
        this.mSdcardStoragePathSet.clear();
        this.mSdcardStoragePathInformationList.clear();
        this.mSdcardStoragePathInformationList = null;

        this.mInternalStoragePathInformation.clear();
        this.mInternalStoragePathInformation = null;

        this.mPreferredStoragePathInformation.clear();
        this.mPreferredStoragePathInformation = null;

        this.mContext = null;
        this.mStorageManager = null;
        this.mTipConfiguration = null;
        this.isPrivateUserSdCardExist = false;
    }

    /**
     * get the available space of the path
     * @param storagePath the path
     * @return available space in bytes, or a negative status code
     *         (-1 unavailable, -2 checking, -3 access failed, -4 not writable)
     */
    public long getAvailableSpace(String storagePath){
        // Status codes are negative so they cannot be mistaken for a size, and each of them is at
        // or below both thresholds used by updateStorageSpace.
        if(storagePath==null){
            return -1L;
        }

        // The state comes from getStoragePathState, which reports MEDIA_MOUNTED when the
        // reflective call fails, so such paths go on to the directory checks.
        String state = this.getStoragePathState(storagePath);
        Log.d(TAG,"storage path is " + storagePath + " , state is" + state);
        if(Environment.MEDIA_CHECKING.equals(state)){
            return -2L;
        } else if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return -1L;
        }

        File dir = new File(storagePath);
        // Creates the path, with any missing parents, if it does not exist; mkdirs also returns
        // false for an existing directory, so only the checks below decide the result.
        if(dir.mkdirs()){
            Log.d(TAG,"create directory");
        }
        if (!dir.isDirectory() || !dir.canWrite()) {
            Log.d(TAG,"dir.canWrite is " + dir.canWrite());
            return -4L;
        }
        try {
            Log.begin(TAG,"getAvailableSpace");
            StatFs stat = new StatFs(storagePath);
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            Log.end(TAG,"getAvailableSpace");

            // Example: 25,600 free blocks of 4,096 bytes give 104,857,600 bytes; both operands are
            // long, so the product does not overflow an int.
            long size = availableBlocks * blockSize;
            Log.d(TAG,"size is " + size);
            return size;
        } catch (Exception e) {
            Log.i(TAG, "Fail to access external storage", e);
            return -3L;
        }
    }

    /**
     * get the camera internal storage path
     * @return the storage path of internal storage device
     */
    public String getCameraInternalStoragePath(){
        // Null only after destory.
        if (this.mInternalStoragePathInformation == null) {
            Log.w(TAG, "mInternalStoragePathInformation is null");
            return null;
        } else {
            String internalPath = this.mInternalStoragePathInformation.get("storage_path");

            String cameraStoragePath = internalPath + StorageUtil.getCameraStorageDir();
            Log.d(TAG,"internal storage, camera storage path is  " + cameraStoragePath);
            return cameraStoragePath;
        }
    }

    /**
     * get the camera prefer storage path
     * @return the prefer storage path
     */
    public String getCameraPreferStoragePath(){
        String cameraStoragePath = null;
        if(this.mPreferredStoragePathInformation == null){
            Log.w(TAG, "mPreferredStoragePathInformation is null");
            return null;
        } else {
            // The lock keeps this read consistent with a concurrent write in
            // updateCameraPreferStoragePath.
            synchronized (mPreferStoragePathLock){
                String storagePath = this.mPreferredStoragePathInformation.get("storage_path");
                cameraStoragePath = storagePath + StorageUtil.getCameraStorageDir();

                Log.d(TAG,"camera prefer storage path is " + cameraStoragePath);
            }
            return cameraStoragePath;
        }
    }

    /**
     * get the all usable camera storage paths
     * @return a set contains all camera storage paths
     */
    public Set<String> getCameraSdcardStoragePathSet(){
        // Returns the field itself rather than a copy, so callers see later rescans, and any
        // change a caller makes affects hasPhysicalSdcard.
        if (this.mCameraSdcardStoragePathSet == null) {
            Log.w(TAG, "mCameraSdcardStoragePathSet is null");
            return null;
        }
        // The loop only logs each path.
        Iterator<String> iterator = this.mCameraSdcardStoragePathSet.iterator();
        if(iterator != null){
            while(iterator.hasNext()){
                String path = iterator.next();
                Log.d(TAG, "sdcard storage,camera storage path is " + path);
            }
        }
        return this.mCameraSdcardStoragePathSet;
    }

    /**
     * internal Only.return the current internal storage path.
     *
     * @return current internal storage path
     */
    public String getInternalStoragePath() {

        if (this.mInternalStoragePathInformation == null) {
            Log.w(TAG, "mInternalStoragePathInformation is null");
            return null;
        }
        String internalStoragePath = this.mInternalStoragePathInformation.get("storage_path");
        Log.d(TAG,"internal " + " storage path is " + internalStoragePath);
        return internalStoragePath;
    }

    /**
     * @return internal storage path info
     */
    protected Map<String, String> getInternalStoragePathInformation(){
        return mInternalStoragePathInformation;
    }

    /**
     * @return SdcardStoragePathInformation
     */
    protected List<Map<String, String>> getSdcardStoragePathInformation(){
        // Returns null after destory, and also for a private user even when the list holds cards.
        if (mSdcardStoragePathInformationList == null) {
            return null;
        }
        return (AppUtil.isPrivateUser())?null: mSdcardStoragePathInformationList;
    }

    /**
     * Check whether storage path is available to use
     *
     * @param path storage path
     * @return Environment.MEDIA_MOUNTED if storage path can use
     */
    public String getStoragePathState(String path) {
        // Calls the hidden StorageManager.getVolumeState(String) by reflection; callers compare
        // the result with the Environment.MEDIA_* strings.
        try {
            return (String) mStorageManager.getClass().getMethod("getVolumeState", new Class[]{Class.forName("java.lang.String")}).invoke(mStorageManager, path);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return Environment.MEDIA_MOUNTED;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return Environment.MEDIA_MOUNTED;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return Environment.MEDIA_MOUNTED;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return Environment.MEDIA_MOUNTED;
        }
    }

    /**
     * @return remaining storage space size.
     */
    public long getmRemainingStorageSpaceSize(){
        // Locked so that it reads the value written by the background task or by
        // updateCameraPreferStoragePath.
        synchronized (this.mStorageSpaceLock) {
            return this.mRemainingStorageSpaceSize;
        }
    }

    /**
     * @return return true if storage space is enough, else return false.
     */
    public boolean hasEnoughStorageSpace() {
        // The comparison is strict: exactly 104,857,600 bytes, the initial value, is not enough.
        return getmRemainingStorageSpaceSize() > DEFAULT_FREE_STORAGE_SPACE_SIZE;
    }

    /**
     * to check whether the physical sdcard is available or not
     * @return true if have a available physical sdcard.else return false.
     */
    public boolean hasPhysicalSdcard() {
        // Also false for a private user, whose sets are emptied after each SD scan, and after
        // destory clears the set.
        return this.mCameraSdcardStoragePathSet == null? false:(this.mCameraSdcardStoragePathSet.size() > 0);
    }

    /**
     * store the tip service, tip configuration and storage callbacks
     *
     * @param config tip configuration
     * @param tipService tips platform service
     */
    public void onInit(TipConfiguration config, TipsPlatformService tipService,
                       StorageService.StorageDeviceStatusChangedCallback storageDeviceStatusChangedCallback,
                       StorageService.CameraStoragePathChangedCallback cameraStoragePathChangedCallback){
        // Must run before updateStorageSpace and before device events for tips and callbacks to
        // take effect.
        this.mTipConfiguration = config;
        this.tipService = tipService;
        this.storageDeviceStatusChangedCallback = storageDeviceStatusChangedCallback;
        this.cameraStoragePathChangedCallback = cameraStoragePathChangedCallback;
    }

    /**
     * when storage device status changed, do some update
     * @param action the action of device update
     */
    protected void onStorageDeviceStatusChanged(String action) {

        Log.d(TAG,"onStorageDeviceStatusChanged,action is " + action);
        // The callback runs before the rescan, so it sees the old path sets; any action other than
        // eject or mounted, such as unmount, is ignored.
        if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
            if(storageDeviceStatusChangedCallback != null){
                storageDeviceStatusChangedCallback.onStorageDeviceRemoved(action);
            }
            this.queryStoragePathInformation();
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            if(storageDeviceStatusChangedCallback != null){
                storageDeviceStatusChangedCallback.onStorageDeviceMounted(action);
            }
            this.queryStoragePathInformation();
            return;
        }
    }

    /**
     * query the information about the sdcard storage devices of this android device.
     * @param context application context
     */
    public void querySdcardStoragePathInformation(Context context){
        // Keeps volumes that are removable and mounted and whose DiskInfo reports an SD disk. Each
        // StorageVolume uuid is matched to a VolumeInfo through hidden reflective APIs.
        try {
            Class<?> storageVoulemeClass = Class.forName("android.os.storage.StorageVolume");
            Class<?> volumeInfoClass = Class.forName("android.os.storage.VolumeInfo");
            Class<?> diskInfoClass = Class.forName("android.os.storage.DiskInfo");

            Method mGetVolumeListMethod = mStorageManager.getClass().getMethod("getVolumeList");
            Object[] storageVolumeList = (Object[]) mGetVolumeListMethod.invoke(mStorageManager);

            Method mGetPathMethod = storageVoulemeClass.getMethod("getPath");
            Method mIsRemovableMethod = storageVoulemeClass.getMethod("isRemovable");
            Method mGetStateMethod = storageVoulemeClass.getMethod("getState");
            Method mGetDescriptionMethod = storageVoulemeClass.getMethod("getDescription",
                    new Class[]{Class.forName("android.content.Context")});

            Method findVolumeByUuidMethod = mStorageManager.getClass().getMethod(
                    "findVolumeByUuid",new Class[]{Class.forName("java.lang.String")});
            Method mGetUuidMethod = storageVoulemeClass.getMethod("getUuid");
            Method mGetDiskMethod = volumeInfoClass.getMethod("getDisk");
            Method isSdMethod = diskInfoClass.getMethod("isSd");
            for(int i = 0; i < storageVolumeList.length; i++){
                boolean isRemoveable = (Boolean) mIsRemovableMethod.invoke(storageVolumeList[i]);
                String uuid = (String) mGetUuidMethod.invoke(storageVolumeList[i]);
                // Volumes without a uuid, a VolumeInfo or a DiskInfo are skipped.
                if (uuid == null) {
                    Log.w(TAG,"uuid is null");
                    continue;
                }
                Object volumeInfo = findVolumeByUuidMethod.invoke(mStorageManager, uuid);
                if (volumeInfo == null) {
                    Log.w(TAG,"volumeInfo is null ");
                    continue;
                }
                Object diskInfo = mGetDiskMethod.invoke(volumeInfo);
                if (diskInfo == null) {
                    Log.w(TAG,"diskInfo is null ");
                    continue;
                }
                boolean isSdCard = (Boolean) isSdMethod.invoke(diskInfo);
                if(isRemoveable){
                    boolean isStorageCardMounted = mGetStateMethod.invoke(storageVolumeList[i]).equals(Environment.MEDIA_MOUNTED);
                    if(isStorageCardMounted) {
                        String sdcardPath = (String) mGetPathMethod.invoke(storageVolumeList[i]);
                        String description = (String) mGetDescriptionMethod.invoke(storageVolumeList[i], context);
                        Log.d(TAG, "find sdcard storage path is " + sdcardPath + ",description is " + description+ ", isSdCard is "+isSdCard);
                        // The path, the description and an SD disk are all required.
                        if(sdcardPath != null && description != null&&isSdCard==true ){
                        	ArrayMap<String,String> map = new ArrayMap<String,String>();
                            map.put("storage_path", sdcardPath);
                            map.put("storage_path_description", description);
                            map.put("storage_device_system_support", "physical_sdcard_storage");
                            // ArrayMap equality compares entries, so a second volume with the same
                            // path and description is not added twice.
                            if(!mSdcardStoragePathInformationList.contains(map)){
                                mSdcardStoragePathInformationList.add(map);
                            }
                            Log.d(TAG,"sdcard storage path is " + sdcardPath + ",description is " + description);
                        }
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // The sets are rebuilt from scratch, so ejected cards drop out.
        this.mCameraSdcardStoragePathSet.clear();
        this.mSdcardStoragePathSet.clear();
        if(mSdcardStoragePathInformationList != null && mSdcardStoragePathInformationList.size() > 0){
            for(int i = 0; i < mSdcardStoragePathInformationList.size(); i++){
                if(mSdcardStoragePathInformationList.get(i) != null){
                    String cameraPath = mSdcardStoragePathInformationList.get(i).get("storage_path");
                    Log.d(TAG, "sdcard path is " + cameraPath);
                    this.mSdcardStoragePathSet.add(cameraPath);
                    cameraPath = cameraPath + StorageUtil.getCameraStorageDir();
                    this.mCameraSdcardStoragePathSet.add(cameraPath);
                }
            }
        }
        // Must run after the rebuild, because it empties the rebuilt sets for a private user.
        handelPathSetUnderPrivateUser();
    }

    /**
     * Runs at construction and on mount or eject. It clears the SD list first so the SD scan
     * refills it, while the internal map is overwritten only when a volume is found.
     */
    protected void queryStoragePathInformation(){
        Log.begin(TAG,"StoragePathManager.queryStoragePathInformation");
        this.mSdcardStoragePathInformationList.clear();
        this.queryInternalStoragePathInformation(mContext);
        this.querySdcardStoragePathInformation(mContext);
        Log.end(TAG, "StoragePathManager.queryStoragePathInformation");
    }

    /**
     * when resume camera app, do some updates.
     */
    public void resume(){
        // Allows one low-space tip again in the new session; the persistent count is left as it
        // is.
        mHasShowLowStorageSpaceToast = false;
    }

    /**
     * update camera prefer storage path information
     * @param preferStoragePath store device path.
     * @param preferStoragePathDescription prefer storage presentation name.
     * @param remainStorageSpaceSize remaining storage space size
     */
    protected void updateCameraPreferStoragePath(String preferStoragePath,
                                                 String preferStoragePathDescription,
                                                 long remainStorageSpaceSize){
        // The free space is stored even when the path is unchanged.
        synchronized (mStorageSpaceLock) {
            this.mRemainingStorageSpaceSize = remainStorageSpaceSize;
            Log.i(TAG, "updateCameraPreferStoragePath, remainStorageSpaceSize is " + this.mRemainingStorageSpaceSize);
        }

        if(this.mPreferredStoragePathInformation != null) {
            String prePreferStoragePath = this.mPreferredStoragePathInformation.
                    get("storage_path");
            // When the path is the same as before, there is no map write and no callback.
            // preferStoragePath must be non-null here whenever a previous path exists.
            if ((prePreferStoragePath != null) &&
                    preferStoragePath.equals(prePreferStoragePath)) {
                return;
            }
        }

        synchronized (this.mPreferStoragePathLock){
            if(this.mPreferredStoragePathInformation != null) {
                this.mPreferredStoragePathInformation.put("storage_path", preferStoragePath);
                this.mPreferredStoragePathInformation.put("storage_path_description",
                        preferStoragePathDescription);
            }
        }
        if(cameraStoragePathChangedCallback != null){
            // The listener gets the camera directory under the new path, not the bare path.
            this.cameraStoragePathChangedCallback.onCameraPreferStoragePathChanged(preferStoragePath+ StorageUtil.getCameraStorageDir());
        }

        Log.d(TAG,"update preferred storage path, path is " +preferStoragePath+
                    ",description is " + preferStoragePathDescription);
    }

    /**
     * update a storage callback.And after finish the background update task,
     * it set new remaining storage space size to the callback.
     * @param callback storage update done callback.
     * @param fullCallback called when the storage is full.
     */
    public void updateStorageSpace(
                final StorageExecutor.OnStorageUpdateDoneListener callback,
                final StorageStrategyManager.OnStorageFullCallback fullCallback){

        Log.d(TAG, "updateStorageSpace");
        // Both low-space results are cleared before the task starts, with the count cleared under
        // the lock that the task itself holds.
        this.isLowStorageToast = false;
        synchronized (mStorageSpaceLock){
            this.isLowStorageToastCount = 0;
        }
        try {
            // doInBackground runs on the thread pool, and onPostExecute runs on the main thread
            // after it.
            new AsyncTask<Void, Void, Long>() {
                @Override
                protected Long doInBackground(Void... params) {
                    // The whole measurement runs under mStorageSpaceLock, so
                    // getmRemainingStorageSpaceSize blocks until it ends.
                    synchronized (mStorageSpaceLock) {
                        if (mPreferredStoragePathInformation != null) {
                            String preferStoragePath = mPreferredStoragePathInformation.get("storage_path");
                            Log.d(TAG, "updateStorageSpace ,prefer storage path is " + preferStoragePath);
                            mRemainingStorageSpaceSize = getAvailableSpace(preferStoragePath);
                            Log.i(TAG, "updateStorageSpace ,remaining storage space is" + mRemainingStorageSpaceSize);
                            // The SD branch is taken only when the set contains the prefer path
                            // string exactly, and then the tip is due only if every camera SD path
                            // is low. Example: two paths with 100 MB and 200 MB free give a count
                            // of 1, not 2, so no tip.
                            if (mCameraSdcardStoragePathSet.contains(preferStoragePath)) {
                                for (String path : mCameraSdcardStoragePathSet) {
                                    // Negative status codes count as low as well.
                                    if (getAvailableSpace(path) <= LOW_STORAGE_THRESHOLD * 1024*1024) {
                                        isLowStorageToastCount++;
                                    }
                                }
                                isLowStorageToast = (isLowStorageToastCount==mCameraSdcardStoragePathSet.size());
                            } else {
                                // Otherwise only the prefer path counts: 157,286,400 bytes or
                                // less, including negative codes, is low.
                                isLowStorageToast = (mRemainingStorageSpaceSize <= LOW_STORAGE_THRESHOLD * 1024*1024);
                            }

                        }
                        // When the prefer map is null, the previous value is returned unchanged.
                        return mRemainingStorageSpaceSize;
                    }
                }

                @Override
                protected void onPostExecute(Long result) {
                    if (callback != null) {
                        callback.onStorageUpdateDone(result);
                    } else {
                        Log.v(TAG, "ignoring storage callback");
                    }
                    // At or below 104,857,600 bytes, or with any negative status, the full
                    // callback runs and the tip logic is skipped.
                    if (result<=DEFAULT_FREE_STORAGE_SPACE_SIZE) {
                        if (fullCallback!=null ) {
                            fullCallback.onStorageFull();
                        }

                        return;
                    }
                    // Space above the low limit resets the persistent tip count; a low result
                    // shows the tip only if needShowLowStorageToast allows it.
                    if (!isLowStorageToast) {
                        resetShowLowStorageToastTimes();
                    } else if (isLowStorageToast && needShowLowStorageToast()){
                        showLowStorageToast();
                        return;
                    }


                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
            // If the pool rejects the task, neither callback runs.
            Log.w(TAG, "RejectedExecutionException");
        }
    }

}
