/*
 * Watches preview capture results for a dual-sensor status key and, when the status changes to 1,
 * shows a toast tip on the UI thread and reports the wide aperture covered user action. init looks
 * up the tip and user action services and builds the tip configuration, and attach adds the
 * preview capture callback. The last status seen is kept in currentStatus, so a repeated value
 * triggers nothing. The function reports itself available only when the dual primary
 * characteristic contains the value 3.
 */
package com.huawei.camera2.function.dualcamerastatus;

import android.app.Activity;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureResultEx;

import org.osgi.framework.BundleContext;

/**
 * DualCameraStatus class
 */
public class DualCameraStatusExtension extends FunctionBase {

    private TipsPlatformService tipService;

    private UserActionService.Callback userActionCallback;

    private static final String TAG = "osgi NCAM_" + DualCameraStatusExtension.class.getSimpleName();
    /**
     * Starts at 1, so a first result of 1 shows no toast; a toast needs a change to 1 from some
     * other value.
     */
    private int currentStatus = 1;

    /**
     * Constructor of DualCameraStatusExtension
     * @param context the current bundle context
     * @param configuration function configuration
     */
    public DualCameraStatusExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    /**
     * For example, the results 1, 0, 0, 1 show one toast, at the fourth result. A null result, or
     * one without the key, leaves the stored status unchanged.
     */
    private void processCaptureResult(CaptureResult result) {
        if (result == null) {
            return;
        }
        Integer dualSensorStatus = (Integer) result.get(CaptureResultEx.HUAWEI_DUAL_SENSOR_ABORMAL);
        if (dualSensorStatus == null) {
            Log.d(TAG, "no HUAWEI_DUAL_SENSOR_ABORMAL info");
            return;
        }

        // The Integer is unboxed for this comparison and is known to be non-null here.
        if (currentStatus == dualSensorStatus) {
            return;
        }

        if (dualSensorStatus == 1) {
            showCameraBlockedToast();
        }
        currentStatus = dualSensorStatus;
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        // A new callback is added on each attach, and it runs processCaptureResult for every
        // completed preview capture.
        mode.getPreviewFlow().addCaptureCallback(new CameraCaptureSession.CaptureCallback() {

            @Override
            public void onCaptureCompleted(CameraCaptureSession session,
                                           CaptureRequest request,
                                           TotalCaptureResult result) {
                processCaptureResult(result);
            }
        });
    }

    @Override
    public void init(CameraEnvironment cameraEnvironment) {
        super.init(cameraEnvironment);
        // The tip is built before the services are looked up; showCameraBlockedToast needs the tip
        // and both services to be non-null.
        tipConfiguration = initTipConfiguration();
        PlatformService platformService = cameraEnvironment.get(PlatformService.class);
        if (platformService != null) {
            // The user action service object is cast to its Callback type, which is used to report
            // the covered-lens action.
            userActionCallback = (UserActionService.Callback) platformService.getService(UserActionService.class);
            tipService = platformService.getService(TipsPlatformService.class);
        }
    }

    protected TipConfiguration initTipConfiguration() {
        return getBaseTipConfigurationBuilder()
                .name("dual_camera_status_extension")
                .tipShowType("tip_show_always")
                .tipToast();
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics characteristics) {
        // Returns true as soon as any byte equals 3; a null array, or one without 3, gives false.
        byte[] availableDualPrimary = characteristics.get(CameraCharacteristicsEx.HUAWEI_AVAILABLE_DUAL_PRIMARY);
        if (availableDualPrimary == null) {
            return false;
        }
        for (int i = 0; i < availableDualPrimary.length; i++) {
            if (availableDualPrimary[i] == 3) {
                Log.d(TAG, "support dual camera");
                return true;
            }
        }
        Log.d(TAG, "don't support dual camera");
        return false;
    }

    /**
     * show camera blocked toast
     */
    public void showCameraBlockedToast() {
        ((Activity) context).runOnUiThread(new Runnable() {
            // processCaptureResult is reached from a capture callback, so this work is posted to
            // the UI thread of the activity that context is cast to.
            public void run() {
                // Nothing is shown unless init found both services and built the tip. Otherwise
                // the tip shows the lens-covered text with a duration of 2000, and then the
                // covered action is reported with no extra data.
                if (tipConfiguration != null && tipService != null && userActionCallback != null) {
                    tipService.show(tipConfiguration, context.getResources().getString(R.string.toast_wideaperture_lensconveredtips),
                            2000);
                    userActionCallback.onAction(UserActionService.UserAction.ACTION_CAMERA_WIDE_APERTURE_COVERED, null);
                }
            }
        });
    }
}
