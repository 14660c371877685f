/*
 * Pairs each JPEG with its quick thumbnail by frame number through one shared, bounded list.
 * Whichever of the two arrives first has its number added by checkFrameNumInList. When the other
 * arrives with the same number, the entry is found and removed, and 1 is returned. So a thumbnail
 * reports true only if its JPEG came first. Both paths go through the class lock, so the check and
 * the update happen together.
 */
package com.huawei.camera2.utils;

import android.util.Size;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Check the framenumber of jpeg
 */
public class FrameNumberUtil {
    private static final String TAG = "osgi NCAM_" + FrameNumberUtil.class.getSimpleName();
    private static final int FRAMENUMBER_ADD = 0;
    private static final int FRAMENUMBER_DELETE = 1;
    private static final int MAX_SIZE = 20;
    /**
     * Frame numbers waiting for their partner, oldest first; updateFrameNumList caps the list at
     * MAX_SIZE.
     */
    private static List<Integer> frameNumList = new CopyOnWriteArrayList<>();

    /**
     * Check the framenumber of jpeg. Only positive frame numbers are checked.
     */
    public static void processJpegFrameNum(int frameNumber) {
        boolean foudedThumbNailPic = false;
        // Zero and negative numbers are not recorded here, unlike the thumbnail path, which
        // accepts zero.
        if (frameNumber > 0) {
            Log.d(TAG, "JPEG framenumber=" + frameNumber);
            foudedThumbNailPic = checkFrameNumInList(frameNumber) == 1 ? true : false;
            if (!foudedThumbNailPic) {
                Log.d(TAG, "new picture jpeg arrived, no thumnail exists");
            }
        }
    }

    /**
     * Check the framenumber of thumbnail. The frame number is read little-endian
     * from the last four bytes of the thumbnail data.
     *
     * @param thumbnailData The byte array of Thumbnail
     * @return The result that thumbnail is filtered or not
     */
    public static boolean processThumbnailFrameNum(byte[] thumbnailData) {
        boolean foudedThumbNailPic = false;
        int frameNumber = -1;
        Size thumbSize = QuickThumbnailUtil.getThumbnailSize(thumbnailData);
        if (thumbSize != null && thumbnailData != null
                && thumbnailData.length > 16) {
            // Accepts only data of exact length 16 + 4 per pixel + 4 trailing frame-number bytes;
            // for example, a 2x2 thumbnail must be 4 + 16 + 16 = 36 bytes. Any other length leaves
            // frameNumber at -1.
            if (thumbnailData.length == 4
                    + (16 + 4 * (thumbSize.getWidth()
                    * thumbSize.getHeight()))) {
                // Little-endian: the last byte is the most significant, so trailing bytes 05 00 00
                // 00 give 5.
                frameNumber = (Util.byteToUnsigned(thumbnailData[thumbnailData.length - 1]) << 24)
                        + (Util.byteToUnsigned(thumbnailData[thumbnailData.length - 2]) << 16)
                        + (Util.byteToUnsigned(thumbnailData[thumbnailData.length - 3]) << 8)
                        + Util.byteToUnsigned(thumbnailData[thumbnailData.length - 4]);
                Log.d(TAG, "Thumbnail framenumber=" + frameNumber);
            }
        }

        // A value of -1 means no frame number was read, so the list is left untouched and false is
        // returned.
        if (frameNumber >= 0) {
            foudedThumbNailPic = checkFrameNumInList(frameNumber) == 0 ? false : true;
        }

        if (foudedThumbNailPic) {
            return true;
        }

        return false;
    }

    /**
     * Returns 1 and removes the frame number if it is already in the list,
     * otherwise adds it and returns 0.
     */
    public static int checkFrameNumInList(int frameNum) {
        int ret = 0;
        // Holding the class lock keeps the contains check and the add or remove as one step
        // between callers.
        synchronized (FrameNumberUtil.class) {
            if (frameNumList.contains(frameNum)) {
                ret = 1;
            }

            if (ret == 1) {
                updateFrameNumList(FRAMENUMBER_DELETE, frameNum);
            } else {
                updateFrameNumList(FRAMENUMBER_ADD, frameNum);
            }
        }
        return ret;
    }

    private static void updateFrameNumList(int flag, int frameNum) {
        switch (flag) {
            case FRAMENUMBER_ADD:
                frameNumList.add(frameNum);
                if (frameNumList.size() > MAX_SIZE) {
                    Log.w(TAG, "frameNumList exceeds max length, size is " + frameNumList.size());
                    // Drops the oldest entries from the front; with 21 entries, reservedSize is 1
                    // and index 0 is removed.
                    int reservedSize = frameNumList.size() - MAX_SIZE;
                    for (int i = 0; i < reservedSize; ++i) {
                        frameNumList.remove(0);
                    }
                }
                break;
            case FRAMENUMBER_DELETE:
                for (int i = 0; i < frameNumList.size(); ++i) {
                    // Unboxes the Integer so values, not references, are compared; only the first
                    // match is removed.
                    if (frameNum == frameNumList.get(i)) {
                        frameNumList.remove(i);
                        break;
                    }
                }
                break;
            default:
                break;
        }
        Log.d(TAG, "frameNumList size is " + frameNumList.size());
        for (int i = 0; i < frameNumList.size(); ++i) {
            Log.d(TAG, "[" + i + "]" + frameNumList.get(i));
        }
    }
}
