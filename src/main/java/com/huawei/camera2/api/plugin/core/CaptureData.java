package com.huawei.camera2.api.plugin.core;

import android.media.CamcorderProfile;
import android.media.Image;

/**
 * Provide support for capturing data and time, and specify the used encoding specification.
 * @see CamcorderProfile
 * @see Image
 */
public class CaptureData {
    private Image image;

    private long duration;

    /**
     * The constructor does not set this, so getProfile() returns null until profile() is called.
     */
    private CamcorderProfile profile;

    public CaptureData(Image image, long duration) {
        this.image = image;
        this.duration = duration;
    }

    /** Get the Capture duration.*/
    public long getDuration() {
        return duration;
    }

    /** Get the Capture ImageData.*/
    public Image getImage() {
        return image;
    }

    /** Get the CamcorderProfile which is used to encode data. */
    public CamcorderProfile getProfile() {
        return profile;
    }

    /** Set the encoding specification.*/
    public CaptureData profile(CamcorderProfile profile) {
        this.profile = profile;
        return this;
    }
}
