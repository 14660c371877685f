/*
 * State-list drawable that paints one bitmap rotated by a settable angle. Both state entries use
 * the same image and draw is overridden, so the bitmap is drawn the same way in every state.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;

import com.bumptech.glide.R;

public class CircleDrawableElement extends StateListDrawable {
    private static final String TAG = CircleDrawableElement.class.getSimpleName();
    private Matrix mMatrix;
    private float mRotateDegree;
    private Bitmap mBitmap;
    public CircleDrawableElement(Context context) {
        addState(new int[]{-android.R.attr.state_pressed}, context.getDrawable(R.drawable.ic_camera_shutterbutton_timer_animation));
        addState(new int[]{android.R.attr.state_pressed}, context.getDrawable(R.drawable.ic_camera_shutterbutton_timer_animation));
        mMatrix = new Matrix();
        this.mBitmap = ((BitmapDrawable) context.getDrawable(R.drawable.ic_camera_shutterbutton_timer_animation)).getBitmap();
    }

    public void draw(Canvas canvas){
        // Rotation pivots on the centre of the intrinsic size, and the bitmap is drawn at the
        // canvas origin. Resetting afterwards stops each frame's rotation from adding to the last.
        mMatrix.preRotate(mRotateDegree, getIntrinsicWidth()/2f, getIntrinsicHeight()/2f);
        canvas.drawBitmap(mBitmap,mMatrix,null);
        mMatrix.reset();
    }

    public void setRotateDegree(float rotateDegree) {
        mRotateDegree = rotateDegree;
        this.invalidateSelf();
    }
}
