/*
 * Turns camera failures into user-facing text and shows a modal error dialog that finishes the
 * activity. A reason code is mapped to a string resource, and the text is loaded and, on tablets
 * without a flash, trimmed of its parenthesised part. The dialog is built on the UI thread and
 * registered with the error processor, which is told again when the dialog is dismissed or a key
 * is pressed.
 */
package com.huawei.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.ArrayMap;
import android.util.TypedValue;
import android.view.KeyEvent;

import com.bumptech.glide.R;
import com.huawei.camera2.controller.CameraOnErrorProcessor;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.StringUtil;

/**
 * Error dialog util.
 *
 */
public class ErrorDialogUtil
{

    private static final ArrayMap<String, Integer> sErrCodeMap = new ArrayMap<String, Integer>();
    /**
     * Shared by every call; each initErrorText call overwrites it.
     */
    private static String errorText = null;
    /**
     * Reasons 1 to 3 map to the cannot-connect text and 4 and 5 to the start-camera text; any
     * other reason has no entry and falls back to the caller's default.
     */
    private static final ArrayMap<Integer, Integer> sAccessCameraErrorCode = new ArrayMap<Integer, Integer>();

    static
    {
        sErrCodeMap.put("-13", R.string.cannot_connect_camera);
        sErrCodeMap.put("-19", R.string.cannot_connect_camera);
        sErrCodeMap.put("-38", R.string.cannot_connect_camera);
        sErrCodeMap.put("-95", R.string.cannot_connect_camera);
        sErrCodeMap.put("-22", R.string.cannot_connect_camera);
        sErrCodeMap.put("-16", R.string.Dialog_StartCamera_DialogContent);
        sErrCodeMap.put("-87", R.string.cannot_connect_camera);

        sAccessCameraErrorCode.put(1, R.string.cannot_connect_camera);
        sAccessCameraErrorCode.put(2, R.string.cannot_connect_camera);
        sAccessCameraErrorCode.put(3, R.string.cannot_connect_camera);
        sAccessCameraErrorCode.put(4, R.string.Dialog_StartCamera_DialogContent);
        sAccessCameraErrorCode.put(5, R.string.Dialog_StartCamera_DialogContent);
    }

    /**
     * Get resource ID via exception
     *
     * @param reason the camera access error reason
     * @param exception the exception message
     * @param defaultId the fallback resource ID
     * @return the mapped resource ID, or the default one
     */
    public static int getResIdViaException(int reason, String exception, int defaultId)
    {
        int ret = defaultId;

        // An empty exception message returns the default whatever the reason is.
        if (StringUtil.isEmptyString(exception))
        {
            return ret;
        }

        Integer value = sAccessCameraErrorCode.get(reason);

        // For example, reason 4 with a non-empty message gives Dialog_StartCamera_DialogContent,
        // while reason 9 gives defaultId; a mapped zero would also keep the default.
        if (value != null && value != 0)
        {
            ret = value;
        }

        return ret;
    }

    static String initErrorText(int msg, Activity activity)
    {
        errorText = AppUtil.getString(msg);

        if (AppUtil.isTabletProduct())
        {
            if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
            {
                // Cuts from the first "(" through the first ")", so "Abc (x) def" becomes "Abc
                // def".
                if (errorText.contains("(") && errorText.contains(")"))
                {
                    int fromindex = errorText.indexOf("(");
                    int endindex = errorText.indexOf(")");

                    errorText = errorText.substring(0, fromindex)
                            + errorText.substring(endindex + 1, errorText.length());
                }
            }
        }

        return errorText;
    }

    /**
     * Use to show error dialog.
     *
     * @param activity the current activity
     * @param processor the camera error processor
     * @param msg the message resource ID
     */
    public static void showErrorAndFinish(final Activity activity, final CameraOnErrorProcessor processor,
            final int msg)
    {
        // Skips the dialog when the activity is already finishing.
        if (activity.isFinishing())
        {
            Log.w("ErrorDialogUtil", "showErrorAndFinish return because activity.isFinishing");
            return;
        }

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                DialogInterface.OnClickListener dueToListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Pressing OK drops the dialog from the processor's records, unregisters
                        // the processor and ends the activity.
                        processor.removeAlertDialog(msg);
                        processor.unregiseter();
                        activity.finish();
                    }
                };

                // Resolves the theme's alert icon attribute so the dialog uses the themed icon
                // resource.
                TypedValue iconAttr = new TypedValue();
                activity.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, iconAttr, true);
                AlertDialog alertDialog = new AlertDialog.Builder(activity).setCancelable(false)
                        .setTitle(R.string.camera_error_title).setMessage(initErrorText(msg, activity))
                        .setNeutralButton(R.string.dialog_ok, dueToListener).setIcon(iconAttr.resourceId)
                        .setOnKeyListener(new DialogInterface.OnKeyListener()
                        {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                            {
                                // Any key event clears the processor's record of this dialog;
                                // volume keys are consumed so they do not reach the system, and
                                // other keys pass on, though the dialog is not cancelable.
                                processor.removeAlertDialog(msg);

                                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                                {
                                    return true;
                                }
                                return false;
                            }
                        }).show();
                // Registered after show so the processor tracks the live dialog under its message
                // ID.
                processor.addAlertDialog(msg, alertDialog, null);
            }
        };
        // Runs at once when already on the UI thread, otherwise it is posted there.
        activity.runOnUiThread(runnable);
    }
}
