/*
 * Hosts the camera's bottom control area. After inflation, init builds a CenterButtonArea and
 * wires the inflated normal and recording control bars to the plugin manager, bus, camera
 * controller and platform service. Each mode change goes to the normal bar and the center area.
 * Video modes also reach the recording bar and get a capture-process callback on their capture
 * flow. That callback switches which bar is shown as recording starts, completes or fails, and
 * init must run before any mode change reaches the bars.
 */
package com.huawei.camera2.ui.container;

import android.content.Context;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.CameraController;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.UIUtil;

public class FooterBar extends RelativeLayout implements PluginManager.CurrentModeChangedListener{
    /**
     * Bound to the main looper, so visibility changes posted from capture callbacks run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private NormalControlBar normalControlBar;
    private RecordingControlBar recordingControlBar;
    private CenterButtonArea centerButtonArea;
    private Context context;

    public FooterBar(Context context) {
        super(context);
        this.context = context;
    }

    public FooterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public FooterBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public FooterBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    /**
     * Call this only after the layout is inflated, because it finds the child bars by id. On
     * tablets it also replaces the footer's bottom margin with one of three dimension sizes chosen
     * by UIUtil.reparamsMarginOfDPI.
     */
    public void init(final PluginManager pluginManagerController, final Bus uiBus, CameraController cameraController,
                     PlatformService platformService){
        centerButtonArea = new CenterButtonArea(context, uiBus, this,
                pluginManagerController, cameraController, platformService);
        normalControlBar = (NormalControlBar) findViewById(R.id.normal_control_bar);
        normalControlBar.init(pluginManagerController, platformService, uiBus);
        if(AppUtil.isTabletProduct()) {
            RelativeLayout footBar = (RelativeLayout) findViewById(R.id.footer_bar);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) footBar.getLayoutParams();
            params.bottomMargin = UIUtil.reparamsMarginOfDPI(
                    AppUtil.getDimensionPixelSize(R.dimen.controlbar_marginbottom_big),
                    AppUtil.getDimensionPixelSize(R.dimen.controlbar_marginbottom),
                    AppUtil.getDimensionPixelSize(R.dimen.controlbar_marginbottom_small));
            footBar.setLayoutParams(params);
        }
        recordingControlBar = (RecordingControlBar) findViewById(R.id.recording_control_bar);
        recordingControlBar.init(platformService, cameraController, uiBus);
    }

    @Override
    public void onCurrentModeChanged(ModePluginWrap newPlugin) {
        normalControlBar.onCurrentModeChanged(newPlugin);
        centerButtonArea.onCurrentModeChanged(newPlugin);
        // Only video modes get the recording bar update and the capture callback; other modes
        // leave the recording bar as it was.
        if (newPlugin.isVideo()) {
            newPlugin.plugin.getMode().getCaptureFlow().addCaptureProcessCallback(captureStateCallback);
            recordingControlBar.onCurrentModeChanged(newPlugin);
        }

    }

    /**
     * Start shows the recording bar and hides the normal bar. Completion and failure both bring
     * the normal bar back, so a failed recording does not leave the recording controls on screen.
     */
    private final CameraCaptureProcessCallback captureStateCallback = new CameraCaptureProcessCallback() {
        @Override
        public void onCaptureProcessStarted(Mode.UserEventType event) {
            changeControlbarVisilbility(View.VISIBLE, View.GONE);
        }

        @Override
        public void onCaptureProcessCompleted(CaptureParameter parameter, TotalCaptureResult result) {
            changeControlbarVisilbility(View.GONE, View.VISIBLE);
        }

        @Override
        public void onCaptureProcessFailed(CaptureFailure failure) {
            changeControlbarVisilbility(View.GONE, View.VISIBLE);
        }
    };

    public void onPause() {
        // Null until init runs, so a pause before init does nothing.
        if (centerButtonArea != null){
            centerButtonArea.onPause();
        }
    }

    /**
     * The arguments are View visibility constants, recording bar first and normal bar second. The
     * change is posted, not applied at once, so it takes effect on a later main-loop turn even
     * when called from the main thread.
     */
    public void changeControlbarVisilbility(final int recordControlBarVisibility, final int normalControlBarVisibility) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.recording_control_bar).setVisibility(recordControlBarVisibility);
                findViewById(R.id.normal_control_bar).setVisibility(normalControlBarVisibility);
            }
        });
    }

}
