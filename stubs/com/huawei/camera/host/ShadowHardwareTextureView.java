/*
 * Stand-in for the display's composition of android.view.TextureView (on a phone the GPU draws the
 * view's texture layer in its place in the window; Robolectric draws nothing there): when the
 * window is drawn, a TextureView draws the last camera frame its SurfaceTexture holds, through the
 * view's transform, in its place among the other views.
 */
package com.huawei.camera.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;

@Implements(value = TextureView.class)
public class ShadowHardwareTextureView extends ShadowTextureView {
    @RealObject
    private TextureView realView;

    @Implementation
    protected void draw(Canvas canvas) {
        // Unlike TextureView, which draws its layer only on a hardware-accelerated canvas, this
        // draws the frame into any canvas, software ones included.
        SurfaceTexture texture = realView.getSurfaceTexture();
        if (texture == null) {
            return;
        }
        Bitmap content = CameraHardware.textureContent(texture, realView.getWidth(), realView.getHeight());
        if (content == null) {
            return;
        }
        int saved = canvas.save();
        canvas.concat(realView.getTransform(new Matrix()));
        canvas.drawBitmap(content, 0, 0, null);
        canvas.restoreToCount(saved);
        content.recycle();
    }
}
