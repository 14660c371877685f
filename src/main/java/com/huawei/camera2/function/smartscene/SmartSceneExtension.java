/*
 * Watches preview results for a hint value and, just before each capture, shows a matching toast
 * and may cancel the capture. A preview capture callback stores the latest HUAWEI_HINT_USER_VALUE
 * in previewReportValue. The pre-capture handler reads that value, shows a tip through the
 * TipsPlatformService fetched in init, and settles the capture promise from the cancelCapture
 * flag. A capture process callback records when each capture completes, so that on lite
 * configurations a capture requested less than 800 ms later is cancelled. While the tip service is
 * null, no tip is shown.
 */
package com.huawei.camera2.function.smartscene;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.SystemClock;
import android.util.Log;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2ex.CaptureResultEx;

import org.osgi.framework.BundleContext;

public class SmartSceneExtension extends FunctionBase {
    private static final String TAG = "SmartSceneExtension";
    private TipsPlatformService tipService;
    /**
     * Elapsed-realtime stamp of the last completed capture; 0 means no throttle check is pending.
     */
    private long mCaptureProcessCompletedTime = 0L;
    /**
     * Read by the pre-capture handler right after processPreCaptureHandler to choose cancel or
     * done. Only calculateElapsedTime sets it true, and it is cleared at the end of any
     * pre-capture pass that does not return early.
     */
    private boolean cancelCapture = false;

    /**
     * Last hint value seen in a preview result; 1 and 2 each select a toast, and any other value
     * shows nothing.
     */
    private int previewReportValue = 0;


    /**
     * @param bundleContext bundleContext
     * @param configuration configuration
     */
    public SmartSceneExtension(BundleContext bundleContext, FunctionConfiguration configuration) {
        super(bundleContext, configuration);
    }

    /**
     * attach
     * @param mode mode
     */
    @Override
    public void attach(final Mode mode) {
        super.attach(mode);
        // Reset so that a hint or timestamp from a previous mode does not carry into this one.
        previewReportValue = 0;
        mCaptureProcessCompletedTime = 0L;
        Log.i(TAG, "attached ");

        mode.getPreviewFlow().addCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                processCaptureResult(result);
            }
        });

        mode.getCaptureFlow().addPreCaptureHandler(new Mode.CaptureFlow.PreCaptureHandler() {
            @Override
            public void handle(CaptureParameter parameter, Promise promise) {
                // cancelCapture must be settled by this call before the promise is resolved,
                // because the branch below reads it.
                processPreCaptureHandler(parameter);
                if (cancelCapture) {
                    promise.cancel();
                } else {
                    promise.done();
                }
            }

            @Override
            public int getRank() {
                return 60;
            }
        });
        mode.getCaptureFlow().addCaptureProcessCallback(new Mode.CaptureFlow.CaptureProcessCallback() {
            @Override
            public void onCaptureProcessStarted(Mode.UserEventType eventType) {

            }

            @Override
            public void onCaptureProcessCompleted(CaptureParameter parameter, TotalCaptureResult finalResult) {
                // Stamped on completion; the failure path clears it so that a failed capture does
                // not delay the next one.
                mCaptureProcessCompletedTime = SystemClock.elapsedRealtime();
            }

            @Override
            public void onCaptureProcessFailed(CaptureFailure captureFailure) {
                mCaptureProcessCompletedTime = 0L;
            }

            @Override
            public void onCaptureProcessPrepare() {

            }

            @Override
            public void onCaptureProcessPrepareFailed() {

            }

            @Override
            public void onCapturePostProcessCompleted() {

            }

            @Override
            public void onCapturePostProcessCanceled() {

            }

            @Override
            public void onCaptureProcessCanceled() {
            }
        });
    }

    /**
     * destroy
     */
    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * detach
     */
    @Override
    public void detach() {
        Log.i(TAG, "detached ");
        super.detach();
    }

    /**
     * init
     * @param environment environment
     */
    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        tipConfiguration = initTipConfiguration();
        if (null != platformService) {
            tipService = platformService.getService(TipsPlatformService.class);
        }
    }

    /**
     * initTipConfiguration
     * @return TipConfiguration
     */
    protected TipConfiguration initTipConfiguration() {
        return getBaseTipConfigurationBuilder().tipShowType("tip_show_always").tipToast();
    }

    /**
     * Returns false and sets cancelCapture when the capture must be dropped, and true otherwise.
     */
    private boolean calculateElapsedTime() {
        // The throttle applies only when the lite configuration is on and its lite camera feature
        // is not disabled.
        boolean isEmuiLite = CustomConfigurationUtil.isEmuiLite() && !CustomConfigurationUtil.disaleLiteCameraFeature();
        if (isEmuiLite && 0 != mCaptureProcessCompletedTime) {
            // Cancel captures started too soon after the previous capture finished
            if (SystemClock.elapsedRealtime() - mCaptureProcessCompletedTime < 800L) {
                Log.i(TAG, "wait capture process completed...");
                cancelCapture = true;
                return false;
            }
            // Example: a completion at 10,000 ms and a request at 10,500 ms give 500 < 800, so the
            // capture is cancelled and the stamp is kept. A request at 10,900 ms passes and clears
            // the stamp, so later captures skip the check until the next completion.
            mCaptureProcessCompletedTime = 0L;
        }
        return true;
    }

    private void processCaptureResult(TotalCaptureResult result) {
        if (result == null) {
            return;
        }
        try {
            // If get throws IllegalArgumentException for this key, the catch below logs it and
            // leaves previewReportValue unchanged.
            Integer reportValue = result.get(CaptureResultEx.HUAWEI_HINT_USER_VALUE);
            // Only a non-null value that differs from the stored one is saved and logged, so a
            // steady hint logs once.
            if (reportValue != null && previewReportValue != reportValue.intValue()) {
                previewReportValue = reportValue.intValue();
                Log.e(TAG, "CaptureResult.HUAWEI_HINT_USER_VALUE : " + reportValue);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Exception ex:CaptureResult.HUAWEI_HINT_USER_VALUE:is not exist");
        }
    }

    private void processPreCaptureHandler(CaptureParameter parameter) {
        Log.i(TAG, "processPreCaptureHandler : " + previewReportValue);
        // Hint 1 shows the hdr snap toast. Hint 2 shows the keep-phone-stable toast and marks the
        // capture parameter keepStable=true, and that parameter is added only when the tip service
        // exists.
        if (previewReportValue == 1) {
            if (!calculateElapsedTime()) {
                // Returning here skips the reset at the end, leaving cancelCapture true so that
                // the handler cancels the promise.
                return;
            }
            if (tipService != null) {
                tipService.show(tipConfiguration, context.getResources().getString(R.string.hdr_snap_hint_Toast), 2000);
            }
        } else if (previewReportValue == 2) {
            if (!calculateElapsedTime()) {
                return;
            }
            if (tipService != null) {
                tipService.show(tipConfiguration, context.getResources().getString(R.string.super_zoom_keep_phone_stable_hint_Toast), 2000);
                parameter.addParameter("keepStable", "true");
            }
        }
        // Reached for any hint other than 1 or 2 and after a passing check, so an earlier
        // cancellation does not block this capture.
        cancelCapture = false;
    }
}
