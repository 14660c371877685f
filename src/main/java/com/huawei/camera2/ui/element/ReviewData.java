/*
 * Holds, with getters only, one capture handed to the review page. It carries a thumbnail, the
 * encoded bytes (ReviewPage treats null bytes as a video), the content Uri, crop and MIME
 * settings, a save flag and the pixel size.
 */
package com.huawei.camera2.ui.element;

import android.graphics.Bitmap;
import android.net.Uri;

public class ReviewData {
    private String cropValue;
    private byte[] data;
    private int height;
    private String mimeType;
    private boolean shouldSaveOutput;
    private Bitmap thumbnial;
    private Uri uri;
    private int width;

    public ReviewData(Bitmap thumbnial, byte[] data, Uri uri, String cropValue, String mimeType, boolean shouldSaveOutput, int width, int height) {
        this.thumbnial = thumbnial;
        this.data = data;
        this.uri = uri;
        this.cropValue = cropValue;
        this.mimeType = mimeType;
        this.shouldSaveOutput = shouldSaveOutput;
        this.width = width;
        this.height = height;
    }

    public Bitmap getThumbnail() {
        return this.thumbnial;
    }

    public byte[] getData() {
        return this.data;
    }

    public Uri getUri() {
        return this.uri;
    }

    public String getCropValue() {
        return this.cropValue;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    /**
     * Tells ReviewPage whether to also save the image through StorageUtil when it returns
     * uncropped photo data.
     */
    public boolean isShouldSaveOutput() {
        return this.shouldSaveOutput;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }
}
