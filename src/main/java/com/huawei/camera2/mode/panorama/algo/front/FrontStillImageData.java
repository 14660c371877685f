/*
 * Holds one panorama picture: a fixed id set at construction and a mutable byte array that the
 * algorithm fills and later frees.
 */
package com.huawei.camera2.mode.panorama.algo.front;

import com.huawei.camera2.mode.panorama.algo.StillImageData;

import edu.umd.cs.findbugs.annotations.SuppressWarnings;

/**
 * FrontStillImageData is data structure, used by algorithm to implement panorama
 *
 */
public class FrontStillImageData implements StillImageData {
    private int mId;
    /**
     * Null until setStillImageData is called and again after clear. The array is kept by
     * reference, not copied.
     */
    private byte[] mBytes;

    public FrontStillImageData(int id) {
        mId = id;
    }

    @Override
    public int getPictureID() {
        return mId;
    }

    @Override
    public int getStatus() {
        // Always reports status 0, whatever the data.
        return 0;
    }

    /**
     * Clear data
     * Used to clean memory
     */
    public void clear() {
        // Dropping the reference lets a large frame be collected while this object remains in use.
        mBytes = null;
    }

    @Override
    @SuppressWarnings("EI_EXPOSE_REP2")
    public void setStillImageData(byte[] bytes) {
        mBytes = bytes;
    }

    @SuppressWarnings("EI_EXPOSE_REP")
    public byte[] getBytes() {
        return mBytes;
    }
}
