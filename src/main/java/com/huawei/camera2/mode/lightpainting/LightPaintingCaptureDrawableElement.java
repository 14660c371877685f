/*
 * Shutter-button drawable that picks a normal or pressed layered background and draws a coil
 * animation over it while an exposure runs. The coil manager asks for redraws through
 * invalidate(), which maps to invalidateSelf(). start stores the exposure callback and starts the
 * coil; stop halts the coil and reports the end of the exposure to the stored callback.
 */
package com.huawei.camera2.mode.lightpainting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import com.bumptech.glide.R;
import com.huawei.camera2.ui.element.CoilAnimationManager;
import com.huawei.camera2.ui.element.SlowShutterCaptureDrawableElement;
import com.huawei.camera2.utils.Log;

public class LightPaintingCaptureDrawableElement extends StateListDrawable implements SlowShutterCaptureDrawableElement, CoilAnimationManager.DrawableInvalidateCallback{
    private static final String TAG = "osgi NCAM_" + LightPaintingCaptureDrawableElement.class.getSimpleName();
    private CoilAnimationManager mCoilAnimationManager;
    private SlowShutterExposureCallback lightPaintingExposureCallback;
    private Context context;

    public LightPaintingCaptureDrawableElement(Context context){
        this.context = context;
        Drawable shutter = context.getDrawable(R.drawable.bg_camera_shutterbutton_background);
        Drawable videoing = context.getDrawable(R.drawable.bg_camera_shutterbutton_videoing);
        LayerDrawable selectors = new LayerDrawable(new Drawable[]{shutter, videoing});
        // A negated state id matches when that state is absent, and the positive id in the second
        // addState matches when it is present, so exactly one layered background applies.
        super.addState(new int[]{-16842919}, selectors);

        Drawable shutterPressed = context.getDrawable(R.drawable.bg_camera_shutterbutton_background_pressed);
        Drawable videoingPressed = context.getDrawable(R.drawable.bg_camera_shutterbutton_videoing_pressed);
        LayerDrawable selectorsPressed = new LayerDrawable(new Drawable[]{shutterPressed, videoingPressed});
        super.addState(new int[]{16842919}, selectorsPressed);
        // Coil frames come from two drawables; the manager calls back into invalidate() on this
        // element, and the next line sets a 1000 ms duration.
        mCoilAnimationManager = new CoilAnimationManager(context, new int[] { R.drawable.shutter_effects_xianquan_gray, R.drawable.shutter_effects_xianquan_white }, this);
        mCoilAnimationManager.setDuration(1000L);
        mCoilAnimationManager.setShowRect((int)context.getResources().getDimension(R.dimen.pro_shutter_width), (int)context.getResources().getDimension(R.dimen.pro_shutter_width), 8.5f);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The coil is drawn after the background so it sits on top.
        mCoilAnimationManager.draw(canvas);
    }

    @Override
    public void invalidate() {
        invalidateSelf();
    }

    @Override
    public void start(SlowShutterExposureCallback exposureCallback) {
        Log.d(TAG, "SuperNightCaptureDrawableElement start");
        this.lightPaintingExposureCallback = exposureCallback;
        mCoilAnimationManager.start();
    }

    @Override
    public void stop() {
        Log.d(TAG, "SuperNightCaptureDrawableElement stop");
        if(mCoilAnimationManager == null) return;
        mCoilAnimationManager.stop();
        theEnd();
    }
    protected void theEnd() {
        Log.d(TAG, "theEnd");
        // Without a prior start there is no callback and the end is only logged; the callback is
        // kept after use, so a later stop reports to it again.
        if(lightPaintingExposureCallback != null){
            lightPaintingExposureCallback.onExposureEnd();
        }

    }
}
