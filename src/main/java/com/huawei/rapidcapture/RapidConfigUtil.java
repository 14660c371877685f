/*
 * Maps incoming rapid commands to the intent the state manager should act on, and decides whether
 * a rapid capture should be silent. wrapIntent sets the static isPhaseTwo flag from the command
 * before calling parseBootType, which reads it together with the persisted boot type. The order
 * matters: parseBootType depends on the flag set in the same call.
 */
package com.huawei.rapidcapture;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.HwCameraCustUtils;
import com.huawei.camera2.utils.HwCustCustomConfigurationUtil;
import com.huawei.camera2.utils.PreferencesUtil;

public class RapidConfigUtil {
    private static final HwCustCustomConfigurationUtil mCustUtil =
            (HwCustCustomConfigurationUtil) HwCameraCustUtils.createObj(HwCustCustomConfigurationUtil.class);
    /**
     * Written by wrapIntent and read by parseBootType during the same call.
     */
    private static boolean isPhaseTwo = false;

    /**
     * 解析message并包装intent
     *
     * @param intent 原始的intent
     * @return 包装后的intent，无效时为null
     */
    public static Intent wrapIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return null;
        }
        String command = bundle.getString("command");
        // Traced with boot type "startonly": "wakeup" returns null, "start" returns a new flip
        // intent, and "global" always returns the original intent whatever the boot type.
        if ("wakeup".equals(command)) {
            isPhaseTwo = false;
            return parseBootType(intent);
        } else if ("start".equals(command)) {
            isPhaseTwo = true;
            return parseBootType(intent);
        } else if ("global".equals(command)) {
            isPhaseTwo = true;
            return intent;
        }
        return null;
    }

    private static boolean isSystemMute(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = manager.getRingerMode();
        // Vibrate mode counts as muted, the same as silent.
        return mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE;
    }

    // 根据启动类型决定返回的intent
    private static Intent parseBootType(Intent intent) {
        String bootType = readCurrentRapidBootType();
        if (bootType.equals("startwithtake")) {
            return intent;
        } else if (bootType.equals("startonly")) {
            // In start-only mode a wakeup (not phase two) yields nothing; only a later start
            // command produces the flip.
            if (!isPhaseTwo) {
                return null;
            }
            // The new intent carries only command=flip; none of the original extras are copied.
            Intent flipIntent = new Intent();
            Bundle flipBundle = new Bundle();
            flipBundle.putString("command", "flip");
            flipIntent.putExtras(flipBundle);
            return flipIntent;
        } else {
            return null;
        }
    }

    private static String readCurrentRapidBootType() {
        return PreferencesUtil.readString("persist_forever",
                "rapid_setting_extension", 2, 48, "startwithtake");
    }

    /**
     * 判断快拍是否应静音
     *
     * @param context context
     * @return true or false
     */
    public static boolean shouldMute(Context context) {
        if (!CustomConfigurationUtil.isMuteSupported()) {
            return false;
        }
        String mute = PreferencesUtil.readString("persist_forever",
                "mute_extension", 3, 63, "off");
        Log.i("RapidCaptureController", "RapidMute : " + mute);
        boolean localMute = "on".equalsIgnoreCase(mute);
        Log.i("RapidCaptureController", "RapidMute : " + localMute);
        // Muted when the stored setting is "on"; otherwise muted only when the ringer is silent or
        // vibrate and the customisation object is either absent or does not report that volume is
        // ignored.
        return localMute || ((mCustUtil == null || !mCustUtil.isMuteIgnoreVolume(context))
                && isSystemMute(context));
    }

}
