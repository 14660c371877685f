/*
 * Collects the camera service's error callbacks and routes them through showError to
 * ErrorDialogUtil.showErrorAndFinish, handing itself along. Dialogs reach the map only through
 * addAlertDialog, keyed by their message resource. showError consults the map to skip a message
 * already shown. unregiseter turns every later error into a no-op and dismisses the stored
 * dialogs. The map and the flag are the state shared between the UI thread and the camera thread.
 */
package com.huawei.camera2.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.camera2.CameraAccessException;

import com.bumptech.glide.R;
import com.huawei.camera2.cameraservice.exception.CameraErrorListener;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.radar.CameraBusinessMonitor;
import com.huawei.util.ErrorDialogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns camera device errors, disconnects and open failures into the error dialog that finishes
 * the activity. It keeps the dialogs it shows by message, so one message is shown once, and once
 * the user has acknowledged a dialog it takes no further errors.
 */
public class CameraOnErrorProcessor implements CameraErrorListener {
    private static final String TAG = "osgi NCAM_" + CameraOnErrorProcessor.class.getSimpleName();

    private final Activity activity;

    /**
     * Added on the UI thread, read on the camera thread.
     */
    private final Map<Integer, AlertDialog> alertDialogs = new ConcurrentHashMap<>();

    /**
     * Starts true, and only unregiseter sets it false; nothing sets it back, so after that every
     * error is ignored.
     */
    private volatile boolean isRegistered = true;

    public CameraOnErrorProcessor(Activity activity) {
        this.activity = activity;
    }

    private void showError(int msgRes) {
        if (!isRegistered) {
            Log.w(TAG, "error processor unregistered, ignore error dialog");
            return;
        }
        // This skips a repeat only once a dialog for that message has been stored with
        // addAlertDialog; showError itself stores nothing.
        if (alertDialogs.containsKey(msgRes)) {
            Log.d(TAG, "error dialog already shown");
            return;
        }
        ErrorDialogUtil.showErrorAndFinish(activity, this, msgRes);
    }

    @Override
    public void onError(int errorCode) {
        Log.e(TAG, "camera device error " + errorCode);
        // Device errors and disconnects share this message, so once its dialog is stored a second
        // error of either kind shows nothing new.
        showError(R.string.cannot_connect_camera);
    }

    @Override
    public void onDisconnected() {
        Log.e(TAG, "camera device disconnected");
        showError(R.string.cannot_connect_camera);
    }

    /**
     * Only a failed open stops the camera. Other exceptions are logged by the camera service and
     * left to it.
     *
     * @param exception the exception
     * @param isAsynchronous true when the exception is an open failure
     */
    @Override
    public void onException(Exception exception, boolean isAsynchronous) {
        // Without the open-failure flag the exception is only logged, and no dialog or report
        // follows.
        if (!isAsynchronous) {
            Log.w(TAG, "camera exception: " + exception);
            return;
        }
        // A CameraAccessException gives its own reason code; any other exception type is reported
        // with reason 0.
        int reason = exception instanceof CameraAccessException ? ((CameraAccessException) exception).getReason() : 0;
        String message = exception.getMessage();
        Log.e(TAG, "open camera failed, reason " + reason + ": " + message);
        CameraBusinessMonitor.reportCameraOpendFailedEvent(reason, message);
        showError(ErrorDialogUtil.getResIdViaException(reason, message, R.string.cannot_connect_camera));
    }

    /**
     * Keeps the dialog shown for the message.
     *
     * @param msgRes message resource of the dialog
     * @param alertDialog the dialog shown
     * @param dismissListener told when the dialog goes away, may be null
     */
    public void addAlertDialog(int msgRes, AlertDialog alertDialog, DialogInterface.OnDismissListener dismissListener) {
        // A null dialog is not stored, so a later error with the same message can still show a
        // dialog.
        if (alertDialog == null) {
            return;
        }
        if (dismissListener != null) {
            alertDialog.setOnDismissListener(dismissListener);
        }
        // A second dialog for the same message replaces the first in the map, and unregiseter then
        // dismisses only the second.
        alertDialogs.put(msgRes, alertDialog);
    }

    public void removeAlertDialog(int msgRes) {
        // Once removed, the same message can be shown again, as long as the processor is still
        // registered.
        alertDialogs.remove(msgRes);
    }

    /**
     * Called when the user has acknowledged an error and the activity finishes: no more dialogs
     * are shown, and those still up are dismissed.
     */
    public void unregiseter() {
        // The flag is cleared first, so an error arriving while the dialogs are being dismissed
        // shows nothing new.
        isRegistered = false;
        // Iterating a ConcurrentHashMap view does not throw while another thread adds to the map.
        for (AlertDialog alertDialog : alertDialogs.values()) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        alertDialogs.clear();
    }
}
