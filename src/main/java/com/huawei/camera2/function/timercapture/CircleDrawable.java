/*
 * Draws the countdown ring as one bitmap rotated about the drawable's intrinsic centre. An
 * ObjectAnimator drives the "Elapsed" property from 0 up to the duration in seconds, and
 * setElapsed maps that to 0–360 degrees, giving one full turn per run. setRepeat must be called
 * before setDuration, because the animator is built there, and start and stop do nothing until
 * setDuration has run.
 */
package com.huawei.camera2.function.timercapture;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.bumptech.glide.R;

/**
 * Countdown animation of the circular drawing
 */
public class CircleDrawable extends StateListDrawable {
    private float mRotateDegree;

    private Bitmap mBitmap;

    private Matrix mMatrix;

    private ObjectAnimator mAnimator;

    private long mDuration;

    private boolean mIsrepeat;

    public CircleDrawable(Context context) {
        // The pressed and non-pressed states use the same drawable, so pressing does not change
        // its look.
        addState(new int[] { -android.R.attr.state_pressed }, context.getDrawable(R.drawable.ic_camera_shutterbutton_timer_animation));
        addState(new int[] { android.R.attr.state_pressed }, context.getDrawable(R.drawable.ic_camera_shutterbutton_timer_animation));
        mMatrix = new Matrix();
        // The bitmap drawn in draw comes from the same resource, which the cast requires to be a
        // BitmapDrawable.
        mBitmap = ((BitmapDrawable) context.getDrawable(R.drawable.ic_camera_shutterbutton_timer_animation)).getBitmap();
    }

    @Override
    public void draw(Canvas canvas) {
        // The rotation pivots on the intrinsic centre, and the matrix is reset after each draw, so
        // the angle never builds up across frames.
        mMatrix.preRotate(mRotateDegree, getIntrinsicWidth() / 2.0f, getIntrinsicHeight() / 2.0f);
        canvas.drawBitmap(mBitmap, mMatrix, null);
        mMatrix.reset();
    }

    public boolean isRepeat() {
        return mIsrepeat;
    }

    public void setDuration(long duration) {
        // A negative duration is logged and treated as 0.
        if (duration < 0) {
            Log.e(CircleDrawable.class.getSimpleName(), "setDuration exception!!! Duration is less than 0 : " + duration);
            duration = 0;
        }
        mDuration = duration;
        // "Elapsed" resolves to setElapsed, animated in seconds; for example, 3000 ms animates
        // from 0 to 3.0.
        mAnimator = ObjectAnimator.ofFloat(this, "Elapsed", 0.0f, (float)mDuration/1000);
        mAnimator.setDuration(mDuration);
        if (isRepeat()) {
            mAnimator.setRepeatMode(-1);
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }
        mAnimator.setInterpolator(new LinearInterpolator());
    }

    public void setElapsed(float time) {
        // For example, with mDuration 3000 and time 1.5, the angle is 360 × 1.5 / 3.0 = 180
        // degrees.
        mRotateDegree = 360 * time / ((float)mDuration/1000);
        invalidateSelf();
    }

    public void setRepeat(boolean repeat) {
        mIsrepeat = repeat;
    }

    public void setRotateDegree(float degree) {
        mRotateDegree = degree;
        invalidateSelf();
    }

    public void start() {
        // The animator exists only after setDuration.
        if (mAnimator == null) {
            return;
        }
        mAnimator.start();
    }

    public void stop() {
        if (mAnimator == null) {
            return;
        }
        mAnimator.cancel();
    }
}
