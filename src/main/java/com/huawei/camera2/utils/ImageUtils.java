/*
 * Blurs a bitmap with RenderScript's intrinsic Gaussian blur. The RenderScript context and the
 * blur script are created lazily on the first valid call and cached in static fields for later
 * calls. Each call builds temporary input and output allocations, runs the blur and copies the
 * result into the caller's bitmap. It then destroys the temporaries and keeps the cached objects.
 * Calls are serialized on the class lock because the cached script's radius and input are set per
 * call.
 */
package com.huawei.camera2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Allocation.MipmapControl;
import android.renderscript.Element;
import android.renderscript.RSInvalidStateException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class ImageUtils {
    private static RenderScript rs;
    private static ScriptIntrinsicBlur theIntrinsic;

    /**
     * Writes into and returns output, or returns null for invalid arguments. output must match
     * input in size and pixel format, because the result allocation is typed after input and
     * copied straight into it.
     */
    public static Bitmap blurImage(Context context, Bitmap input, Bitmap output, int radius) {
        synchronized (ImageUtils.class) {
            // ScriptIntrinsicBlur only accepts a radius in (0, 25]
            if (context == null || input == null || output == null || radius <= 0 || radius > 25) {
                android.util.Log.w("ImageUtils", "blurImage() parameter is incorrect:" + context + "," + input + "," + output + "," + radius);
                return null;
            }
            // The cached RenderScript is created from the application context when one exists, so
            // it is not bound to the context of whoever first called this method.
            Context application = context.getApplicationContext();
            if (application != null) {
                context = application;
            }
            if (rs == null) {
                rs = RenderScript.create(context);
            }
            Allocation tmpIn = Allocation.createFromBitmap(rs, input, MipmapControl.MIPMAP_NONE, 1);
            Allocation tmpOut = Allocation.createTyped(rs, tmpIn.getType());
            // U8_4 means four 8-bit channels per pixel, so input should be an ARGB_8888-style
            // bitmap.
            if (theIntrinsic == null) {
                theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            }
            theIntrinsic.setRadius(radius);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            tmpOut.copyTo(output);
            // Each temporary allocation is destroyed in its own try block, so a failure on tmpIn
            // still lets tmpOut be released.
            try {
                tmpIn.destroy();
            } catch (RSInvalidStateException e) {
                android.util.Log.w("ImageUtils", "destroy tmpIn failed");
            }
            try {
                tmpOut.destroy();
            } catch (RSInvalidStateException e) {
                android.util.Log.w("ImageUtils", "destroy tmpOut failed");
            }
            return output;
        }
    }
}
