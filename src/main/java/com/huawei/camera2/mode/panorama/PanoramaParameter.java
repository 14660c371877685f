/*
 * Holds the panorama guide bar image and a save progress value. Reads and writes of the image go
 * through a private lock object so callers on different threads swap the reference under that
 * lock, while save progress is written without it.
 */
package com.huawei.camera2.mode.panorama;

import android.graphics.Bitmap;

public class PanoramaParameter {
    private static final String TAG = ("osgi NCAM_" + PanoramaParameter.class.getSimpleName());
    protected Bitmap mGuideBarImage;
    protected int mSaveProgress;
    private Object mSyncObj = new Object();

    public void clear() {
        synchronized (this.mSyncObj) {
            this.mGuideBarImage = null;
        }
    }

    public Bitmap getGuideBarImage() {
        Bitmap bitmap;
        synchronized (this.mSyncObj) {
            bitmap = this.mGuideBarImage;
        }
        return bitmap;
    }

    public void setGuideBarImage(Bitmap bitmap) {
        synchronized (this.mSyncObj) {
            this.mGuideBarImage = bitmap;
        }
    }

    public void setSaveProgress(int i) {
        this.mSaveProgress = i;
    }
}
