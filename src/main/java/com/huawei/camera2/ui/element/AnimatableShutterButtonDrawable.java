/*
 * Two-layer shutter button drawable, with the background at layer 0 and the foreground at layer 1.
 * It forwards capture start and end to whichever layers are DrawableElement instances, and it
 * swaps layers on a mode change. setLayoutSize must run before animateCaptureStart, because the
 * stored width and height are what the layers receive, and both stay 0 until then. A mode switch
 * fades the current foreground out, replaces both layers through update, then fades the new
 * foreground in.
 */
package com.huawei.camera2.ui.element;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.utils.UIUtil;

public class AnimatableShutterButtonDrawable extends LayerDrawable {
    private static final String TAG = AnimatableShutterButtonDrawable.class.getSimpleName();

    private final Activity activity;
    private Drawable background;
    private Drawable foreground;
    private int width;
    private int height;

    public AnimatableShutterButtonDrawable(Activity activity,
            Drawable background, Drawable foreground) {
        super(new Drawable[]{background, foreground});
        this.activity = activity;
        this.background = background;
        this.foreground = foreground;
    }

    public void animateCaptureEnd() {
        if (background instanceof DrawableElement) {
            ((DrawableElement) background).stop();
        }
        if (foreground instanceof DrawableElement) {
            ((DrawableElement) foreground).stop();
        }
    }

    public void animateCaptureStart() {
        if (background instanceof DrawableElement) {
            ((DrawableElement) background).start(width, height);
        }
        if (foreground instanceof DrawableElement) {
            ((DrawableElement) foreground).start(width, height);
        }
    }

    public void animateSwitchMode(final ModeConfiguration.ShutterButtonDrawable newDrawable) {
        // animate out old
        UIUtil.animateDrawableWithFade(activity, foreground, 255, 0, new Runnable() {
            @Override
            public void run() {
                // The fade left the outgoing foreground at alpha 0. Resetting it here, before
                // update drops the reference, keeps that drawable opaque if it is shown again.
                foreground.setAlpha(255);
                // change value
                update(newDrawable.background, newDrawable.foreground);

                // animate in new
                UIUtil.animateDrawableWithFade(activity, foreground, 0, 255, null);
            }
        });
    }

    public void setLayoutSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Layer indices follow the constructor order, so 0 is the background and 1 is the foreground.
     * The new layers get this drawable's current state, so a pressed button stays pressed after
     * the swap.
     */
    public void update(Drawable background, Drawable foreground) {
        this.background = background;
        this.foreground = foreground;
        setDrawable(0, background);
        setDrawable(1, foreground);

        // update states
        background.setState(getState());
        foreground.setState(getState());

        invalidateSelf();
    }
}
