/*
 * Pairs a MediaStore uri with burst-capture details and an optional location, and records the time
 * the object was created. All fields are set once in the constructor and only read afterwards.
 */
package com.huawei.camera2.storageservice;

import android.location.Location;
import android.net.Uri;

/**
 * 文件描述：URI中包含是否是burstphoto图片。
 */
public class StorageUri {
    private Uri mUri;
    private boolean mIsBurstPhoto;
    private String mBurstPhotoTag;

    private Location mLocation;
    private long mCreateTime;

    public StorageUri(Uri uri, boolean isBurstPhoto, String burstPhotoTag, Location location) {
        mUri = uri;
        mIsBurstPhoto = isBurstPhoto;
        mBurstPhotoTag = burstPhotoTag;
        mLocation = location;
        mCreateTime = System.currentTimeMillis();
    }

    public String getBurstPhotoTag() {
        return mBurstPhotoTag;
    }

    public Location getLocation(){
        return mLocation;
    }

    public Uri getUri() {
        return mUri;
    }

    public boolean isBurstPhoto() {
        return mIsBurstPhoto;
    }

    @Override
    public String toString() {
        // Appends only the burst flag to Object's default text.
        return super.toString() + ", " + String.format("isBurstPhot(%b)", mIsBurstPhoto);
    }
}
