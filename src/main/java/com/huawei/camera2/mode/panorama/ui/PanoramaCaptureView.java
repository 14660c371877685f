/*
 * RelativeLayout container that passes window focus changes on to an optional
 * OnWindowFocusStatusListener after the normal View handling has run.
 */
package com.huawei.camera2.mode.panorama.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PanoramaCaptureView extends RelativeLayout {
    /**
     * Callback for code that needs to react when this view's window gains or loses focus.
     */
    public interface OnWindowFocusStatusListener {
        void onWindowFocusChanged(boolean hasWindowFocus);
    }

    private static final String TAG = "osgi NCAM_" + PanoramaCaptureView.class.getSimpleName();
    private OnWindowFocusStatusListener mWindowFocusStatusListener;

    public PanoramaCaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Nothing is forwarded while no listener is held, so a null listener is allowed.
        if (mWindowFocusStatusListener != null) {
            mWindowFocusStatusListener.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
