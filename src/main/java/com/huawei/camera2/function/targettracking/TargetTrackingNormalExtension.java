/*
 * Extends the target tracking function so that it follows preview geometry from the event bus. It
 * registers on the bus after the superclass preAttach and unregisters before the superclass
 * detach. Between those calls, layout events update the inherited preview layout size and top
 * margin, and preview size events update the preview size and then call updateCurrentPointer.
 * isForConflict returns false for this variant.
 */
package com.huawei.camera2.function.targettracking;

import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.event.CameraEvent;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.utils.Log;
import com.squareup.otto.Subscribe;

import org.osgi.framework.BundleContext;

public class TargetTrackingNormalExtension extends TargetTrackingExtension {

    public TargetTrackingNormalExtension(
            BundleContext context, FunctionConfiguration functionConfiguration) {
        super(context, functionConfiguration);
    }

    @Override
    public boolean isForConflict() {
        return false;
    }

    @Override
    public void preAttach(Mode mode) {
        super.preAttach(mode);
        // Registration comes after the superclass has prepared the mode, so handlers run against a
        // set-up instance.
        bus.register(this);
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
    }

    @Override
    public void detach() {
        // Unregistering first stops bus events reaching this instance while the superclass tears
        // down.
        bus.unregister(this);
        super.detach();
    }

    @Subscribe
    public void onPreviewLayoutSizeChanged(GlobalChangeEvent.PreviewLayoutSizeChanged event) {
        if (event == null) {
            return;
        }

        // Only the layout size and previewMarginTop are stored; validTouchAreaMarginTop is logged
        // but not kept.
        previewLayoutWidth = event.size.getWidth();
        previewLayoutHeight = event.size.getHeight();
        previewMarginTop = event.previewMarginTop;
        Log.i(TAG, String.format("previewlayoutwidth:(%d), previewlayoutheight(%d), previewMarginTop(%d), validTouchAreaMarginTop(%d)",
                previewLayoutWidth, previewLayoutHeight, previewMarginTop, event.validTouchAreaMarginTop));
    }

    @Subscribe
    public void onPreviewSizeChanged(CameraEvent.PreviewSizeChanged event) {
        if (event == null) {
            return;
        }
        previewWidth = event.size.getWidth();
        previewHeight = event.size.getHeight();
        Log.d(TAG, "previewWidth : " + previewWidth);
        Log.d(TAG, "previewHeight : " + previewHeight);
        // Runs after both dimensions are written, so it sees the new width and height together
        // rather than a mix of old and new.
        updateCurrentPointer();
    }
}
