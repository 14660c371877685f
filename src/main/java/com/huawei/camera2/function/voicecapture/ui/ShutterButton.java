/*
 * A rotatable shutter view shown only while voice capture runs, with a drawable that animates
 * while the view is visible. Capture start shows it, and stop or failure hides it. Every
 * visibility change goes through the setVisibility override, which starts or stops the drawable.
 * Most shutter-state callbacks do nothing, and only onPressed changes the pressed look.
 */
package com.huawei.camera2.function.voicecapture.ui;

import android.content.Context;
import android.view.View;

import com.huawei.camera2.function.voicecapture.OnVoiceCaptureStateChangedListener;
import com.huawei.camera2.ui.element.RotateImageView;

public class ShutterButton extends RotateImageView implements com.huawei.camera2.ui.element.ShutterButton.OnStateChangedListener, OnVoiceCaptureStateChangedListener {

    private ShutterButtonDrawable mDrawable;

    public ShutterButton(Context context) {
        super(context);
        mDrawable = new ShutterButtonDrawable(context);
        setImageDrawable(mDrawable);
        // This already goes through the override below, so the drawable starts out stopped.
        setVisibility(View.GONE);
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onClick(String tag) {

    }

    @Override
    public boolean onLongClick(String tag, View view) {
        return false;
    }

    @Override
    public void onPressed(boolean pressed) {
        // Calls super directly because this class's own setPressed ignores calls, so only
        // shutter-state events change the pressed look.
        super.setPressed(pressed);
    }

    /**
     * The empty override stops the framework from changing pressed state, for example on touch.
     */
    @Override
    public void setPressed(boolean pressed) {
    }

    @Override
    public void onTouchDown() {

    }

    @Override
    public void onInterrupted() {

    }

    @Override
    public void onVoiceCaptureStart() {
        this.setVisibility(View.VISIBLE);
    }

    @Override
    public void onVoiceCaptureStop() {
        this.setVisibility(View.GONE);
    }

    @Override
    public void onVoiceCaptureStartFailure() {
        this.setVisibility(View.GONE);
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            mDrawable.start();
            // Clears pressed so the drawable's only registered state, not-pressed, matches and its
            // layers show.
            onPressed(false);
        } else {
            mDrawable.stop();
        }

        super.setVisibility(visibility);
    }

}
