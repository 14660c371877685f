package com.huawei.camera2.storageservice;

import android.location.Location;
import android.media.CamcorderProfile;

import java.io.FileDescriptor;

/**
 * A container to pass parameters about the storage of recordings.
 */
public class RecorderParams {
    /**
     * The destination is held both as a descriptor and as a path. Only setStorageRelatedParameters
     * sets them, always together.
     */
    private FileDescriptor outFd;
    private String outFile;
    /**
     * Limits are stored as given, with no range check here.
     */
    private long maxSize;
    private int maxDuration;
    private boolean isSaveInternal;
    /**
     * the location of the recording.
     */
    private Location location;
    /**
     * the CamcorderProfile of the recording.
     */
    private CamcorderProfile profile;

    public Location getLocation() {
        return location;
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public FileDescriptor getOutFd() {
        return outFd;
    }

    public String getOutFile() {
        return outFile;
    }

    public CamcorderProfile getProfile() {
        return profile;
    }
    /**
     * Whether the video is saved internally.
     */
    public boolean isSaveInternal() {
        return isSaveInternal;
    }

    /**
     * The profile is set apart from the storage parameters, so it stays null until this is called.
     */
    public void setProfile(CamcorderProfile profile) {
        this.profile = profile;
    }

    /**
     * Sets the file, size, duration and location parameters for the file where the video is
     * to be saved.
     * @param outFd The descriptor of the file in which we save.
     * @param outFile The file in which we will save.
     * @param maxSize The maximum file size.
     * @param maxDuration The maximum duration.
     * @param isSaveInternal Whether the video is saved internally.
     * @param location The video recorded location
     */
    public void setStorageRelatedParameters(FileDescriptor outFd, String outFile, long maxSize, int maxDuration, boolean isSaveInternal, Location location) {
        this.outFd = outFd;
        this.outFile = outFile;
        this.maxSize = maxSize;
        this.maxDuration = maxDuration;
        this.isSaveInternal = isSaveInternal;
        this.location = location;
    }
}
