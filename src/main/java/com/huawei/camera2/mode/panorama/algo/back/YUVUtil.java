package com.huawei.camera2.mode.panorama.algo.back;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.RotationUtil;

public class YUVUtil {
    private static final String TAG = YUVUtil.class.getSimpleName();
    private static RenderScript rsYUV2RGB = null;
    private static Bitmap smallPreviewBitmap;
    private static int currentWidth;
    private static int currentHeight;

    /**
     * convert( pixel format , YUV  -> RGB )
     * @param yuv the yuv data
     * @param width the width
     * @param height the height
     * @param bitmap the bitmap
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings ("LI_LAZY_INIT_STATIC")
    public static void YUV2RGB(byte[] yuv, int width, int height, Bitmap bitmap) {
        // One RenderScript context is created lazily and shared by all later calls.
        if (null == rsYUV2RGB) {
            rsYUV2RGB = RenderScript.create(AppUtil.getContext());
        }

        // The intrinsic and both allocations are created anew on every call.
        ScriptIntrinsicYuvToRGB yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(rsYUV2RGB, Element.U8_4(rsYUV2RGB));

        // The input is a flat U8 allocation holding the whole YUV array. The output is width by
        // height RGBA, so the target bitmap must have exactly those dimensions.
        Allocation yuvAllocation = Allocation.createTyped(rsYUV2RGB,
            new Type.Builder(rsYUV2RGB, Element.U8(rsYUV2RGB)).setX(yuv.length).create(),
            Allocation.USAGE_SCRIPT);

        Allocation outAllocation = Allocation.createTyped(rsYUV2RGB,
            new Type.Builder(rsYUV2RGB, Element.RGBA_8888(rsYUV2RGB)).setX(width).setY(height).create(),
            Allocation.USAGE_SCRIPT);

        yuvAllocation.copyFrom(yuv);
        yuvToRgbScript.setInput(yuvAllocation);
        yuvToRgbScript.forEach(outAllocation);
        outAllocation.copyTo(bitmap);
    }

    /**
     * get Bitmap from (pixel format) YUV data, this function will cache the result.
     *          same size of YUV data will reuse the cached Bitmap object.
     * @param yuv the yuv data
     * @param width the image width
     * @param height the image height
     * @return the bitmap
     */
    public static Bitmap createBitmap(byte[] yuv, int width, int height) {
        // The cached bitmap is shared. Each call overwrites its pixels, and a size change recycles
        // the bitmap returned earlier.
        synchronized (YUVUtil.class) {
            if (smallPreviewBitmap == null) {
                // Width and height are swapped because the data is rotated 90 degrees. A 640x480
                // frame gives a 480x640 bitmap.
                smallPreviewBitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
                currentWidth = width;
                currentHeight = height;
            }

            // A different frame size recycles the cached bitmap and allocates one of the new
            // rotated size.
            if (currentHeight != height || currentWidth != width) {
                if (smallPreviewBitmap != null) {
                    recycleSmallPreviewBitmap();
                }
                smallPreviewBitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
                currentWidth = width;
                currentHeight = height;
            }

            byte[] rotatedData = RotationUtil.rotateYuv(yuv, width, height, 90);
            YUV2RGB(rotatedData, height, width, smallPreviewBitmap);

            return smallPreviewBitmap;
        }
    }

    /**
     * After this, the next createBitmap call allocates a fresh bitmap.
     */
    public static void recycleSmallPreviewBitmap() {
        synchronized (YUVUtil.class) {
            if (smallPreviewBitmap != null) {
                Log.d(TAG, "recycleBitmap, recycle smallPreviewBitmap");
                smallPreviewBitmap.recycle();
                smallPreviewBitmap = null;
            }
        }
    }
}
