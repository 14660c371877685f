/*
 * A state-list drawable for the recording button that can also draw three expanding, fading rings
 * over its state images. start marks it running and posts a runnable on the main looper. While
 * running, the runnable invalidates the drawable every 10 ms, and each draw works out every ring's
 * size and transparency from the time since the first animated frame. stop clears the flag, which
 * ends the repost loop, and resets the start time so the next run begins from zero.
 */
package com.huawei.camera2.mode.voicephoto.record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;

public class VoiceRecordingDrawableAnimation extends StateListDrawable {
    private long mAnimStartTime = 0;
    private Drawable mAnimationDrawable;
    private final Interpolator mAnimationInterpolator = new AccelerateDecelerateInterpolator();
    private Runnable mAnimationRunnable = new Runnable() {
        public void run() {
            if (VoiceRecordingDrawableAnimation.this.isRunning()) {
                VoiceRecordingDrawableAnimation.this.mHandler.postDelayed(VoiceRecordingDrawableAnimation.this.mAnimationRunnable, 10);
                VoiceRecordingDrawableAnimation.this.invalidateSelf();
            }
        }
    };
    private Handler mHandler;
    private boolean mIsRunning;
    private Paint mPaint;
    private int mRadiusRange = 0;

    public VoiceRecordingDrawableAnimation(Context context) {
        // This drawable is never drawn; only its intrinsic height is used, to size the ring
        // travel.
        this.mAnimationDrawable = context.getDrawable(R.drawable.ic_camera_shutter_circle_animation_thin);
        if (CustomConfigurationUtil.isDMSupported()) {
            addState(new int[]{-16842919}, context.getDrawable(R.drawable.bg_camera_shutterbutton_audionote));
            addState(new int[]{16842919}, context.getDrawable(R.drawable.bg_camera_shutterbutton_audionote_pressed));
        } else {
            Drawable audioControlDrawable = context.getDrawable(R.drawable.bg_camera_audio_control);
            Drawable audioNoteDrawable = context.getDrawable(R.drawable.bg_camera_shutterbutton_audionote);
            LayerDrawable notPressedDrawable = new LayerDrawable(new Drawable[]{audioControlDrawable, audioNoteDrawable});
            LayerDrawable pressedDrawable = new LayerDrawable(new Drawable[]{context.getDrawable(R.drawable.bg_camera_audio_control), audioNoteDrawable});
            addState(new int[]{-16842919}, notPressedDrawable);
            addState(new int[]{16842919}, pressedDrawable);
        }
        this.mPaint = new Paint();
        this.mPaint.setStyle(Paint.Style.STROKE);
        this.mPaint.setColor(context.getResources().getColor(R.color.timer_color));
        this.mPaint.setAntiAlias(true);
        this.mPaint.setStrokeWidth(AppUtil.dpToPixel(1.2f));
        this.mHandler = new Handler(context.getMainLooper());
    }

    private void drawAnimation(Canvas canvas, int i, Paint paint) {
        if (this.mAnimStartTime == 0) {
            this.mAnimStartTime = System.currentTimeMillis();
        }
        // In an 1800 ms cycle, ring i lags ring 0 by 600 ms (1800*i/3) and stays hidden until its
        // lag has passed.
        float animPassTime = (float) ((System.currentTimeMillis() - this.mAnimStartTime) - ((long) ((1800 * i) / 3)));
        if (animPassTime < 0.0f) {
            return;
        }
        // Ring 0 starts half a cycle ahead: for the first 900 ms it is drawn as if at 900 to 1800
        // ms, then it is hidden until 1800 ms, then it runs normally. At 300 ms, for example, it
        // is drawn at 1200 of 1800.
        if (i == 0) {
            if (animPassTime + 900.0f <= 1800.0f) {
                animPassTime += 900.0f;
            } else if (animPassTime <= 1800.0f) {
                return;
            }
        }
        float circleScale = this.mAnimationInterpolator.getInterpolation((animPassTime % 1800.0f) / 1800.0f);
        // Alpha falls from 136 at the start of a cycle (scale 0) to 51 at full size (scale 1).
        this.mPaint.setAlpha(((int) ((255.0f * (1.0f - circleScale)) / 3.0f)) + 51);
        // As the scale goes from 0 to 1, the radius grows from half the width minus mRadiusRange
        // minus 2 to half the width minus 2.
        canvas.drawCircle(((float) getIntrinsicWidth()) / 2.0f, ((float) getIntrinsicHeight()) / 2.0f, ((((float) getIntrinsicWidth()) / 2.0f) - ((float) this.mRadiusRange)) + (((float) this.mRadiusRange) * circleScale) - 2.0f, paint);
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Computed on the first draw as half this drawable's intrinsic height minus half the
        // animation drawable's; a result of zero is recomputed on every draw.
        if (this.mRadiusRange == 0) {
            this.mRadiusRange = (getIntrinsicHeight() / 2) - (this.mAnimationDrawable.getIntrinsicHeight() / 2);
        }
        if (isRunning()) {
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
            for (int i = 0; i < 3; i++) {
                drawAnimation(canvas, i, this.mPaint);
            }
        }
    }

    public boolean isRunning() {
        return this.mIsRunning;
    }

    public boolean setVisible(boolean visible, boolean restart) {
        if (visible) {
            start();
        } else {
            stop();
        }
        return super.setVisible(visible, restart);
    }

    public void start() {
        if (!isRunning()) {
            this.mIsRunning = true;
            this.mHandler.post(this.mAnimationRunnable);
        }
    }

    public void stop() {
        if (isRunning()) {
            this.mAnimStartTime = 0;
            this.mIsRunning = false;
        }
    }
}
