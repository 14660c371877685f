/*
 * A state-list drawable that draws four animated vertical bars over a layered background while it
 * runs. start sets the running flag and posts a main-thread runnable that invalidates every 50 ms.
 * Each draw places the bars according to elapsed time. stop clears the flag, so the runnable stops
 * rescheduling on its next run, and setVisible also starts or stops the animation.
 */
package com.huawei.camera2.function.voicecapture.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.animation.CycleInterpolator;
import android.view.animation.Interpolator;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.CustomConfigurationUtil;

public class ShutterButtonDrawable extends StateListDrawable implements Animatable {
    private static final String TAG = "osgi NCAM_" + ShutterButtonDrawable.class.getSimpleName();

    private Context mContext;

    private boolean mIsRunning;

    private Paint mPaint;

    private long mAnimStartTime;

    private Handler mHandler;

    /**
     * CycleInterpolator(0.5) follows sin(pi*t), rising from 0 to 1 and back to 0 across one phase.
     */
    private final Interpolator mAnimationInterpolator = new CycleInterpolator(0.5f);

    public ShutterButtonDrawable(Context context) {
        mContext = context;

        // Bound to the main looper, so animation ticks run on the UI thread whichever thread calls
        // start.
        mHandler = new Handler(mContext.getMainLooper());

        Drawable[] drawables = new Drawable[]{mContext.getDrawable(R.drawable.bg_camera_shutterbutton_background), mContext.getDrawable(R.drawable.bg_camera_audio_control)};

        LayerDrawable layerDrawable = new LayerDrawable(drawables);

        // Only the not-pressed state is registered, so the layered background shows only when not
        // pressed.
        addState(new int[]{-android.R.attr.state_pressed}, layerDrawable);

        mPaint = new Paint();
        mPaint.setStyle(Style.STROKE);
        if (!CustomConfigurationUtil.isDMSupported()) {
            mPaint.setColor(0xFF0D9FFB);
        } else {
            mPaint.setColor(0xFFFFFFFF);
        }
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(6);
        mPaint.setStrokeCap(Cap.ROUND);
    }

    private void drawIndicator(Canvas canvas, int percent, Paint paint, int width, int height) {
        float ly = 0;
        float ry = 0;
        float x = 0;

        // With width 44 the bars sit at x 18, 21, 24 and 27. Each runs from y at 13/22 of the
        // height to a top that moves between 12/22 and 9/22.
        ly = 12 * height / 22f;
        ry = 9 * height / 22f;
        x = 18 * width / 44f + 3 * (percent * width) / 44f;

        float y = 13 * height / 22f;

        // The start time is set on the first draw and never reset, so a restart continues the same
        // phase.
        if (mAnimStartTime == 0) {
            mAnimStartTime = System.currentTimeMillis();
        }
        long base = 1000;
        // The period is 1000 ms and each bar is offset by 200 ms. For example, 300 ms in, bar 1
        // has phase 0.5, the interpolation gives 1, and its top reaches 9/22 of the height, its
        // tallest.
        float phase = Math.abs(System.currentTimeMillis() - mAnimStartTime + percent * 200L) % base;

        phase /= base;

        float animValue = ly + (ry - ly) * mAnimationInterpolator.getInterpolation(phase);

        canvas.drawLine(x, y, x, animValue, paint);
    }

    private Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            long delay = 50;

            // Once stopped, the runnable exits without reposting, which ends the loop until start
            // posts it again.
            if (!isRunning()) {
                return;
            }

            mHandler.postDelayed(mAnimationRunnable, delay);
            invalidateSelf();
        }

    };

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // When stopped, only the state-list background is drawn.
        if (!isRunning()) {
            return;
        }
        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(pfd);
        // Bar positions use the intrinsic size, not the bounds.
        int width = getIntrinsicWidth();
        int height = getIntrinsicHeight();

        for (int i = 0; i < 4; i++) {
            drawIndicator(canvas, i, mPaint, width, height);
        }
    }

    @Override
    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // Showing the drawable starts the animation and hiding it stops it.
        if (visible) {
            start();
        } else {
            stop();
        }

        return super.setVisible(visible, restart);
    }

    @Override
    public void start() {
        // The guard prevents a second runnable chain, which would double the tick rate.
        if (isRunning()) {
            return;
        }

        mIsRunning = true;

        mHandler.post(mAnimationRunnable);
    }

    @Override
    public void stop() {
        if (!isRunning()) {
            return;
        }
        // No posted runnable is removed here. A pending tick sees the cleared flag and exits.
        mIsRunning = false;

    }
}
