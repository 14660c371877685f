/*
 * Holds one panorama frame for the back-camera algorithm in native memory: the constructor copies
 * the given bytes into a native buffer as motion data, and setStillImageData adds a native copy of
 * the JPEG. Both buffers live outside the Java heap. Call free once the frame is done; afterwards
 * every buffer field is null.
 */
package com.huawei.camera2.mode.panorama.algo.back;

import com.huawei.camera2.mode.panorama.algo.StillImageData;
import com.morpho.utils.NativeMemoryAllocator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BackStillImageData implements StillImageData {

    private static final String TAG = "osgi NCAM_" + BackStillImageData.class.getSimpleName();
    public int mId = 0;
    public int mPreviewCnt = 0;
    public int mStatus;
    public byte[] mJpegBytes = null;
    public ByteBuffer mImage = null;
    public ByteBuffer mMotionData = null;

    /**
     *
     * @param id
     *            picture id
     * @param previewCnt
     *            preview count
     * @param jpeg_bytes
     *            motion data, copied into a native buffer
     * @param status
     *            status
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
    BackStillImageData(int id, int previewCnt, byte[] jpeg_bytes, int status) {
        this.mId = id;
        this.mPreviewCnt = previewCnt;
        this.mStatus = status;
        this.mMotionData = createByteBuffer(jpeg_bytes);
    }

    /**
     * Rewinding to 0 before put writes from the start. Rewinding again after put lets readers and
     * outputData see all bytes.length bytes instead of an empty remainder.
     */
    private ByteBuffer createByteBuffer(byte[] bytes) {
        ByteBuffer byteBuffer = NativeMemoryAllocator.allocateBuffer(bytes.length);
        byteBuffer.order(ByteOrder.nativeOrder());
        byteBuffer.position(0);
        byteBuffer.put(bytes);
        byteBuffer.position(0);
        return byteBuffer;
    }

    public void free() {
        if (this.mImage != null) {
            NativeMemoryAllocator.freeBuffer(this.mImage);
        }
        if (this.mMotionData != null) {
            NativeMemoryAllocator.freeBuffer(this.mMotionData);
        }

        this.mJpegBytes = null;
        this.mImage = null;
        this.mMotionData = null;
    }

    @Override
    public int getPictureID() {
        return this.mId;
    }

    @Override
    public int getStatus() {
        return this.mStatus;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("EI_EXPOSE_REP2")
    @Override
    public void setStillImageData(byte[] jpegBytes) {
        // Releases the earlier native copy before replacing it, so repeated calls keep only one
        // image buffer. mJpegBytes holds the caller's own array, not a copy.
        if (null != this.mImage) {
            NativeMemoryAllocator.freeBuffer(this.mImage);
        }
        this.mJpegBytes = jpegBytes;
        this.mImage = createByteBuffer(jpegBytes);
    }
}
