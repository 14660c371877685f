/*
 * Turns the flash off while the battery or the temperature is low, and shows a non-cancelable
 * dialog that explains why. onAttach registers with the low-battery service, the low-temperature
 * service and the mode's capture flow, reads the current states and applies them. onDetach undoes
 * these registrations and dismisses any dialog still showing. A state change that arrives during a
 * capture is held in a flag and applied when the capture completes, fails or is canceled, so the
 * flash never switches mid-capture. The FlashExecutor passed in does the actual enabling and
 * disabling.
 */
package com.huawei.camera2.executor;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.LowBatteryService;
import com.huawei.camera2.api.platform.service.LowTempService;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.ui.element.DialogRotate;
import com.huawei.camera2.utils.DialogUtil;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.Util;

/**
 * flash close tip executor
 */
public class LowBatteryLowTempExecutor
{
    private static final String TAG = LowBatteryLowTempExecutor.class.getSimpleName();

    private final Context context;

    private final LowBatteryService lowBatteryService;

    private boolean isLowBattery;

    private boolean isLowTemp;

    private final LowTempService lowTempService;

    private DialogRotate mDialogRotate;

    private AlertDialog disableFlashDialog;

    private Mode mode;

    private LowBatteryService.LowBatteryCallback lowBatteryCallback = new LowBatteryService.LowBatteryCallback()
    {
        @Override
        public void onLowBatteryChanged(boolean lowBattery)
        {
            Log.d(TAG, "onLowBatteryChanged " + lowBattery);
            LowBatteryLowTempExecutor.this.isLowBattery = lowBattery;
            // Outside a capture, the new state is applied immediately; during one, it is deferred.
            if (!isInCapturing)
            {
                updateFlash();
            }
            else
            {
                needUpdateOnCaptureFinished = true;
            }
        }
    };

    private Mode.CaptureFlow.CaptureProcessCallback captureProcessCallback = new CameraCaptureProcessCallback()
    {
        @Override
        public void onCaptureProcessPrepare()
        {
            // Prepare marks the capture as started, so a state change from then on waits for the
            // capture to end.
            onCaptureStarted();
        }

        @Override
        public void onCaptureProcessCompleted(CaptureParameter captureParameter, TotalCaptureResult result)
        {
            onCaptureFinished();
        }

        @Override
        public void onCaptureProcessFailed(CaptureFailure failure)
        {
            onCaptureFinished();
        }

        @Override
        public void onCaptureProcessCanceled()
        {
            onCaptureFinished();
        }
    };

    private LowTempService.LowTempCallback lowTempCallback = new LowTempService.LowTempCallback()
    {
        @Override
        public void onLowTempChanged(boolean lowTemp)
        {
            Log.d(TAG, "onLowTempChanged " + lowTemp);
            LowBatteryLowTempExecutor.this.isLowTemp = lowTemp;
            if (!isInCapturing)
            {
                updateFlash();
            }
            else
            {
                needUpdateOnCaptureFinished = true;
            }
        }
    };

    public interface FlashExecutor
    {
        public void enableFlash();

        public void disableFlash();
    }

    private final FlashExecutor flashExecutor;

    public LowBatteryLowTempExecutor(Context context, PlatformService platformService,
            FlashExecutor viewFlashButtonExecutor)
    {
        this.context = context;
        this.lowBatteryService = platformService.getService(LowBatteryService.class);
        this.lowTempService = platformService.getService(LowTempService.class);
        this.flashExecutor = viewFlashButtonExecutor;
    }

    private boolean isInCapturing = false;

    /**
     * Set when a battery or temperature change arrives mid-capture, and cleared after the deferred
     * updateFlash runs.
     */
    private boolean needUpdateOnCaptureFinished = false;

    private void onCaptureStarted()
    {
        isInCapturing = true;
    }

    private void onCaptureFinished()
    {
        isInCapturing = false;
        // Completion, failure and cancel all end up here, so a deferred change is applied however
        // the capture ends.
        if (needUpdateOnCaptureFinished)
        {
            updateFlash();
            needUpdateOnCaptureFinished = false;
        }
    }

    private void showDisableFlashDialog(int resId)
    {
        Log.d(TAG, "showDisableFlashDialog");
        // Only one dialog shows at a time; a second request while it is visible is ignored.
        if (disableFlashDialog != null && disableFlashDialog.isShowing())
        {
            return;
        }
        disableFlashDialog = DialogUtil.initDialogNotCancelable(context, R.string.dialog_ok, resId, 0, null, null,
                null, null);
        // Depends on onAttach having created mDialogRotate; the callbacks that lead here are
        // registered only after it exists.
        mDialogRotate.setDialog(disableFlashDialog);
        mDialogRotate.setOrientation(mDialogRotate.getScreenOrientation(), false);
    }

    private void updateFlash()
    {
        Log.d(TAG, "updateFlash, isLowBattery: " + isLowBattery + " isLowTemp: " + isLowTemp);

        // The battery warning is shown at most once, as tracked by a flag in preferences.
        if (this.isLowBattery && !PreferencesUtil.hasLowBatteryDialogShown(this.context))
        {
            this.showDisableFlashDialog(R.string.Dialog_FlashOff_BatteryLowTips);
            PreferencesUtil.setLowBatteryDialogHasShownFlag(this.context, true);
        }

        if (this.isLowTemp && !Util.hasShowLowTempDialog())
        {
            // The string resource is looked up by name at runtime instead of through R.
            int id = this.context.getResources().getIdentifier("Dialog_FlashOff_TempLowTips", "string",
                    this.context.getPackageName());
            this.showDisableFlashDialog(id);
            Util.setHasShowLowTempDialog(true);
        }

        // The flash is enabled only when neither state is low. For example, a low battery with a
        // normal temperature disables it.
        if (!(this.isLowBattery || this.isLowTemp))
        {
            flashExecutor.enableFlash();
        }
        else
        {
            flashExecutor.disableFlash();
        }
    }

    public boolean isFlashDisabled()
    {
        // Returns true when either state is low.
        return this.isLowTemp ? true : this.isLowBattery;
    }

    public void onAttach(Mode mode)
    {
        this.mode = mode;
        this.mDialogRotate = new DialogRotate();
        lowBatteryService.addCallback(lowBatteryCallback);
        lowTempService.addCallback(lowTempCallback);
        // A status of 1 means low; any other value is treated as normal.
        this.isLowBattery = this.lowBatteryService.getLowBatteryStatus() == 1;
        this.isLowTemp = this.lowTempService.getLowTempStatus() == 1;
        // This runs before the capture callback is registered, so isInCapturing is still false and
        // the state is applied at once.
        updateFlash();
        mode.getCaptureFlow().addCaptureProcessCallback(captureProcessCallback);
    }

    public void onDetach()
    {
        // Must follow onAttach, because mDialogRotate and mode are dereferenced here.
        mDialogRotate.setDialog(null);
        mDialogRotate = null;
        lowBatteryService.removeCallback(lowBatteryCallback);
        lowTempService.removeCallback(lowTempCallback);
        if (disableFlashDialog != null && disableFlashDialog.isShowing())
        {
            disableFlashDialog.dismiss();
            disableFlashDialog = null;
        }
        mode.getCaptureFlow().removeCaptureProcessCallback(captureProcessCallback);
        mode = null;
    }

    public void setOrientation(int newOrientation, boolean animation)
    {
        // The null check makes this a no-op before onAttach and after onDetach.
        if (mDialogRotate != null)
        {
            mDialogRotate.setOrientation(newOrientation, animation);
        }
    }
}
