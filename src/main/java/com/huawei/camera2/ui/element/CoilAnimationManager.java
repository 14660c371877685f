/*
 * Draws a two-segment ring whose strokes are filled with bitmap shaders and animates it in a loop,
 * moving to the next shader on each repeat. The constructor decodes one shader per resource id in
 * the array. setDuration builds an infinite linear animator that drives setElapsed, which
 * recomputes the two arc angles and asks the callback to invalidate. draw then paints both arcs
 * inside the bounds from setShowRect. Nothing is drawn until setShowRect has run, and start and
 * stop do nothing until setDuration has run.
 */
package com.huawei.camera2.ui.element;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.UIUtil;
import com.huawei.camera2.utils.Util;

import java.util.Vector;

public class CoilAnimationManager {
    private int mCoilPropertysIndex = 0;
    private ObjectAnimator mAnimator;
    private long mDuration;
    private float mAngle;
    private float mStartAngle;
    private Context mContext;
    private RectF arcBounds;
    private DrawableInvalidateCallback mDrawableInvalidateCallback;
    /**
     * mCoilPropertysIndex坐标表示准备显示分段一的，mCoilPropertysIndex+1坐标显示分段二的
     */
    private Vector<CoilProperty> mCoilPropertysVector = new Vector<CoilProperty>();

    public CoilAnimationManager(Context context, int[] colors, DrawableInvalidateCallback callback){
        // A null or empty array returns before the context and callback are stored, leaving the
        // shader list empty.
        if(colors == null || colors.length <= 0){
            return;
        }
        mContext = context;
        mDrawableInvalidateCallback = callback;
        mCoilPropertysIndex = 0;
        for(int i = 0; i < colors.length; i++) {
            mCoilPropertysVector.add(new CoilProperty(mContext.getResources(), colors[i]));
        }
    }

    private static class CoilProperty {
        private BitmapShader mBitmapShader;

        public CoilProperty(Resources mResources, int resId) {
            // The int is used as a drawable resource id. CLAMP repeats edge pixels beyond the
            // bitmap, and the shader works in bitmap coordinates rather than being scaled to the
            // arc.
            mBitmapShader = new BitmapShader(BitmapFactory.decodeResource(mResources,resId),Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
        }

        public BitmapShader getBitmapShader(){
            return mBitmapShader;
        }

    }

    public interface DrawableInvalidateCallback {
        void invalidate();
    }

    private void drawCoil(Canvas canvas,CoilProperty coilProperty, RectF rectF, float mStartAngle, float swipAngle, boolean useCenter) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 40 pixels wide and straddles the edge of the bounds, so half of it lies
        // outside the rectangle.
        paint.setStrokeWidth(40);
        paint.setAntiAlias(true); // 设置画笔为抗锯齿
        paint.setShader(coilProperty.getBitmapShader());
        canvas.drawArc(rectF, mStartAngle, swipAngle, useCenter, paint);
    }

    private void upCoilPropertysIndex(){
        mCoilPropertysIndex++;
        if(mCoilPropertysIndex >= mCoilPropertysVector.size()){
            mCoilPropertysIndex = 0;
        }
    }

    public void draw(Canvas canvas){
        if(arcBounds == null) return;
        int first = mCoilPropertysIndex;
        // The second index wraps to 0 after the last shader, so with a single shader both arcs use
        // the same one.
        int sencond = ((mCoilPropertysIndex + 1) >= mCoilPropertysVector.size()) ? 0 : (mCoilPropertysIndex + 1);
        // The first arc covers the part of the circle the second leaves free, trimmed by 1 degree
        // at each end. With start 2 and sweep 270, it starts at -87 and sweeps 88, ending at 1.
        drawCoil(canvas, mCoilPropertysVector.elementAt(first), arcBounds, mStartAngle-(360-mAngle) + 1, 360 -mAngle - 2,false);
        drawCoil(canvas, mCoilPropertysVector.elementAt(sencond), arcBounds, mStartAngle, mAngle,false);
    }


    public void setDuration(long mDuration) {
        this.mDuration = mDuration ;
        // The property name resolves to setElapsed, and the value runs in seconds, for example 0
        // to 3.0 for 3000 ms.
        mAnimator = ObjectAnimator.ofFloat(this, "Elapsed", new float[] {0f,this.mDuration/1000f});
        mAnimator.setDuration(mDuration);
        mAnimator.setRepeatCount(Animation.INFINITE);
        mAnimator.setRepeatMode(ValueAnimator.RESTART);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                upCoilPropertysIndex();
            }
        });
    }

    public void setElapsed(float elapsed) {
        // With fraction f = elapsed / duration in seconds, the second arc starts at -88 + 360f and
        // sweeps 360(1 - f). For 2000 ms and elapsed 0.5, f is 0.25, so the start is 2 and the
        // sweep is 270.
        mStartAngle = -88.0f + ((360.0f * elapsed) / (mDuration / 1000.0f));
        mAngle = 360.0f - ((360.0f * elapsed) / (mDuration / 1000.0f));
        if (mDrawableInvalidateCallback!=null){
            mDrawableInvalidateCallback.invalidate();
        }
    }

    public void setShowRect(int width, int height, float drawableSize) {
        // Left and top are inset by drawableSize, and right and bottom by drawableSize plus the
        // delta, both passed through Util.dpToPixel. Tablets take the delta from
        // UIUtil.reparamsMarginOfDPI.
        float deltaNewR = mContext.getResources().getDimension(R.dimen.coil_animation_shutter_right_bottom_delta);
        if (AppUtil.isTabletProduct()) {
            deltaNewR = UIUtil.reparamsMarginOfDPI(mContext.getResources().getDimension(R.dimen.coil_animation_shutter_right_bottom_delta_big),
                    mContext.getResources().getDimension(R.dimen.coil_animation_shutter_right_bottom_delta),
                    mContext.getResources().getDimension(R.dimen.coil_animation_shutter_right_bottom_delta));
        }
        arcBounds = new RectF(
                Util.dpToPixel(drawableSize, mContext),
                Util.dpToPixel(drawableSize, mContext),
                width - Util.dpToPixel(drawableSize + deltaNewR, mContext),
                height - Util.dpToPixel(drawableSize + deltaNewR, mContext));
    }

    public void start() {
        if(mAnimator == null){
            return;
        }
        mAnimator.start();
    }

    public void stop(){
        if(mAnimator == null){
            return;
        }
        mAnimator.cancel();
    }
}
