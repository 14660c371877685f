/*
 * Gives the user a 100 ms vibration as feedback; the context must be able to supply the vibrator
 * system service.
 */
package com.huawei.rapidcapture;

import android.content.Context;
import android.os.Vibrator;

import com.huawei.camera2.utils.Log;

/**
 * Prompts the user with a short vibration.
 *
 */
public class RapidPrompt {
    private static final String TAG = "RapidCaptureService";

    public static void prompt(Context context) {
        Log.i(TAG, "showNotification");
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
    }
}
