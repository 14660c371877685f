/*
 * Draws the pro-mode shutter button as a state list, with the button layers dimmed while pressed
 * and a countdown ring stroked on top. The caller sets an exposure time with
 * setCurrentExposureTime, and start then builds an ObjectAnimator that drives setElapsed from zero
 * up to that many seconds. Each step recomputes the arc angles and invalidates on the UI thread,
 * and draw paints the remaining arc. While the animation runs, the dots and zoom services are
 * hidden. When it ends, or is cancelled through stop, the long exposure circle view goes GONE and
 * the services are shown again.
 */
package com.huawei.camera2.function.pro;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.service.DotsService;
import com.huawei.camera2.api.platform.service.ZoomService;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.PluginContext;
import com.huawei.camera2.utils.Util;

/**
 * <br> ClassName   : ProShutterButtonCircleDrawable
 * <br> Description :
 * <br> Used for showing the ProShutterButton maximum duration.
 *
 */
public class ProShutterButtonCircleDrawable extends StateListDrawable {
    private float mStartAngle;
    private float mAngle;
    private RectF rf;
    private boolean mHasStop = true;
    private Context context;
    private DotsService dotsService;
    private ZoomService zoomService;
    private PluginContext pluginContext;
    private ImageView longExposureCircle;

    /**
     * <br> Description : Constructor of pro shutterbutton circle drawable
     *
     * @param context           context
     * @param pluginContext     plugin context
     * @param dotsService       dotsService
     * @param zoomService       zoomService
     * @param longExposureCircle longExposureCircle
     */
    public ProShutterButtonCircleDrawable(Context context, PluginContext pluginContext, DotsService dotsService,
            ZoomService zoomService, ImageView longExposureCircle) {
        this.context = context;
        this.dotsService = dotsService;
        this.zoomService = zoomService;
        this.pluginContext = pluginContext;
        this.longExposureCircle = longExposureCircle;
        // The ring bounds are a square inset 9dp on every side of the pro_shutter_width square, so
        // the 3.3dp stroke stays inside the button; e.g. a 200px width with 9dp = 27px gives (27,
        // 27, 173, 173).
        float xImage = Util.dpToPixel(9F, context);
        float xImageKY = Util.dpToPixel(9F, context);
        float yImage = pluginContext.getResources().getDimension(R.dimen.pro_shutter_width)
                - Util.dpToPixel(9F, context);
        float yImageKX = pluginContext.getResources().getDimension(R.dimen.pro_shutter_width)
                - Util.dpToPixel(9F, context);
        rf = new RectF(xImage, xImageKY, yImage, yImageKX);

        Drawable circle1 = pluginContext.getDrawable(R.drawable.bg_camera_shutterbutton_background_dr);
        Drawable camera1 = pluginContext.getDrawable(R.drawable.bg_camera_shutterbutton_camera_dr);
        LayerDrawable unPressedDrawable = new LayerDrawable(new Drawable[]{circle1, camera1});
        // A negative state_pressed entry matches whenever the drawable is not pressed. The pressed
        // entry uses separate copies of the same two layers at alpha 50 out of 255.
        addState(new int[]{-android.R.attr.state_pressed}, unPressedDrawable);
        // mutate lets setAlpha(50) dim only these copies, leaving the unpressed layers at full
        // opacity even if they came from the same resources.
        LayerDrawable pressedDrawable = new LayerDrawable(new Drawable[]{
                pluginContext.getDrawable(R.drawable.bg_camera_shutterbutton_background_dr).mutate(),
                pluginContext.getDrawable(R.drawable.bg_camera_shutterbutton_camera_dr).mutate()});
        pressedDrawable.setAlpha(50);
        addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int defaultPaintColor = pluginContext.getColor(R.color.switcher_mode_text_selected);
        Paint paint = new Paint();
        paint.setColor(defaultPaintColor);
        paint.setStyle(Style.STROKE);
        float x = Util.dpToPixel(3.3F, context);
        paint.setStrokeWidth(x);
        paint.setAntiAlias(true);
        // This is drawn after super.draw, so the arc lies over the current state's layers;
        // useCenter false strokes only the curve, without lines to the centre.
        canvas.drawArc(rf, mStartAngle, mAngle, false, paint);

    }

    /**
     * <br> Description : set current exposure time into drawable
     * @param exposureTime long exposure time.
     */
    public void setCurrentExposureTime(float exposureTime) {
        // Times up to and including 1 second become 0, so start then builds a zero-length
        // animation; only longer exposures get a countdown.
        if (exposureTime > 1f) {
            this.exposureTime = exposureTime;
        } else {
            this.exposureTime = 0;
        }
    }

    private long mDuration;
    private float exposureTime;

    private ObjectAnimator mAnimator;

    /**
     * <br> Description : start the count down with the specify duration
     * @param duration duration in milliseconds
     */
    public void setDuration(long duration) {
        mDuration = duration;

        // ObjectAnimator resolves "Elapsed" to setElapsed and animates it from 0 to the duration
        // in seconds over the duration in milliseconds; with the linear interpolator it tracks
        // real seconds, e.g. 4000 ms runs from 0 to 4.0.
        mAnimator = ObjectAnimator.ofFloat(this, "Elapsed", new float[]{0f, (mDuration / 1000f)});
        mAnimator.setDuration(duration);
        mAnimator.setRepeatMode(ObjectAnimator.INFINITE);

        mAnimator.setInterpolator(new LinearInterpolator());

        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
                if (dotsService != null) {
                    dotsService.hide();
                }

                if (zoomService != null) {
                    zoomService.hide();
                }

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                if (dotsService != null) {
                    dotsService.show();
                }

                if (zoomService != null) {
                    zoomService.show();
                }
                if (longExposureCircle != null) {
                    longExposureCircle.setVisibility(View.GONE);
                }
                if (mHasStop) {
                    return;
                }
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
                if (longExposureCircle != null) {
                    longExposureCircle.setVisibility(View.GONE);
                }
            }

        });
    }

    /**
     * <br> Description : do circle graphic update work.
     * @param elapsed elapsed time
     */
    public void setElapsed(float elapsed) {
        // The start angle moves clockwise from -90 (12 o'clock) by the used fraction of a turn
        // while the sweep shrinks by the same amount, so the arc always ends at 12 o'clock.
        // Example: with a 4 s duration, elapsed 1 gives start 0 and sweep 270, and elapsed 4 gives
        // start 270 and sweep 0.
        mStartAngle = -90 + 360 * elapsed / (mDuration / 1000f);
        mAngle = 360 - (360 * elapsed / (mDuration / 1000f));

        // context must be an Activity for this cast; the invalidation is posted to that activity's
        // UI thread.
        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
            @Override
            public void run() {
                invalidateSelf();
            }
        });
    }

    /**
     * <br> Description : start drawable
     */
    public void start() {
        mHasStop = false;
        // A fresh animator is built from the stored exposure seconds, e.g. 2.5 becomes 2500 ms, so
        // the last value passed to setCurrentExposureTime sets the length.
        setDuration((long) (exposureTime * 1000));
        mAnimator.start();
    }

    /**
     * <br> Description : stop drawable
     */
    public void stop() {
        mHasStop = true;
        // mAnimator stays null until start or setDuration has run, so calling stop before then
        // only sets the flag.
        if(mAnimator == null) {
            return;
        }
        mAnimator.cancel();
    }

}
