/*
 * Draws the shutter button while a time-lapse is recording. The state list picks the normal or
 * pressed background by the pressed state. On top of it, a coil animation cycles two ring images
 * over five seconds. start sizes the animation to the button and starts it, stop halts it, and the
 * manager asks for redraws through invalidate.
 */
package com.huawei.camera2.mode.timelapse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.bumptech.glide.R;
import com.huawei.camera2.ui.element.CoilAnimationManager;
import com.huawei.camera2.ui.element.DrawableElement;

/**
 * time lapse drawable element
 */

public class TimeLapseDrawableElement extends StateListDrawable
        implements DrawableElement, CoilAnimationManager.DrawableInvalidateCallback {
    private static final String TAG = "osgi NCAM_" + TimeLapseDrawableElement.class.getSimpleName();
    private Context mContext;
    private CoilAnimationManager mCoilAnimationManager;

    public TimeLapseDrawableElement(Context context) {
        mContext = context;
        Drawable d;
        d = mContext.getDrawable(R.drawable.bg_camera_shutterbutton_background);
        // A negated attribute in a state set matches when that state is absent, so this entry
        // covers the unpressed button.
        addState(new int[] { -android.R.attr.state_pressed }, d);
        d = mContext.getDrawable(R.drawable.bg_camera_shutterbutton_background_pressed);
        addState(new int[] { android.R.attr.state_pressed }, d);

        mCoilAnimationManager = new CoilAnimationManager(context, new int[]{
                R.drawable.shutter_effects_xianquan_gray,
                R.drawable.shutter_effects_xianquan_white,
        }, this);
        // Duration is given in milliseconds: 5 * 1000 = 5000 ms.
        mCoilAnimationManager.setDuration(5 * 1000);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Drawn after the background, so the animated ring appears on top of it.
        mCoilAnimationManager.draw(canvas);
    }

    @Override
    public void invalidate() {
        // Called by the animation manager on each frame change; it turns into a redraw request for
        // this drawable.
        invalidateSelf();
    }

    @Override
    public void start(int width, int height) {
        // The drawing area must be set before the animation starts, so frames are laid out for the
        // current button size.
        mCoilAnimationManager.setShowRect(width, height, 6.5f);
        mCoilAnimationManager.start();
    }

    @Override
    public void stop() {
        mCoilAnimationManager.stop();
    }
}
