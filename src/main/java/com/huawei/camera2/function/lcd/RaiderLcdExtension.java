/*
 * Extends the screen-light function with the vendor dark raider mode. It reads dark raider and
 * seamless support before running the base availability check. It also tracks the vendor hint
 * value from each preview result after the base processing. Before the base pre-capture logic it
 * may show a tip toast. When the option changes, it writes the dark raider flag to the capture
 * flow before the base AE and flash parameters.
 */
package com.huawei.camera2.function.lcd;

import android.hardware.camera2.CaptureResult;
import android.util.Log;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;
import com.huawei.camera2ex.CaptureResultEx;

import org.osgi.framework.BundleContext;

/**
 * Lcd process with dark raider support
 */
public class RaiderLcdExtension extends LcdExtension {

    private static String TAG = "RaiderLcdExtension";
    /**
     * Only an exact value of 1 in the vendor key counts as support here, unlike the base check,
     * which accepts any non-zero value.
     */
    private boolean isDarkRaiderAvailable = false;
    private boolean isSeamlessSupported = false;
    /**
     * The last hint value read from a preview result; it stays 0 until a result reports a
     * different value.
     */
    private int hintValue = 0;

    /**
     * constructor
     *
     * @param context extension's context, null for builtin mode
     * @param functionConfiguration the extension's configuration
     */
    public RaiderLcdExtension(BundleContext context, FunctionConfiguration functionConfiguration) {
        super(context, functionConfiguration);
    }

    @Override
    protected void init(SilentCameraCharacteristics characteristics) {
        // Returning here also skips the base init, so option visibility stays as it was.
        if (characteristics == null) {
            Log.e(TAG, "characteristics == null");
            return;
        }
        try {
            Byte isSupported = (Byte) characteristics.get(CameraCharacteristicsEx.HUAWEI_DARK_RAIDER_MODE_SUPPORTED);
            if (isSupported != null) {
                isDarkRaiderAvailable = (isSupported == 1);
            }else {
                Log.e(TAG, "HUAWEI_DARK_RAIDER_MODE_SUPPORTED:is not exist");
                isDarkRaiderAvailable = false;
            }
            Log.i(TAG, "isDarkRaiderAvailable : " + isDarkRaiderAvailable);
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "Exception ex:HUAWEI_DARK_RAIDER_MODE_SUPPORTED:is not exist");
        }
        // The seamless lookup sits in its own try block, so a failure in the dark raider lookup
        // does not stop it.
        try {
            Byte isSeamless = (Byte) characteristics.get(CameraCharacteristicsEx.HUAWEI_SEAMLESS_SUPPORTED);
            if (isSeamless != null) {
                isSeamlessSupported = (isSeamless == 1);
            } else {
                isSeamlessSupported = false;
            }
            Log.d(TAG, "isSeamlessSupported = " + isSeamlessSupported);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "get CameraCharacteristicsEx.HUAWEI_SEAMLESS_SUPPORTED exception.");
        }
        // The base availability and visibility logic runs after both vendor flags are read.
        super.init(characteristics);
    }

    @Override
    protected void processCaptureResult(CaptureResult result) {
        // The base update of the AE window and need flag always runs first; hint tracking is added
        // only when dark raider is supported.
        super.processCaptureResult(result);
        if (!isDarkRaiderAvailable) {
            return;
        }
        try {
            Integer paraInt = (Integer) (result.get(CaptureResultEx.HUAWEI_HINT_USER_VALUE));
            // hintValue changes and is logged only when a new value arrives; a missing key leaves
            // it as it was.
            if (paraInt != null && hintValue != paraInt) {
                hintValue = paraInt;
                Log.i(TAG, "get dark raider status : " + hintValue);
            }
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "Exception ex:HUAWEI_HINT_USER:is not exist");
        }
    }

    @Override
    protected void processPreCapture(CaptureParameter captureParameter, Promise promise) {
        // The tip is shown for 2000 ms when the hint value is 3 and seamless is unsupported; the
        // base pre-capture logic runs either way.
        if (hintValue == 3 && !isSeamlessSupported) {
            if (tipService != null) {
                tipService.show(tipConfiguration, context.getResources().getString(R.string.dark_raider_hint_Toast), 2000);
            }
        }

        super.processPreCapture(captureParameter, promise);
    }

    @Override
    protected void setLcdOff(Mode mode) {
        if (mode == null) {
            return;
        }

        // The dark raider flag goes only to the capture flow; the base method then sets the AE and
        // flash parameters on both flows.
        if (isDarkRaiderAvailable && mode.getCaptureFlow() != null) {
            Log.i(TAG, "setDarkRaider off");
            mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_DARK_RAIDER_MODE, (byte)0);
        }
        super.setLcdOff(mode);
    }

    @Override
    protected void setLcdOn(Mode mode) {
        if (mode == null) {
            return;
        }

        if (isDarkRaiderAvailable && mode.getCaptureFlow() != null) {
            Log.i(TAG, "setDarkRaider on");
            // Writes 1 where setLcdOff writes 0, followed by the base auto-flash AE setup.
            mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_DARK_RAIDER_MODE, (byte)1);
        }
        super.setLcdOn(mode);
    }
}
