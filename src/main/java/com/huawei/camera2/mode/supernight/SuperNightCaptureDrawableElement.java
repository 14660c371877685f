/*
 * Draws a shutter button whose background switches by state, with a ring drawn over it that
 * shrinks during a slow exposure. setCurrentExposureTime stores the exposure in seconds. start
 * converts it to milliseconds, posts endRunnable on a main-looper handler for that delay, and runs
 * an animator that drives setElapsed, which recomputes the arc and redraws. endRunnable and stop
 * share mHasStop, so the exposure-end callback fires at most once per start, whether the timer
 * elapses first or stop is called first.
 */
package com.huawei.camera2.mode.supernight;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.LinearInterpolator;

import com.bumptech.glide.R;
import com.huawei.camera2.ui.element.SlowShutterCaptureDrawableElement;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;

public class SuperNightCaptureDrawableElement extends StateListDrawable implements SlowShutterCaptureDrawableElement {
    private static final String TAG = "osgi NCAM_" + SuperNightCaptureDrawableElement.class.getSimpleName();
    private static final int NO = -16842919;
    private static final int YES = 16842919;
    private RectF rf;
    private SlowShutterExposureCallback superNightExposureCallback;
    private long mDuration;
    private float mAngle;
    private float mStartAngle;
    private Handler mHandler;
    private float exposureTime;
    private ObjectAnimator mAnimator;
    private Context context;
    /**
     * Starts as true, so running endRunnable before any start reports no exposure end.
     */
    private boolean mHasStop = true;
    private Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            if (mHasStop) {
                return;
            }
            mHasStop = true;
            theEnd();
        }
    };

    public SuperNightCaptureDrawableElement(Context context) {
        // Bound to the main looper, so the end timer runs on the UI thread no matter which thread
        // calls start.
        mHandler = new Handler(Looper.getMainLooper());
        this.context = context;
        // The ring bounds are the shutter square inset by 6 dp on every side, which keeps the
        // stroke inside the button edge.
        rf = new RectF(Util.dpToPixel(6, context), Util.dpToPixel(6, context),
            context.getResources().getDimension(R.dimen.pro_shutter_width) - Util.dpToPixel(6, context),
            context.getResources().getDimension(R.dimen.pro_shutter_width) - Util.dpToPixel(6, context));
        Drawable unselected = context.getDrawable(R.drawable.bg_camera_shutterbutton_videoing);
        // The two state sets choose which background shows, and draw paints the ring on top of
        // whichever one is current.
        addState(new int[]{NO}, unselected);
        Drawable selected = context.getDrawable(R.drawable.bg_camera_shutterbutton_videoing_pressed);
        addState(new int[]{YES}, selected);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Paint paint = new Paint();
        paint.setColor(context.getColor(R.color.switcher_mode_text_selected));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Util.dpToPixel(context.getResources().getInteger(R.integer.supernight_stroke_width),
            context));
        paint.setAntiAlias(true);
        canvas.drawArc(rf, mStartAngle, mAngle, false, paint);
    }

    public void setCurrentExposureTime(float exposureTime) {
        this.exposureTime = exposureTime;
        Log.d(TAG, "setCurrentExposureTime :" + exposureTime);
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
        // Animates Elapsed from 0 to the duration in seconds over that same duration, so the value
        // tracks real seconds. Each call replaces any earlier animator.
        mAnimator = ObjectAnimator.ofFloat(this, "Elapsed", 0, (float) mDuration / 1000);
        mAnimator.setDuration(duration);
        mAnimator.setRepeatMode(ObjectAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
    }

    /**
     * Animator setter for the "Elapsed" property, in seconds.
     */
    @SuppressWarnings("unused")
    public void setElapsed(float elapsed) {
        // Example with a 4000 ms duration: at 0 s the ring is full starting from the top (-90); at
        // 1 s the start angle is 0 and the sweep is 270; at 4 s the sweep reaches 0.
        mStartAngle = -90 + elapsed * 360f / ((float) mDuration / 1000);
        mAngle = 360f - (elapsed * 360f / ((float) mDuration / 1000));
        invalidateSelf();
    }

    @Override
    public void start(SlowShutterExposureCallback callback) {
        Log.d(TAG, "SuperNightCaptureDrawableElement start");
        this.superNightExposureCallback = callback;
        mHasStop = false;
        // The cast truncates, so 2.5 s becomes 2500 ms, and anything under 1 ms becomes 0, which
        // makes the end timer fire on the handler's next pass.
        int exposureTimeMs = (int) (exposureTime * 1000);
        // The posted timer, not the animator, decides when the exposure ends.
        mHandler.postDelayed(endRunnable, exposureTimeMs);
        setDuration(exposureTimeMs);
        mAnimator.start();
    }

    @Override
    public void stop() {
        Log.d(TAG, "SuperNightCaptureDrawableElement stop");
        // The pending timer is removed first so it can't fire after stop. Running endRunnable
        // directly then delivers the end callback only if this start has not already ended.
        mHandler.removeCallbacks(endRunnable);
        if (mAnimator != null) {
            endRunnable.run();
            mAnimator.cancel();
            mAnimator = null;
        }
        // Also covers the case where no animator was ever created.
        mHasStop = true;
    }

    protected void theEnd() {
        Log.d(TAG, "theEnd");
        if (superNightExposureCallback != null) {
            superNightExposureCallback.onExposureEnd();
        }
    }
}
