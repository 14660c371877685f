/*
 * Shows the current mode's title in upper case as a text label. The title is left empty for the
 * photo mode group. A refresher decides whether the label is visible, using the needShow flag
 * exposed through Conflictable. When the current mode is video, a capture callback hides the
 * indicator when a capture starts and shows it again when the capture completes or fails. Both
 * steps are posted to a main-looper handler. show() and hide() only change the flag and ask the
 * refresher to re-evaluate. The refresher then calls setVisible, which also switches the close
 * button and the bar background.
 */
package com.huawei.camera2.ui.element;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Util;

/**
 * Mode indicator which displays the current mode
 */
public class ModeIndicatorView extends TextView implements PluginManager.CurrentModeChangedListener, Conflictable {
    /**
     * Bound to the main looper, so show() and hide() queued from capture callbacks run on the UI
     * thread whichever thread invokes the callbacks.
     */
    private Handler handler;
    /**
     * Null until setRefresher is called; until then show() and hide() only change the flag and
     * nothing is redrawn.
     */
    private Refresher refresher;

    /**
     * Read through needShow(). It starts false, so the indicator is not requested until a video
     * capture completes or fails.
     */
    private boolean needShow = false;

    /**
     * Constructor
     *
     * @param context current context
     */
    public ModeIndicatorView(Context context) {
        super(context);
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Constructor
     *
     * @param context current context
     * @param attrs attributes
     */
    public ModeIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new android.os.Handler(Looper.getMainLooper());
    }

    @Override
    public int getPriority() {
        // Fixed value reported through the Conflictable interface.
        return 5;
    }

    /**
     * hide the view
     */
    public void hide() {
        // Only records the request; the refresher decides the final visibility and applies it
        // through setVisible.
        needShow = false;
        if (refresher != null) {
            refresher.refresh();
        }
    }

    @Override
    public boolean needShow() {
        return needShow;
    }

    @Override
    public void onCurrentModeChanged(final ModePluginWrap currentMode) {
        if (currentMode == null) {
            return;

        }
        // Only video modes get a capture callback; for other modes needShow keeps whatever value
        // it already had.
        if (currentMode.isVideo()) {
            currentMode.plugin.getMode().getCaptureFlow().addCaptureProcessCallback(new CameraCaptureProcessCallback() {
                @Override
                public void onCaptureProcessCompleted(CaptureParameter parameter, TotalCaptureResult result) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            show();
                        }
                    });
                }

                @Override
                public void onCaptureProcessFailed(CaptureFailure failure) {
                    // A failed capture is handled like a completed one, so the indicator comes
                    // back either way. The null arguments are harmless because the completion
                    // handler uses neither.
                    onCaptureProcessCompleted(null, null);
                }

                @Override
                public void onCaptureProcessStarted(Mode.UserEventType eventType) {
                    // The indicator is hidden for the duration of a capture and reappears from the
                    // completion or failure path.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hide();
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Deferred to a later main-thread message so that setTypeFace runs after inflation has
        // finished and the parent has had a chance to assign layout params.
        post(new Runnable() {
            @Override
            public void run() {
                setTypeFace();
            }
        });
    }

    @Override
    public void setRefresher(Refresher refresher) {
        this.refresher = refresher;
    }

    @Override
    public void setVisible(boolean visible) {
        // INVISIBLE rather than GONE, so the label keeps its space in the layout while hidden.
        setVisibility(visible ? VISIBLE : INVISIBLE);
        // Casts the context to Activity; the close button is searched in the whole activity, the
        // bar in this view's root.
        View view = ((Activity) getContext()).findViewById(R.id.mode_close_button);
        RelativeLayout bg = ((RelativeLayout) getRootView().findViewById(R.id.mode_indicator_bar));
        if (view != null) {
            view.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
        if (bg != null) {
            // A hidden bar gets no background at all; a visible bar gets the close-button
            // background drawable.
            if (!visible) {
                bg.setBackground(null);
            } else {
                bg.setBackgroundResource(R.drawable.bg_camera_closebutton_background_emui);
            }
        }
    }

    /**
     * show the mode indicator
     */
    public void show() {
        needShow = true;
        if (refresher != null) {
            refresher.refresh();
        }
    }

    /**
     * update the mode indicator title
     *
     * @param currentMode plugin wrap of current mode
     */
    public void updateTitle(final ModePluginWrap currentMode) {
        // Posted to the activity's UI thread because setText must run there, whichever thread
        // calls updateTitle.
        ActivityUtil.runOnUiThread(((Activity) getContext()), new Runnable() {
            @Override
            public void run() {
                // Example: a mode whose modeGroupName is the photo mode class name gets an empty
                // label. Any other mode gets its upper-cased modeTitle, or an empty string if that
                // conversion returns null.
                if (isNeedShown(currentMode.getModeConfiguration())) {
                    String title = Util.toUpperCase(currentMode.getModeConfiguration().modeTitle, getContext());
                    setText(title == null ? "" : title);
                } else {
                    setText("");
                }
            }
        });
    }

    private boolean isNeedShown(ModeConfiguration modeConfiguration) {
        if (modeConfiguration == null) {
            return true;
        }
        return !"com.huawei.camera2.mode.photo.PhotoMode".equals(modeConfiguration.modeGroupName);
    }

    private void setTypeFace() {
        Util.setLKTypeFace(getContext(), this);
        // The top margin is changed only when both the language check and the DM check pass, and
        // only if layout params are already present.
        if (Util.isLKSupportedLanguages(getContext()) && CustomConfigurationUtil.isDMSupported()) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            if (params != null) {
                params.topMargin = AppUtil.getDimensionPixelSize(R.dimen.lktypeface_textview_margin_top_offset);
            }
        }
    }
}
